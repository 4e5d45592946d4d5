/*
 * Singleton callback that does nothing when the float permission request is cancelled.
 */
package com.pririvia.luping.presenter

internal object QmMethodChannelShowRequestFloatPermissionCancelCallbackClosure : () -> Unit {
    override fun invoke() = Unit
}
