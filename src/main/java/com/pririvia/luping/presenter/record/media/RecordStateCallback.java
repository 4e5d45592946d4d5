package com.pririvia.luping.presenter.record.media;

/**
 * 录制状态回调
 */
public interface RecordStateCallback {
    void onStarted();

    void onRecording(long presentationTimeUs);

    void onPaused();

    void onResumed();

    void onWatting();

    void onError(Throwable error);

    /**
     * 按大小分割时，前一段文件已完成
     */
    void onPartRecordFinish(String path);

    void onStopped(String path);
}
