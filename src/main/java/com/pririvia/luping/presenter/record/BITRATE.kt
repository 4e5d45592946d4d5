/*
 * Bitrate presets in bits per second, from 1 to 12 Mbps, with C3 as the default and none marked
 * vip.
 */
package com.pririvia.luping.presenter.record

enum class BITRATE(val value: Int, val isDefault: Boolean, val vip: Boolean) {
    C1(1_000_000, false, false),
    C2(1_500_000, false, false),
    C3(2_000_000, true, false),
    C4(4_000_000, false, false),
    C5(6_000_000, false, false),
    C6(8_000_000, false, false),
    C7(10_000_000, false, false),
    C8(12_000_000, false, false);

    companion object {
        /**
         * Linear search giving the position of the first match, or -1 if none matches; 4_000_000
         * gives 3.
         */
        fun getValueIndex(value: Int): Int {
            values().indices.forEach {
                if (values()[it].value == value) return it
            }
            return -1
        }

        /**
         * Divides by a million, so 1_500_000 gives 1.5.
         */
        fun toMbps(bitrate: Int): Float {
            return bitrate / 1000f / 1000f
        }
    }
}
