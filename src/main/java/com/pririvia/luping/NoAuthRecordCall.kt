package com.pririvia.luping

/**
 * 没有录制权限（非会员）时的回调
 */
fun interface NoAuthRecordCall {
    fun noAuthCall()
}
