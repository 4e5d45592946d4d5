package com.pririvia.luping

/**
 * Dart 保存录屏记录后的回调，json 为保存后的记录
 */
fun interface SaveRecordResultCall {
    fun call(json: String)
}
