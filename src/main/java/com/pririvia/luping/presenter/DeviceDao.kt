/*
 * Declares device permission checks, settings navigation and ROM and maker lookup; the companion
 * builds one DeviceInfoImpl on the first read of instance.
 */
package com.pririvia.luping.presenter

import android.app.Activity
import android.content.Context
import com.pririvia.luping.presenter.specific.DeviceInfoImpl

interface DeviceDao {

    fun floatPermission(act: Activity): Boolean
    fun notificationEnable(context: Context): Boolean
    fun openNotificationSetting(act: Activity)
    /**
     * The default 0x11 equals 17, the code the float permission done callback passes explicitly.
     */
    fun openFloatWindowSetting(act: Activity, reqCode: Int = 0x11)
    fun getRomNameAndVersion(): Pair<String, String?>
    fun getManufacture(): Manufacture

    companion object {
        /**
         * Assigning null makes the next read build a new DeviceInfoImpl.
         */
        var instance: DeviceDao? = null
            get() {
                if (field == null) field = DeviceInfoImpl()
                return field
            }
    }
}
