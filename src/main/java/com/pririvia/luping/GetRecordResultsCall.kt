package com.pririvia.luping

/**
 * Dart 返回录屏记录列表时的回调
 */
interface GetRecordResultsCall
