/*
 * Records the screen from a MediaProjection into timestamped MP4 files and can split a recording
 * by file size. startRecord builds a virtual display and a RecorderInternal, forwards the
 * recorder's events to the RecordStateCallback and starts a size watcher. When the watcher reports
 * the limit, the recorder is stopped with a split flag, and its onStop handler starts a new
 * segment on the same projection and reports the finished part. The state callback is called
 * without a null check, so set it before starting.
 */
package com.pririvia.luping.presenter.record.media;

import static android.hardware.display.DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;

import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.text.format.DateFormat;

import com.pririvia.luping.presenter.QmMethodChannel;
import com.pririvia.luping.presenter.record.media.separator.RecordSizeSeparator;
import com.pririvia.luping.presenter.record.media.separator.SeparateConfig;

import java.io.File;
import java.util.Date;

public class ScreenRecorder {

    private final RecorderConfig mConfig;

    private final MediaProjection mMediaProjection;

    private RecorderInternal mRecorder;

    private RecordSizeSeparator mSeparator = null;

    /**
     * Set only when a size split stops the recorder and cleared in onStop, so a split is not
     * reported as a user stop.
     */
    private boolean isStopForSplit = false;

    private RecordStateCallback mStateCallback;

    private SeparateConfig mSeparateConfig;

    public ScreenRecorder(RecorderConfig config, MediaProjection mediaProjection, SeparateConfig separateConfig) {
        this.mConfig = config;
        this.mMediaProjection = mediaProjection;
        this.mSeparateConfig = separateConfig;
    }

    public final RecorderConfig getRecordConfig() {
        return mConfig;
    }

    public void setStateCallback(RecordStateCallback stateCallback) {
        this.mStateCallback = stateCallback;
    }

    /**
     * isInternal is true only when a new segment is started after a split. The busy guard applies
     * only to outside calls, and during a split mRecorder is already null.
     */
    void startRecord(final boolean isInternal) {
        if (!isInternal&&mRecorder != null) {
            return;
        }

        final int width = mConfig.mVideoEncodeConfig.width;
        final int height = mConfig.mVideoEncodeConfig.height;
        String savedPath = createMediaFilePath();

        // 分段续录时沿用同一投屏，回调只注册一次
        if (!isInternal) {
            mMediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {

                }
            }, null);
        }

        // Density is passed as 1, and the auto-mirror flag makes the virtual display show what is
        // on the default display.
        VirtualDisplay display = mMediaProjection.createVirtualDisplay("qm-recorder", width, height, 1,
                VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, null, null, null);

        mRecorder = new RecorderInternal(mConfig.mVideoEncodeConfig, mConfig.mAudioEncodeConfig,
                display, mConfig.audioInputType, savedPath, mMediaProjection);

        mRecorder.setCallback(new RecorderInternal.Callback() {
            @Override
            public void onStarted() {
                // Later segments do not report onStarted again, so the listener sees one start for
                // each session.
                if (!isInternal) {
                    mStateCallback.onStarted();
                }
            }

            @Override
            public void onRecording(long allTime) {
                mStateCallback.onRecording(allTime);
            }

            @Override
            public void onPaused() {
                mStateCallback.onPaused();
            }

            @Override
            public void onResumed() {
                mStateCallback.onResumed();
            }

            @Override
            public void onWatting() {
                mStateCallback.onWatting();
            }

            @Override
            public void onStop(Throwable error) {
                // Extra stop events after the recorder is cleared are ignored. mRecorder is
                // cleared first so that startRecord(true) can put the next segment's recorder in
                // its place.
                if (mRecorder==null){
                    return;
                }
                String savedPath = mRecorder.getSavedPath();
                mRecorder = null;

                if (error != null) {
                    error.printStackTrace();
                    mStateCallback.onError(error);
                } else {
                    if (isStopForSplit) {
                        // continue recording into a new file after a size split
                        isStopForSplit = false;
                        // The next segment is started before the finished part's path is reported.
                        ScreenRecorder.this.startRecord(true);
                        mStateCallback.onPartRecordFinish(savedPath);
                    } else {
                        mStateCallback.onStopped(savedPath);
                    }

                }
            }
        });
        mRecorder.startInternal();
        startFileWatcher();
    }

    private void startFileWatcher() {
        // The separator is cleared on each split, so each new segment gets a fresh watcher. Its
        // size check reads whichever recorder is current and returns 0 when there is none.
        if (mSeparateConfig != null&&mSeparator==null) {
            switch (mSeparateConfig.mSeparateType) {
                case 1:
                    // split by file size
                    mSeparator = new RecordSizeSeparator(()->{
                        if (mRecorder!=null){
                            return new File(mRecorder.getSavedPath()).length();
                        }
                        return 0L;
                    },mSeparateConfig.mCheckDuration, mSeparateConfig.mMaxFileSize);
                    mSeparator.setCallback(ScreenRecorder.this::onRecordReachFileLimit);
                    mSeparator.startCheckTask();
                    break;
                default:
                    //不分割
                    break;
            }
        }
    }

    private void onRecordReachFileLimit(){
        // The flag must be set before stopInternal so that onStop treats this stop as a split.
        isStopForSplit = true;
        mRecorder.stopInternal();
        if (mSeparator != null) {
            mSeparator.stopCheckTask();
            mSeparator = null;
        }

    }


    public synchronized void startRecord() {
        startRecord(false);
    }

    public synchronized void pauseRecord() {
        mRecorder.pauseInternal();
    }

    public synchronized void wattingRecord() {
        mRecorder.wattingInternal();
    }

    public synchronized void resumeRecord() {
        mRecorder.resumeInternal();
    }

    /**
     * The split flag stays false here, so the recorder's onStop reports onStopped with the file
     * path. The watcher is stopped so that no split can start after a user stop.
     */
    public synchronized void stopRecord() {
        if (mRecorder != null) {
            mMediaProjection.stop();
            mRecorder.stopInternal();
        }
        if (mSeparator != null) {
            mSeparator.stopCheckTask();
            mSeparator = null;
        }
    }


    private String createMediaFilePath() {
        File dirFile = QmMethodChannel.getInstance().obtainParams().recordDir;
        // Names use the current local time to the second, for example yyyyMMdd_HHmmss followed by
        // .mp4, inside the configured record directory.
        String fileName = DateFormat.format("yyyyMMdd_HHmmss", new Date())+".mp4";
        File mediaFile = new File(dirFile,fileName);
        return mediaFile.getPath();
    }



}
