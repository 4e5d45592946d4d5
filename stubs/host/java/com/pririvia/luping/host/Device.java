// Host stand-in: the phone the app runs on under Robolectric. setUp() gives it what a real phone has and the
// host lacks by default: an AVC and an AAC encoder (and an AVC decoder) in its codec list, a front camera "1"
// with a few output sizes, a microphone (and the sound apps play) that delivers silence in real time, an
// accelerometer, two installed apps, and every permission granted, and the record service running for binders.
// settle() plays the user: yes to the screen-capture consent and to permission requests (unless userConsents is
// cleared), and reports any other activity the app starts.
package com.pririvia.luping.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.provider.Settings;
import android.util.Size;

import com.pririvia.luping.ui.act.RecordPermissionAct;
import com.pririvia.luping.ui.act.ReqPermissionAct;
import com.pririvia.luping.ui.service.QmRecordService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.Consumer;

public final class Device {
    public static final String AVC_ENCODER = "c2.android.avc.encoder";
    public static final String AAC_ENCODER = "c2.android.aac.encoder";
    public static final String AVC_DECODER = "c2.android.avc.decoder";
    /** codec buffers hold a whole YUV frame of this 720x1280 screen */
    public static final int FRAME_BUFFER_SIZE = 2 << 20;
    public static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** the user's answer to the screen-capture consent and to permission requests */
    public static boolean userConsents = true;
    /** told about each started activity that the user does not answer */
    public static Consumer<Intent> onActivityStarted = intent -> { };

    private Device() {
    }

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        userConsents = true;
        shadowOf(app).grantPermissions(PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c9e1d2b7f4e60");
        addCodecs();

        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480)).addOutputSize(new Size(320, 240)).build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", front);

        ShadowAudioRecord.setSourceProvider(Device::silentMicrophone);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        installApp("com.example.notes", "Notes", 0);
        installApp("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);

        // Robolectric runs no service on bindService: create the record service and hand its binder to binders
        QmRecordService service = Robolectric.buildService(QmRecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QmRecordService.class), service.onBind(null));
    }

    private static void addCodecs() {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        avc.setString("size-range", "64x64-1920x1920");
        avc.setString("alignment", "2x2");
        avc.setString("block-size", "16x16");
        avc.setString("block-count-range", "1-8160");
        avc.setString("blocks-per-second-range", "1-489600");
        avc.setString("bitrate-range", "1-40000000");
        avc.setString("frame-rate-range", "1-60");
        CodecProfileLevel[] avcLevels = {
                profileLevel(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel41),
                profileLevel(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel41)};
        int[] colors = {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar};
        addCodec(AVC_ENCODER, true, avc, avcLevels, colors);
        addCodec(AVC_DECODER, false, avc, avcLevels, colors);

        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        aac.setString("sample-rate-ranges", "8000,11025,16000,22050,32000,44100,48000");
        aac.setString("bitrate-range", "8000-960000");
        aac.setString("max-channel-count", "6");
        CodecProfileLevel[] aacLevels = {
                profileLevel(CodecProfileLevel.AACObjectLC, 0)};
        addCodec(AAC_ENCODER, true, aac, aacLevels, new int[0]);

        // passthrough codecs: by name, and by type for createEncoderByType / createDecoderByType
        ShadowMediaCodec.CodecConfig video = new ShadowMediaCodec.CodecConfig(FRAME_BUFFER_SIZE, FRAME_BUFFER_SIZE, (in, out) -> out.put(in));
        ShadowMediaCodec.CodecConfig audio = new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in));
        for (String name : new String[]{AVC_ENCODER, MediaFormat.MIMETYPE_VIDEO_AVC}) {
            ShadowMediaCodec.addEncoder(name, video);
        }
        for (String name : new String[]{AVC_DECODER, MediaFormat.MIMETYPE_VIDEO_AVC}) {
            ShadowMediaCodec.addDecoder(name, video);
        }
        for (String name : new String[]{AAC_ENCODER, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            ShadowMediaCodec.addEncoder(name, audio);
        }
    }

    private static CodecProfileLevel profileLevel(int profile, int level) {
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        return profileLevel;
    }

    private static void addCodec(String name, boolean encoder, MediaFormat format, CodecProfileLevel[] levels, int[] colors) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(encoder)
                        .setProfileLevels(levels)
                        .setColorFormats(colors)
                        .build())
                .build());
    }

    private static ShadowAudioRecord.AudioRecordSource silentMicrophone(AudioRecord record) {
        final int bytesPerSecond = record.getSampleRate() * record.getChannelCount() * 2;
        return new ShadowAudioRecord.AudioRecordSource() {
            // each record keeps its own clock from its first read, so records read one after another all keep up
            private long startNanos;
            private long delivered;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                if (startNanos == 0) {
                    startNanos = System.nanoTime();
                }
                delivered += sizeInBytes;
                try {
                    Thread.sleep(Math.max(0, (startNanos + delivered * 1_000_000_000L / bytesPerSecond - System.nanoTime()) / 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
                return sizeInBytes;
            }
        };
    }

    private static void installApp(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Lets the given seconds pass, on the host's clock and in real time for the app's worker threads. */
    public static void passTime(double seconds) throws InterruptedException {
        for (long i = Math.round(seconds * 10); i > 0; i--) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** Runs what is due on the main thread and answers the activities the app started, until nothing is left. */
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                answer(intent);
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static void answer(Intent intent) {
        String component = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (component.equals(RecordPermissionAct.class.getName())) {
            ActivityController<RecordPermissionAct> controller = Robolectric.buildActivity(RecordPermissionAct.class, intent).setup();
            ShadowActivity activity = shadowOf(controller.get());
            ShadowActivity.IntentForResult consent = activity.getNextStartedActivityForResult();
            activity.receiveResult(consent.intent, userConsents ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
            // the consent screen itself is not reported
            while (consent.intent.filterEquals(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            controller.destroy();
        } else if (component.equals(ReqPermissionAct.class.getName())) {
            ActivityController<ReqPermissionAct> controller = Robolectric.buildActivity(ReqPermissionAct.class, intent).setup();
            ShadowActivity activity = shadowOf(controller.get());
            ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
            if (request == null) {
                ShadowActivity.IntentForResult overlay = activity.getNextStartedActivityForResult();
                ShadowSettings.setCanDrawOverlays(userConsents);
                activity.receiveResult(overlay.intent, Activity.RESULT_OK, null);
            } else {
                int[] results = new int[request.requestedPermissions.length];
                if (userConsents) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                } else {
                    // No dialog is shown: consent grants the permissions at once and reports 0,
                    // PackageManager.PERMISSION_GRANTED, which new int[] already holds; refusal
                    // reports -1, PERMISSION_DENIED, and revokes nothing.
                    Arrays.fill(results, -1);
                }
                controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            controller.destroy();
        } else {
            onActivityStarted.accept(intent);
        }
    }
}
