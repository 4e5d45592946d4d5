/*
 * When the float permission prompt is confirmed, opens the float window settings with request code
 * 17.
 */
package com.pririvia.luping.presenter

import android.app.Activity

internal class QmMethodChannelShowRequestFloatPermissionDoneCallbackClosure(private val activity: Activity) : () -> Unit {
    override fun invoke() {
        DeviceDao.instance!!.openFloatWindowSetting(activity, 17)
    }
}
