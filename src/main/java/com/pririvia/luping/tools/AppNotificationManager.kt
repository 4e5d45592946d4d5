/*
 * Hands out integer notification IDs per channel string. A new channel gets base 10 shl (channels
 * seen before) and its name is recorded in order. Later calls with multiSend step the ID up by
 * one, kept below the next channel's base.
 */
package com.pririvia.luping.tools

import android.util.ArrayMap

//存储每个不同业务的消息 ID
class AppNotificationManager {

    companion object {
        /**
         * Lazily created shared instance, so every caller sees the same map and order list.
         */
        val mInstance : AppNotificationManager by lazy { AppNotificationManager() }
    }

    //记录 业务 以及 消息 ID
    private val mChannelIdMap = ArrayMap<String , Int>()

    //记录不同业务的顺序
    private val mKeyList = ArrayList<String>()

    fun getNotificationId(channel : String , multiSend : Boolean = true) : Int{
        if (mChannelIdMap.containsKey(channel)){
            val baseId = mChannelIdMap[channel] ?: 0
            if (multiSend){
                val channelIndex = mKeyList.indexOf(channel)
                val resultId = baseId + 1
                // Channel at index 1 has base 20 and cap 39, one below the next base of 40; once
                // at 39 every further call returns 39.
                val nextId = resultId.coerceAtMost((10 shl (channelIndex + 1)) - 1)
                mChannelIdMap[channel] = nextId
                return nextId
            }
            return baseId
        }else{
            val baseId : Int = 10 shl (mKeyList.size)
            mKeyList.add(channel)
            mChannelIdMap[channel] = baseId
            return baseId
        }
    }
}
