/*
 * Checks permissions and asks ReqPermissionAct to request them only when they are missing, then
 * checks again once it calls back. The callback's first flag says whether a request was made, and
 * the second says whether access is held now. Runtime permissions are checked through
 * ContextCompat, and the overlay permission through Settings.canDrawOverlays.
 */
package com.pririvia.luping.presenter.perm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.pririvia.luping.ui.act.ReqPermissionAct;

public class RuntimePermManager {

    /**
     * All listed permissions must be granted; if one is missing, the whole array is passed to the
     * request.
     */
    public static void checkAndReqRuntimePerm(Context context, RuntimePermManager.PermGrantCallback callback, String... permissions) {
        if (checkPermissionGranted(context, permissions)) {
            callback.onGranted(false, true);
        } else {
            ReqPermissionAct.reqRuntimePerm(context, permissions, () -> {
                if (checkPermissionGranted(context, permissions)) {
                    callback.onGranted(true, true);
                } else {
                    callback.onGranted(true, false);
                }
            });
        }
    }

    public static void checkAndReqFloatPerm(Context context, RuntimePermManager.PermGrantCallback callback) {
        if (checkFloatGranted(context)) {
            callback.onGranted(false,true);
        } else {
            ReqPermissionAct.reqOverlayPerm(context, () -> {
                // The overlay setting is read again after the request returns.
                callback.onGranted(true,checkFloatGranted(context));
            });
        }
    }

    /**
     * Returns true for an empty list, since the loop finds nothing denied.
     */
    private static boolean checkPermissionGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkFloatGranted(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public interface PermGrantCallback {
        void onGranted(boolean requested, boolean granted);
    }

}
