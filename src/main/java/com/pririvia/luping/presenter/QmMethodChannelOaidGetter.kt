/*
 * Stores the OAID lookup result, either the id or the error text, on the channel and calls
 * sendDeviceResult in both cases.
 */
package com.pririvia.luping.presenter

import com.github.gzuliyujiang.oaid.IGetter

class QmMethodChannelOaidGetter(private val channel: QmMethodChannel):IGetter {
    override fun onOAIDGetComplete(result: String) {
        channel.oaid = result
        channel.sendDeviceResult()
    }

    override fun onOAIDGetError(error: Exception) {
        channel.deviceError = error.toString()
        channel.sendDeviceResult()
    }
}
