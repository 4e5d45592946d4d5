/*
 * Kotlin extension helpers for number formatting, byte counts as size text, loose phone/email/code
 * checks, random and weak-reference wrappers, main-thread dispatch through a HandlerEnforcer, and
 * unit conversions.
 */
package com.pririvia.luping.tools

import com.pririvia.luping.tools.thread.HandlerEnforcer
import com.pririvia.luping.tools.thread.ZThreadEnforcer

import java.lang.ref.WeakReference
import java.util.Random
import java.util.regex.Pattern

import kotlin.math.roundToInt

/**
 * 保留几位小数
 */
fun Float.formatEndZeros(keepSize : Int = 1) : String{
    // Whole values drop decimals: 2.0f gives "2", 2.46f with keepSize 1 gives "2.5"; both use the
    // default locale.
    return if (this == this.roundToInt().toFloat()){
        "%d".format(this.roundToInt())
    }else{
        "%.${keepSize}f".format(this)
    }
}

/**
 * 字节数转换成文件大小
 */
fun Long.toFileSize() : String{
    val minSize = 1024L
    var initSize = this
    var volume : String? = null
    // Integer division by 1024, at most three times, truncating: 5,000,000 gives 4882, then 4, so
    // "4MB"; below 1024 no unit is added.
    if (initSize >= minSize){
        initSize /= minSize
        volume = "KB"
        if (initSize >= minSize){
            volume = "MB"
            initSize /= minSize
        }
        if (initSize >= minSize){
            volume = "GB"
            initSize /= minSize
        }
    }

    val sb = StringBuilder(initSize.toString())
    // Commas go every three digits from the right: 1023 bytes becomes "1,023" with no unit.
    for (index in initSize.toString().length - 3 downTo 1 step 3){
        sb.insert(index,',')
    }
    volume?.let {
        sb.append(it)
    }
    return sb.toString()
}

/**
 * 字符串进行简单的电话号码验证
 */
fun String?.isPhoneNumber(code : String = "86") : Boolean{
    if (this.isNullOrBlank()){
        return false
    }
    // Any code other than "86" accepts every non-blank string unchecked.
    if (code != "86"){
        return true
    }else{
        val regView = "^((13[0-9])|(14[5,7,9])|(15[^4])|(16[0-9])|(18[0-9])|(19[0-9])|(17[0,1,3,5,6,7,8]))\\d{8}$"
        return Pattern.compile(regView).toRegex().matches(this)
    }
}

/**
 * 邮箱验证
 */
fun String?.isEmail() : Boolean{
    if (this == null || this.isBlank()){
        return false
    }

    // Only needs an @ somewhere after the first character.
    return this.indexOf("@") > 0
}

/**
 * 验证码
 */
fun String?.isSmsCode() : Boolean{
    if (this == null || this.isBlank()){
        return false
    }
    return true
}

/**
 *  扩展函数 随机数
 */
fun Any.random(block: (Random) -> Unit) = run {
    val random = Random()
    block(random)
}

/**
 * 返回本类的弱引用
 */
fun <T> T.weakSelf() : WeakReference<T> =  WeakReference(this)

fun Any.uiThread(delay : Long = 0, doing : () -> Unit){
    // Zero goes through enforceMainThread, any other delay through enforceMainThreadDelay, each on
    // a fresh enforcer.
    if (delay == 0.toLong()){
        getKEnforer().enforceMainThread { doing() }
    }else{
        getKEnforer().enforceMainThreadDelay({ doing() }, delay)
    }
}

/**
 * 获取 Handler 线程执行者
 */
fun Any.getKEnforer() : ZThreadEnforcer = HandlerEnforcer.newInstance()

/**
 * B 转 GB
 */
fun Long.byteToGB() : Float{
    // Uses decimal steps of 1000, unlike toFileSize's 1024.
    return this / 1000f / 1000f / 1000f
}

fun Int.toMbps() : Float {
    return this / 1000f / 1000f
}

fun Long.toMbps() : Float {
    return this / 1000f / 1000f
}
