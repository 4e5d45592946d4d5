/*
 * Resolution presets from 360 to 1080, with 720 as the default; only 1080 is marked vip.
 */
package com.pririvia.luping.presenter.record

enum class RESOLUTION(val value: Int, val isDefault: Boolean, val vip: Boolean) {
    C1(360, false, false),
    C2(480, false, false),
    C3(720, true, false),
    C4(1080, false, true);

    companion object {
        /**
         * Returns the position of the matching value, or -1; 720 gives 2.
         */
        fun getValueIndex(value: Int): Int {
            values().indices.forEach {
                if (values()[it].value == value) return it
            }
            return -1
        }
    }
}
