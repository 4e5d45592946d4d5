/*
 * Converts each video handling result to JSON with fastjson and sends it to the channel's
 * recordMethodChannel as "handleVideoResult".
 */
package com.pririvia.luping.presenter

import com.alibaba.fastjson.JSON
import com.pririvia.luping.tools.VideoHandleResult

internal class QmMethodChannelHandleVideoResultClosure(private val channel:QmMethodChannel): (VideoHandleResult) -> Unit {
    override fun invoke(result: VideoHandleResult) {
        channel.recordMethodChannel.invokeMethod("handleVideoResult", JSON.toJSONString(result))
    }
}
