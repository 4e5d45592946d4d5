/*
 * Runs a fixed series of permission requests one at a time and reports a single result code at the
 * end. The constructor queues the screen-capture step and, when audio is selected, a microphone
 * step. runReqChain takes the head task and runs it, and each task's grant path calls runReqChain
 * again, so steps run strictly in order. The first refusal ends the chain with that step's error
 * code, and an empty queue reports 0. Tasks are removed as they run, so an instance works through
 * its queue once.
 */
package com.pririvia.luping.presenter.perm;

import android.Manifest;
import android.content.Context;

import com.pririvia.luping.bo.LogType;
import com.pririvia.luping.presenter.QmMethodChannel;

import java.util.LinkedList;

public class PermReqChain {

    /**
     * Codes passed to onReqFinish; 0 means every queued step was granted.
     */
    public final static int ERROR_SCREEN_PERM_GRANT = 1;
    public final static int ERROR_SDCARD_PERM_GRANT = 2;
    public final static int ERROR_AUDIO_PERM_GRANT = 3;
    public final static int ERROR_OVERLAY_PERM_GRANT = 4;
    private LinkedList<Runnable> mRequestQueue = new LinkedList<>();
    private Context context;
    private ReqChainResultCallback callback;

    public PermReqChain(Context context, boolean selectedAudio, ReqChainResultCallback callback) {
        this.context = context;
        this.callback = callback;
        // Screen capture comes first; a non-null projection counts as granted and moves the chain
        // on.
        mRequestQueue.add(() -> {
            RecordScreenPermManager.requestPerm(context, new RecordScreenPermManager.PermissionCallback() {
                @Override
                public void onPermissionGrant(RecordScreenPermManager.ScreenPermission permission) {
                    if (permission.projection != null) {
                        runReqChain();
                    } else {
                        callback.onReqFinish(ERROR_SCREEN_PERM_GRANT);
                    }
                }
            });
        });
        if (selectedAudio) {
            mRequestQueue.add(() -> {
                // 所有机型都必须申请该权限
                RuntimePermManager.checkAndReqRuntimePerm(context, (requested, granted) -> {
                    // requested is false when the permission was already held, so only a real
                    // prompt gets logged.
                    if (requested) {
                        QmMethodChannel.getInstance().sendLog(LogType.AUDIO, "申请权限的结果:" + granted);
                    }
                    if (granted) {
                        runReqChain();
                    } else {
                        callback.onReqFinish(ERROR_AUDIO_PERM_GRANT);
                    }
                }, Manifest.permission.RECORD_AUDIO);
            });
        }

    }

    /**
     * With audio selected, the first call runs the screen step, its grant runs the audio step, and
     * that grant finds the queue empty and reports 0.
     */
    public void runReqChain() {
        Runnable task = mRequestQueue.pollFirst();
        if (task != null) {
            task.run();
        } else {
            callback.onReqFinish(0);
        }
    }

    public interface ReqChainResultCallback {
        void onReqFinish(int errCode);
    }
}
