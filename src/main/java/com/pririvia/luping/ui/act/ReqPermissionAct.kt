/*
 * Opens a screen that only performs a permission request. With a permissions array in the intent
 * it asks for those runtime permissions; without one it opens this package's overlay permission
 * settings. Either result, granted or refused, runs the callback stored by reqRuntimePerm or
 * reqOverlayPerm and then closes the screen. The callback lives in a static field, so a newer
 * request replaces an older one's callback. It is cleared before it runs, so it runs at most once.
 */
package com.pririvia.luping.ui.act

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.ActivityCompat

/**
 * 透明页面：申请运行时权限（或打开悬浮窗权限设置），完成后执行回调并关闭
 */
class ReqPermissionAct : BKActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 重建时（如旋转）请求仍在进行，结果会交给新的页面，不再重复请求
        if (savedInstanceState != null) return
        // A missing array selects the overlay settings path, which is how reqOverlayPerm works: it
        // sends no extra.
        val permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS)
        if (permissions == null) {
            val overlay = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            startActivityForResult(overlay, REQ_OVERLAY)
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQ_RUNTIME)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestDone()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        onRequestDone()
    }

    /**
     * The grant result is not checked here, so the callback has to query the permission state
     * itself.
     */
    private fun onRequestDone() {
        val callback = pendingCallback
        pendingCallback = null
        callback?.run()
        finish()
    }

    companion object {
        private const val EXTRA_PERMISSIONS = "permissions"
        private const val REQ_RUNTIME = 0x21
        private const val REQ_OVERLAY = 0x22
        /**
         * Set by start() before the screen launches and taken by onRequestDone.
         */
        private var pendingCallback: Runnable? = null

        @JvmStatic
        fun reqRuntimePerm(context: Context, permissions: Array<String>, callback: Runnable) {
            start(context, callback, Intent(context, ReqPermissionAct::class.java).putExtra(EXTRA_PERMISSIONS, permissions))
        }

        @JvmStatic
        fun reqOverlayPerm(context: Context, callback: Runnable) {
            start(context, callback, Intent(context, ReqPermissionAct::class.java))
        }

        private fun start(context: Context, callback: Runnable, intent: Intent) {
            pendingCallback = callback
            // NEW_TASK is needed because the context passed in may be a service or the application
            // rather than an Activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
