/*
 * Shows a dialog in the app dialog style, built from the mic permission tip layout with a cancel
 * and a done button. Each button runs its optional callback and then closes the dialog.
 */
package com.pririvia.luping.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatDialog
import com.pririvia.luping.R

class MicPermissionRequestDialog(
    context: Context,
    private val doneCallback: (() -> Unit)? = null,
    private val cancelCallback: (() -> Unit)? = null
) : AppCompatDialog(context, R.style.AppDialogStyle) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mic_permission_tip_dialog)
        // If the layout lacks this button, no listener is set. A null callback only dismisses.
        findViewById<View>(R.id.btn_cancel)?.setOnClickListener {
            cancelCallback?.invoke()
            dismiss()
        }
        findViewById<View>(R.id.btn_done)?.setOnClickListener {
            doneCallback?.invoke()
            dismiss()
        }
    }
}
