package com.pririvia.luping.presenter.record.media.separator;

/**
 * 录制文件分割配置
 */
public class SeparateConfig {
    /**
     * 0 不分割，1 按文件大小分割
     */
    public int mSeparateType;
    /**
     * 检查间隔（毫秒）
     */
    public long mCheckDuration;
    /**
     * 文件大小上限（字节）
     */
    public long mMaxFileSize;

    public SeparateConfig(int separateType, long checkDuration, long maxFileSize) {
        this.mSeparateType = separateType;
        this.mCheckDuration = checkDuration;
        this.mMaxFileSize = maxFileSize;
    }
}
