/*
 * Answers device questions for DeviceDao: which vendor built the phone, which vendor ROM and
 * version it runs, and whether notification and overlay permissions are granted. It also opens the
 * matching settings screens. Vendor detection reads Build fields, while ROM detection reads system
 * properties through getSystemProperty, which runs the getprop command in a child process.
 * getManufacture may call getRomNameAndVersion to tell MIUI devices apart from a MEITU match, and
 * it keeps its answer in a per-instance cache.
 */
package com.pririvia.luping.presenter.specific

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

import com.pririvia.luping.presenter.DeviceDao
import com.pririvia.luping.presenter.Manufacture
import com.pririvia.luping.presenter.RomInfo

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class DeviceInfoImpl : DeviceDao {

    /**
     * Stays OTHER until some vendor matches, so a device with no match is checked again on every
     * call.
     */
    private var manufactureCache = Manufacture.OTHER

    override fun getManufacture(): Manufacture {
        if (manufactureCache != Manufacture.OTHER) {
            return manufactureCache
        }
        for (manufacture in arrayOf(
            Manufacture.XIAO_MI, Manufacture.HONG_MI, Manufacture.HUA_WEI, Manufacture.OPPO,
            Manufacture.HONOR, Manufacture.VIVO, Manufacture.MEI_ZU, Manufacture.MEITU
        )) {
            // Case-insensitive substring test against brand and manufacturer; every vendor in the
            // list is tried, so the last match wins.
            val index = arrayOf(Build.BRAND, Build.MANUFACTURER).indexOfFirst {
                it.contains(manufacture.manufacture, true)
            }
            if (index != -1) {
                manufactureCache = manufacture
            }
            // A device matched as MEITU whose ROM name contains MIUI is reported as XIAO_MI
            // instead.
            if (manufactureCache == Manufacture.MEITU && getRomNameAndVersion().first.contains("MIUI", true)) {
                manufactureCache = Manufacture.XIAO_MI
            }
        }
        return manufactureCache
    }

    override fun getRomNameAndVersion(): Pair<String, String> {
        for (rom in arrayOf(
            RomInfo.EMUI, RomInfo.MIUI, RomInfo.OPPO, RomInfo.VIVO,
            RomInfo.FLYME, RomInfo.LENOVO, RomInfo.SMARTISAN, RomInfo.GIONEE
        )) {
            try {
                // A null property moves on to the next ROM; FLYME additionally needs its value to
                // start with "flyme".
                val property = getSystemProperty(rom.romFlag) ?: continue
                if (rom == RomInfo.FLYME && !property.startsWith("flyme", true)) {
                    continue
                }
                if (property.isNotEmpty()) {
                    // Strips vendor prefixes, e.g. "EmotionUI_10.0.0" becomes "10.0.0"; the name
                    // returned is the RomInfo enum name.
                    val version = property.replace("flyme", "", true).trim()
                        .replace("EmotionUI_", "", true).trim()
                    return rom.name to version
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // An empty pair means no listed ROM property had a value.
        return "" to ""
    }

    override fun notificationEnable(context: Context): Boolean {
        val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)
        return notificationManager.areNotificationsEnabled()
    }

    override fun floatPermission(act: Activity): Boolean {
        return Settings.canDrawOverlays(act)
    }

    private fun emuiVersion(): Double {
        var emuiVersion = 0.0
        try {
            val emuiVersionTmp = getSystemProperty("ro.build.version.emui")
            // Keeps the text after the first underscore: "EmotionUI_9.1" gives 9.1, while
            // "EmotionUI_9.1.0" fails to parse and gives 0.0; any exception gives 4.0.
            val version = emuiVersionTmp?.substring(emuiVersionTmp.indexOf("_") + 1)
            if (version != null) {
                emuiVersion = version.toDoubleOrNull() ?: 0.0
            }
        } catch (e: Exception) {
            e.printStackTrace()
            emuiVersion = 4.0
        }
        return emuiVersion
    }

    override fun openFloatWindowSetting(act: Activity, reqCode: Int) {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        intent.data = Uri.parse("package:${act.packageName}")
        act.startActivityForResult(intent, reqCode)
    }

    fun getSystemProperty(propName: String): String? {
        var line: String
        var input: BufferedReader? = null
        var p: Process? = null
        try {
            // Only the first line of getprop's output is returned, and an IOException yields null;
            // in either case the finally block closes the reader and destroys the process.
            p = Runtime.getRuntime().exec(arrayOf("getprop", propName))
            input = BufferedReader(InputStreamReader(p.inputStream), 1024)
            line = input.readLine()
            input.close()
        } catch (ex: IOException) {
            return null
        } finally {
            try {
                input?.close()
            } catch (e: IOException) {
            }
            p?.destroy()
        }
        return line
    }

    override fun openNotificationSetting(act: Activity) {
        // Android 8.0 and later open the app's notification page directly; older versions open the
        // app details page, or general settings when nothing resolves that intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent()
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("android.provider.extra.APP_PACKAGE", act.packageName)
            act.startActivity(intent)
        } else { // < Android 8.0
            val intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            intent.data = Uri.fromParts("package", act.packageName, null)
            if (act.packageManager.resolveActivity(intent, 0) != null) {
                act.startActivity(intent)
            } else { // 没有找到合适的组件响应intent，直接跳到SETTING界面
                act.startActivity(Intent("android.settings.SETTINGS"))
            }
        }
    }
}
