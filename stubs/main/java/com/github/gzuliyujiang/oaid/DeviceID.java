// Stand-in for Android_CN_OAID's DeviceID (the library is not served here): no vendor OAID provider
// exists on this device, so every request reports that error.
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public final class DeviceID {
    private DeviceID() {
    }

    public static void getOAID(Context context, IGetter getter) {
        getter.onOAIDGetError(new UnsupportedOperationException("no OAID provider on this device"));
    }
}
