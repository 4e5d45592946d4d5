package com.pririvia.luping.presenter.record.media;

/**
 * 录制参数
 */
public class RecorderConfig {
    public VideoEncodeConfig mVideoEncodeConfig;
    /**
     * null 表示不录声音
     */
    public AudioEncodeConfig mAudioEncodeConfig;
    /**
     * 声音来源：0 无声音，1 麦克风，2 应用播放的声音，3 两者
     */
    public int audioInputType;

    public RecorderConfig(VideoEncodeConfig videoEncodeConfig, AudioEncodeConfig audioEncodeConfig, int audioInputType) {
        this.mVideoEncodeConfig = videoEncodeConfig;
        this.mAudioEncodeConfig = audioEncodeConfig;
        this.audioInputType = audioInputType;
    }
}
