package com.pririvia.luping.ui.adapter

import android.view.ViewGroup

// Default no-op configuration for ViewGroup.LayoutParams
internal object UiAdapterViewGroupLPClosure : (ViewGroup.LayoutParams) -> Unit {
    /**
     * Leaves params unchanged, so callers keep whatever values they already hold.
     */
    override fun invoke(params: ViewGroup.LayoutParams) {}
}
