/*
 * Supplies one shared function object that receives RelativeLayout.LayoutParams and changes
 * nothing.
 */
package com.pririvia.luping.ui.adapter

import android.widget.RelativeLayout

// Default no-op configuration for RelativeLayout.LayoutParams
internal object UiAdapterRelativeLPClosure : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(params: RelativeLayout.LayoutParams) {}
}
