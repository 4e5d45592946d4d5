package com.pririvia.luping.presenter.record.media.separator;

import android.os.Handler;
import android.os.Looper;

/**
 * 定时检查录制文件大小，超过上限时回调一次
 */
public class RecordSizeSeparator {

    public interface SizeSupplier {
        long getSize();
    }

    public interface Callback {
        void onReachLimit();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final SizeSupplier mSizeSupplier;
    private final long mCheckDuration;
    private final long mMaxFileSize;
    private Callback mCallback;

    private final Runnable mCheckTask = new Runnable() {
        @Override
        public void run() {
            if (mSizeSupplier.getSize() > mMaxFileSize) {
                if (mCallback != null) {
                    mCallback.onReachLimit();
                }
            } else {
                mHandler.postDelayed(this, mCheckDuration);
            }
        }
    };

    public RecordSizeSeparator(SizeSupplier sizeSupplier, long checkDuration, long maxFileSize) {
        this.mSizeSupplier = sizeSupplier;
        this.mCheckDuration = checkDuration;
        this.mMaxFileSize = maxFileSize;
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    public void startCheckTask() {
        mHandler.removeCallbacks(mCheckTask);
        mHandler.postDelayed(mCheckTask, mCheckDuration);
    }

    public void stopCheckTask() {
        mHandler.removeCallbacks(mCheckTask);
    }
}
