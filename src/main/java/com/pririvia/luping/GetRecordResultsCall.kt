package com.pririvia.luping

/**
 * Dart 返回录屏记录列表时的回调，json 为记录列表
 */
fun interface GetRecordResultsCall {
    fun call(json: String)
}
