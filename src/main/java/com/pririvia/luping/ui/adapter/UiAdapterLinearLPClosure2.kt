package com.pririvia.luping.ui.adapter

import android.widget.LinearLayout

// Default no-op configuration for LinearLayout.LayoutParams
internal object UiAdapterLinearLPClosure2 : (LinearLayout.LayoutParams) -> Unit {
    override fun invoke(params: LinearLayout.LayoutParams) {}
}
