/*
 * Gives each enum constant one fixed, signed sp offset, read through offsetSP.
 */
package com.pririvia.luping.ui.adapter

//这里修改自己的多个字体的枚举类目加减SP的数值
enum class CustomTSDimens(val offsetSP: Float) {
    _28UP(28f),
    _20UP(20f),
    _15UP(15f),
    _12UP(12f),
    _10UP(10f),
    _8UP(8f),
    _7UP(7f),
    _5UP(5f),
    _3UP(3f),

    _STAND(0f),

    _1UP(1f),
    _2UP(2f),
    _4UP(4f),
    _6UP(6f),
    _1DOWN(-1f),
    _2DOWN(-2f),
    _3DOWN(-3f),
    _4DOWN(-4f),
    _5DOWN(-5f),
    /**
     * Like _STAND, this constant carries 0f, so both give the same offset.
     */
    _0(0f),
}
