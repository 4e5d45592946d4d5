/*
 * Frame rate presets from 15 to 60, with 30 (C4) as the default and none marked vip.
 */
package com.pririvia.luping.presenter.record

// 帧率配置
enum class FPS(val value: Int, val isDefault: Boolean, val vip: Boolean) {
    C1(15, false, false),
    C2(20, false, false),
    C3(25, false, false),
    C4(30, true, false),
    C5(40, false, false),
    C6(50, false, false),
    C7(60, false, false);

    companion object {
        /**
         * Returns the position of the matching value, or -1; 60 gives 6.
         */
        fun getValueIndex(value: Int): Int {
            values().indices.forEach {
                if (values()[it].value == value) return it
            }
            return -1
        }
    }
}
