/*
 * Obtains a MediaProjection and caches it in static, process-wide state. requestPerm answers at
 * once when a projection is already held. Otherwise it registers a receiver on the application
 * context, queues the callback and starts RecordPermissionAct. A SCREEN_PERM_ACTION broadcast
 * carries the result code and data, which handleProjection turns into a projection and hands to
 * every queued callback. STOP_SCREEN_PERM_ACTION clears the cache so the next request prompts
 * again. All callers share one ScreenPermission instance.
 */
package com.pririvia.luping.presenter.perm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.pririvia.luping.ui.act.RecordPermissionAct;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RecordScreenPermManager {

    public final static String SCREEN_PERM_ACTION = "action_screen_perm";
    public final static String STOP_SCREEN_PERM_ACTION = "stop_action_screen_perm";
    /**
     * Last accepted activity result; mData is cleared once used, so one result feeds one
     * getMediaProjection call.
     */
    private static int mCode;
    private static Intent mData;
    private static BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), SCREEN_PERM_ACTION)) {
                handleProjection(context, intent);
            } else if (Objects.equals(intent.getAction(), STOP_SCREEN_PERM_ACTION)) {
                mData = null;
                mCode = 0;
                // With the projection cleared, the next requestPerm falls through to a new prompt.
                permission.projection = null;
            }
        }
    };
    /**
     * Prevents registering mReceiver twice; stopPermManager resets it.
     */
    private static boolean hasRegistered = false;
    /**
     * Requests made before the prompt result arrives all wait here and receive the same answer.
     */
    private static final List<PermissionCallback> callbacks = new ArrayList<>();
    private static final ScreenPermission permission = new ScreenPermission();

    public static void requestPerm(Context context, PermissionCallback callback) {
        // May build the projection from a stored result that has not been used yet.
        final ScreenPermission screenPermission = getRecordPerm(context);
        if (screenPermission.projection != null) {
            callback.onPermissionGrant(screenPermission);
            return;
        }
        if (!hasRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(SCREEN_PERM_ACTION);
            filter.addAction(STOP_SCREEN_PERM_ACTION);
            // 注册在应用上，停止录屏的广播在之后也要收到
            context.getApplicationContext().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            hasRegistered = true;
        }
        callbacks.add(callback);
        Intent intent = new Intent(context, RecordPermissionAct.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_NEW_TASK allows starting the activity from a non-activity context.
        context.startActivity(intent);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * call this only after a registration.
     */
    public static void stopPermManager(Context context) {
        context.getApplicationContext().unregisterReceiver(mReceiver);
        hasRegistered = false;
    }

    private static void handleProjection(Context context, Intent intent) {
        final int code = intent.getIntExtra("result_code", 0);
        final Intent data = intent.getParcelableExtra("data");
        // Only RESULT_OK with data updates the cache; otherwise callbacks still run and see the
        // current projection, possibly null, which PermReqChain treats as a refusal.
        if (code == Activity.RESULT_OK && data != null) {
            synchronized (permission) {
                mCode = code;
                mData = data;
                getRecordPerm(context);
            }
        }
        synchronized (callbacks) {
            for (PermissionCallback callback : callbacks) {
                callback.onPermissionGrant(permission);
            }
            // Cleared after notifying so each callback fires once.
            callbacks.clear();
        }
    }

    /**
     * Always returns the shared instance; exceptions are printed and swallowed, which leaves the
     * projection unchanged.
     */
    public static ScreenPermission getRecordPerm(Context context) {
        try {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (mCode == Activity.RESULT_OK && mediaProjectionManager != null && mData != null) {
                permission.projection = mediaProjectionManager.getMediaProjection(mCode, mData);
                mData = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return permission;
    }

    public static class ScreenPermission {

        /**
         * Null until a projection is obtained, and again after STOP_SCREEN_PERM_ACTION.
         */
        public MediaProjection projection;
    }

    public interface PermissionCallback {
        void onPermissionGrant(ScreenPermission permission);
    }

}
