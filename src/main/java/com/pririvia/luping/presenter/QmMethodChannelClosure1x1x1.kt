package com.pririvia.luping.presenter

import com.github.gzuliyujiang.oaid.IGetter

class QmMethodChannelClosure1x1x1(private val channel: QmMethodChannel):IGetter {
    override fun onOAIDGetComplete(result: String) {
        channel.oaid = result
        channel.sendDeviceResult()
    }

    override fun onOAIDGetError(error: Exception) {
        channel.deviceError = error.toString()
        channel.sendDeviceResult()
    }
}
