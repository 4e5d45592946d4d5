package com.pririvia.luping;

public final class R {
    private R() {}

    public static final class anim {
        public static int bottom_sheet_in = 2130771981;
        public static int bottom_sheet_out = 2130771982;

        private anim() {}
    }

    public static final class attr {
        public static int animTime = 2130903092;
        public static int antiAlias = 2130903096;
        public static int dbvDrawEnabled = 2130903353;
        public static int dbvDrawTextBold = 2130903354;
        public static int dbvDrawTextSize = 2130903355;
        public static int dbvDrawTextUnderline = 2130903356;
        public static int dbvFit = 2130903357;
        public static int dbvMaxZoom = 2130903358;
        public static int dbvMinZoom = 2130903359;
        public static int dbvPaintColor = 2130903360;
        public static int dbvShowTouchPoint = 2130903361;
        public static int dbvTouchPointColor = 2130903362;
        public static int dbvTouchPointRatio = 2130903363;
        public static int dbvTouchTolerance = 2130903364;
        public static int dbvZoomEnabled = 2130903365;
        public static int digit = 2130903382;
        public static int gradient = 2130903535;
        public static int hint = 2130903548;
        public static int hintColor = 2130903550;
        public static int hintSize = 2130903552;
        public static int isGradient = 2130903583;
        public static int isanim = 2130903589;
        public static int mBgCirColor = 2130903720;
        public static int mBgCirWidth = 2130903721;
        public static int mCirColor = 2130903722;
        public static int mCirWidth = 2130903723;
        public static int maxvalue = 2130903779;
        public static int rsb_gravity = 2130903928;
        public static int rsb_indicator_arrow_size = 2130903929;
        public static int rsb_indicator_background_color = 2130903930;
        public static int rsb_indicator_drawable = 2130903931;
        public static int rsb_indicator_height = 2130903932;
        public static int rsb_indicator_margin = 2130903933;
        public static int rsb_indicator_padding_bottom = 2130903934;
        public static int rsb_indicator_padding_left = 2130903935;
        public static int rsb_indicator_padding_right = 2130903936;
        public static int rsb_indicator_padding_top = 2130903937;
        public static int rsb_indicator_radius = 2130903938;
        public static int rsb_indicator_show_mode = 2130903939;
        public static int rsb_indicator_text_color = 2130903940;
        public static int rsb_indicator_text_orientation = 2130903941;
        public static int rsb_indicator_text_size = 2130903942;
        public static int rsb_indicator_width = 2130903943;
        public static int rsb_max = 2130903944;
        public static int rsb_min = 2130903945;
        public static int rsb_min_interval = 2130903946;
        public static int rsb_mode = 2130903947;
        public static int rsb_orientation = 2130903948;
        public static int rsb_progress_color = 2130903949;
        public static int rsb_progress_default_color = 2130903950;
        public static int rsb_progress_drawable = 2130903951;
        public static int rsb_progress_drawable_default = 2130903952;
        public static int rsb_progress_height = 2130903953;
        public static int rsb_progress_radius = 2130903954;
        public static int rsb_step_auto_bonding = 2130903955;
        public static int rsb_step_color = 2130903956;
        public static int rsb_step_drawable = 2130903957;
        public static int rsb_step_height = 2130903958;
        public static int rsb_step_radius = 2130903959;
        public static int rsb_step_width = 2130903960;
        public static int rsb_steps = 2130903961;
        public static int rsb_thumb_drawable = 2130903962;
        public static int rsb_thumb_height = 2130903963;
        public static int rsb_thumb_inactivated_drawable = 2130903964;
        public static int rsb_thumb_scale_ratio = 2130903965;
        public static int rsb_thumb_width = 2130903966;
        public static int rsb_tick_mark_gravity = 2130903967;
        public static int rsb_tick_mark_in_range_text_color = 2130903968;
        public static int rsb_tick_mark_layout_gravity = 2130903969;
        public static int rsb_tick_mark_mode = 2130903970;
        public static int rsb_tick_mark_number = 2130903971;
        public static int rsb_tick_mark_orientation = 2130903972;
        public static int rsb_tick_mark_text_array = 2130903973;
        public static int rsb_tick_mark_text_color = 2130903974;
        public static int rsb_tick_mark_text_margin = 2130903975;
        public static int rsb_tick_mark_text_size = 2130903976;
        public static int shadowColor = 2130903995;
        public static int shadowShow = 2130903996;
        public static int shadowSize = 2130903997;
        public static int smallCirColor = 2130904031;
        public static int smallCirEnable = 2130904032;
        public static int smallCirWidth = 2130904033;
        public static int startAngle = 2130904052;
        public static int sweepAngle = 2130904091;
        public static int unit = 2130904255;
        public static int unitColor = 2130904256;
        public static int unitSize = 2130904257;
        public static int value = 2130904262;
        public static int valueColor = 2130904263;
        public static int valueSize = 2130904264;

        private attr() {}
    }

    public static final class color {
        public static int colorAccent = 2131034164;
        public static int colorBlack = 2131034165;
        public static int colorBlackLight = 2131034166;
        public static int colorBlue = 2131034167;
        public static int colorGreen = 2131034168;
        public static int colorGrey = 2131034169;
        public static int colorGreyDark = 2131034170;
        public static int colorPrimary = 2131034171;
        public static int colorPrimaryDark = 2131034172;
        public static int colorRed = 2131034173;
        public static int colorWhite = 2131034174;

        private color() {}
    }

    public static final class drawable {
        public static int all_dialog_bg = 2131165297;
        public static int bg_buyvip_btn = 2131165312;
        public static int bg_buyvip_btn_disable = 2131165313;
        public static int bg_buyvip_btn_normal = 2131165314;
        public static int bg_common_image_holder = 2131165315;
        public static int bg_float_button = 2131165316;
        public static int bg_float_button_main = 2131165317;
        public static int bg_record_count = 2131165318;
        public static int bg_red_point = 2131165319;
        public static int brush_clear_icon = 2131165320;
        public static int brush_close_icon = 2131165321;
        public static int brush_comfirm_bg = 2131165322;
        public static int brush_opt_bg = 2131165323;
        public static int brush_pen_icon = 2131165324;
        public static int brush_pen_pre_icon = 2131165325;
        public static int brush_redo_icon = 2131165326;
        public static int buy_member_exit = 2131165335;
        public static int camera_turn = 2131165336;
        public static int common_icon_close = 2131165356;
        public static int common_icon_exit = 2131165357;
        public static int common_icon_face_close = 2131165358;
        public static int common_icon_face_open = 2131165359;
        public static int common_icon_home = 2131165360;
        public static int common_icon_pause = 2131165361;
        public static int common_icon_recording = 2131165362;
        public static int common_icon_recording_screen = 2131165363;
        public static int common_icon_screen_capture = 2131165364;
        public static int common_icon_stop = 2131165365;
        public static int common_icon_vip = 2131165366;
        public static int dialog_divider_top = 2131165372;
        public static int dialog_tip_icon = 2131165373;
        public static int float_brush_nor_icon = 2131165374;
        public static int float_brush_pre_icon = 2131165375;
        public static int float_control_empty = 2131165376;
        public static int fr_record_sheet_inner_bg = 2131165377;
        public static int icon_close = 2131165396;
        public static int icon_hgs = 2131165397;
        public static int icon_notification_logo = 2131165398;
        public static int launch_background = 2131165399;
        public static int notifcation_slipt = 2131165456;
        public static int notification_icon_exit = 2131165465;
        public static int notification_icon_face_off = 2131165466;
        public static int notification_icon_face_on = 2131165467;
        public static int notification_icon_home = 2131165468;
        public static int notification_icon_pause = 2131165469;
        public static int notification_icon_start = 2131165470;
        public static int notification_icon_stop = 2131165471;
        public static int permission_btn_bg = 2131165477;
        public static int record_sound_action_bg = 2131165480;
        public static int rect_to_main_bg = 2131165481;
        public static int rsb_default_thumb = 2131165482;
        public static int seekbar_thumb = 2131165483;
        public static int setup_rect_bg = 2131165484;
        public static int sheet_dialog_close = 2131165485;
        public static int states_bar_icon = 2131165486;
        public static int turn_left = 2131165490;
        public static int turn_right = 2131165491;
        public static int unsetup_rect_bg = 2131165492;
        public static int video_library_icon_play = 2131165493;

        private drawable() {}
    }

    public static final class id {
        public static int alwaysHide = 2131230798;
        public static int alwaysShow = 2131230799;
        public static int alwaysShowAfterTouch = 2131230800;
        public static int bottom = 2131230834;
        public static int btn_area_close = 2131230842;
        public static int btn_area_sumit = 2131230843;
        public static int btn_cancel = 2131230845;
        public static int btn_close = 2131230846;
        public static int btn_done = 2131230847;
        public static int btn_other_login = 2131230848;
        public static int btn_to_custom = 2131230849;
        public static int center = 2131230853;
        public static int horizontal = 2131230954;
        public static int iv_nocontrol_text = 2131230969;
        public static int iv_video_thumbnail = 2131230970;
        public static int left = 2131230975;
        public static int number = 2131231055;
        public static int other = 2131231058;
        public static int range = 2131231087;
        public static int right = 2131231093;
        public static int showWhenTouch = 2131231129;
        public static int single = 2131231131;
        public static int top = 2131231198;
        public static int tv_area_layout = 2131231210;
        public static int tv_buy_vip = 2131231211;
        public static int tv_continue = 2131231212;
        public static int tv_exit = 2131231213;
        public static int tv_face = 2131231214;
        public static int tv_home = 2131231215;
        public static int tv_pause = 2131231216;
        public static int tv_record = 2131231217;
        public static int tv_record_complete = 2131231218;
        public static int tv_stop = 2131231219;
        public static int vertical = 2131231226;
        public static int wrap_content = 2131231240;

        private id() {}
    }

    public static final class layout {
        public static int area_layout = 2131427358;
        public static int layout_onekey_auth_login = 2131427385;
        public static int mic_permission_tip_dialog = 2131427404;
        public static int notification_init_layout = 2131427437;
        public static int notification_init_layout_nocontrol = 2131427438;
        public static int notification_nil_layout = 2131427441;
        public static int notification_paused_layout = 2131427442;
        public static int notification_recording_layout = 2131427443;
        public static int permission_tip_dialog = 2131427455;
        public static int record_error_layout = 2131427472;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int default_channel_id = 2131755079;
        public static int hp_channel_id = 2131755099;
        public static int notification_id = 2131755195;

        private string() {}
    }

    public static final class style {
        public static int AppDialogStyle = 2131820551;
        public static int LaunchTheme = 2131820819;
        public static int NormalTheme = 2131820839;
        public static int TransparentAct = 2131821275;

        private style() {}
    }

    public static final class styleable {
        public static int CircleProgressView_animTime = 0;
        public static int CircleProgressView_antiAlias = 1;
        public static int CircleProgressView_digit = 2;
        public static int CircleProgressView_gradient = 3;
        public static int CircleProgressView_hint = 4;
        public static int CircleProgressView_hintColor = 5;
        public static int CircleProgressView_hintSize = 6;
        public static int CircleProgressView_isGradient = 7;
        public static int CircleProgressView_isanim = 8;
        public static int CircleProgressView_mBgCirColor = 9;
        public static int CircleProgressView_mBgCirWidth = 10;
        public static int CircleProgressView_mCirColor = 11;
        public static int CircleProgressView_mCirWidth = 12;
        public static int CircleProgressView_maxvalue = 13;
        public static int CircleProgressView_shadowColor = 14;
        public static int CircleProgressView_shadowShow = 15;
        public static int CircleProgressView_shadowSize = 16;
        public static int CircleProgressView_smallCirColor = 17;
        public static int CircleProgressView_smallCirEnable = 18;
        public static int CircleProgressView_smallCirWidth = 19;
        public static int CircleProgressView_startAngle = 20;
        public static int CircleProgressView_sweepAngle = 21;
        public static int CircleProgressView_unit = 22;
        public static int CircleProgressView_unitColor = 23;
        public static int CircleProgressView_unitSize = 24;
        public static int CircleProgressView_value = 25;
        public static int CircleProgressView_valueColor = 26;
        public static int CircleProgressView_valueSize = 27;
        public static int DrawBoardView_android_src = 0;
        public static int DrawBoardView_dbvDrawEnabled = 1;
        public static int DrawBoardView_dbvDrawTextBold = 2;
        public static int DrawBoardView_dbvDrawTextSize = 3;
        public static int DrawBoardView_dbvDrawTextUnderline = 4;
        public static int DrawBoardView_dbvFit = 5;
        public static int DrawBoardView_dbvMaxZoom = 6;
        public static int DrawBoardView_dbvMinZoom = 7;
        public static int DrawBoardView_dbvPaintColor = 8;
        public static int DrawBoardView_dbvShowTouchPoint = 9;
        public static int DrawBoardView_dbvTouchPointColor = 10;
        public static int DrawBoardView_dbvTouchPointRatio = 11;
        public static int DrawBoardView_dbvTouchTolerance = 12;
        public static int DrawBoardView_dbvZoomEnabled = 13;
        public static int RangeSeekBar_rsb_gravity = 0;
        public static int RangeSeekBar_rsb_indicator_arrow_size = 1;
        public static int RangeSeekBar_rsb_indicator_background_color = 2;
        public static int RangeSeekBar_rsb_indicator_drawable = 3;
        public static int RangeSeekBar_rsb_indicator_height = 4;
        public static int RangeSeekBar_rsb_indicator_margin = 5;
        public static int RangeSeekBar_rsb_indicator_padding_bottom = 6;
        public static int RangeSeekBar_rsb_indicator_padding_left = 7;
        public static int RangeSeekBar_rsb_indicator_padding_right = 8;
        public static int RangeSeekBar_rsb_indicator_padding_top = 9;
        public static int RangeSeekBar_rsb_indicator_radius = 10;
        public static int RangeSeekBar_rsb_indicator_show_mode = 11;
        public static int RangeSeekBar_rsb_indicator_text_color = 12;
        public static int RangeSeekBar_rsb_indicator_text_size = 13;
        public static int RangeSeekBar_rsb_indicator_width = 14;
        public static int RangeSeekBar_rsb_max = 15;
        public static int RangeSeekBar_rsb_min = 16;
        public static int RangeSeekBar_rsb_min_interval = 17;
        public static int RangeSeekBar_rsb_mode = 18;
        public static int RangeSeekBar_rsb_progress_color = 19;
        public static int RangeSeekBar_rsb_progress_default_color = 20;
        public static int RangeSeekBar_rsb_progress_drawable = 21;
        public static int RangeSeekBar_rsb_progress_drawable_default = 22;
        public static int RangeSeekBar_rsb_progress_height = 23;
        public static int RangeSeekBar_rsb_progress_radius = 24;
        public static int RangeSeekBar_rsb_step_auto_bonding = 25;
        public static int RangeSeekBar_rsb_step_color = 26;
        public static int RangeSeekBar_rsb_step_drawable = 27;
        public static int RangeSeekBar_rsb_step_height = 28;
        public static int RangeSeekBar_rsb_step_radius = 29;
        public static int RangeSeekBar_rsb_step_width = 30;
        public static int RangeSeekBar_rsb_steps = 31;
        public static int RangeSeekBar_rsb_thumb_drawable = 32;
        public static int RangeSeekBar_rsb_thumb_height = 33;
        public static int RangeSeekBar_rsb_thumb_inactivated_drawable = 34;
        public static int RangeSeekBar_rsb_thumb_scale_ratio = 35;
        public static int RangeSeekBar_rsb_thumb_width = 36;
        public static int RangeSeekBar_rsb_tick_mark_gravity = 37;
        public static int RangeSeekBar_rsb_tick_mark_in_range_text_color = 38;
        public static int RangeSeekBar_rsb_tick_mark_layout_gravity = 39;
        public static int RangeSeekBar_rsb_tick_mark_mode = 40;
        public static int RangeSeekBar_rsb_tick_mark_number = 41;
        public static int RangeSeekBar_rsb_tick_mark_text_array = 42;
        public static int RangeSeekBar_rsb_tick_mark_text_color = 43;
        public static int RangeSeekBar_rsb_tick_mark_text_margin = 44;
        public static int RangeSeekBar_rsb_tick_mark_text_size = 45;
        public static int VerticalRangeSeekBar_rsb_indicator_text_orientation = 0;
        public static int VerticalRangeSeekBar_rsb_orientation = 1;
        public static int VerticalRangeSeekBar_rsb_tick_mark_orientation = 2;
        public static int[] CircleProgressView = {2130903092, 2130903096, 2130903382, 2130903535, 2130903548, 2130903550, 2130903552, 2130903583, 2130903589, 2130903720, 2130903721, 2130903722, 2130903723, 2130903779, 2130903995, 2130903996, 2130903997, 2130904031, 2130904032, 2130904033, 2130904052, 2130904091, 2130904255, 2130904256, 2130904257, 2130904262, 2130904263, 2130904264};
        public static int[] DrawBoardView = {16843033, 2130903353, 2130903354, 2130903355, 2130903356, 2130903357, 2130903358, 2130903359, 2130903360, 2130903361, 2130903362, 2130903363, 2130903364, 2130903365};
        public static int[] RangeSeekBar = {2130903928, 2130903929, 2130903930, 2130903931, 2130903932, 2130903933, 2130903934, 2130903935, 2130903936, 2130903937, 2130903938, 2130903939, 2130903940, 2130903942, 2130903943, 2130903944, 2130903945, 2130903946, 2130903947, 2130903949, 2130903950, 2130903951, 2130903952, 2130903953, 2130903954, 2130903955, 2130903956, 2130903957, 2130903958, 2130903959, 2130903960, 2130903961, 2130903962, 2130903963, 2130903964, 2130903965, 2130903966, 2130903967, 2130903968, 2130903969, 2130903970, 2130903971, 2130903973, 2130903974, 2130903975, 2130903976};
        public static int[] VerticalRangeSeekBar = {2130903941, 2130903948, 2130903972};

        private styleable() {}
    }

    public static final class xml {
        public static int file_paths = 2131951617;
        public static int network_security_config = 2131951621;
        public static int provider_paths = 2131951622;

        private xml() {}
    }
}
