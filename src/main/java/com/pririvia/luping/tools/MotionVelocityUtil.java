package com.pririvia.luping.tools;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * 手势速度计算
 */
public class MotionVelocityUtil {
    private final int mMinVelocity;
    private final int mMaxVelocity;
    private VelocityTracker mVelocityTracker;

    public MotionVelocityUtil(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mMinVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void acquireVelocityTracker(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    /**
     * 计算当前速度（像素/秒）
     */
    public void computeCurrentVelocity() {
        if (mVelocityTracker != null) {
            mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
        }
    }

    public float getXVelocity() {
        return mVelocityTracker == null ? 0 : mVelocityTracker.getXVelocity();
    }

    public float getYVelocity() {
        return mVelocityTracker == null ? 0 : mVelocityTracker.getYVelocity();
    }

    public void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * 判定为甩动的最小速度
     */
    public int getMinVelocity() {
        return mMinVelocity;
    }
}
