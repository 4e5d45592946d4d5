package com.pririvia.luping.tools

import android.os.Build

object AndroidVersionCheckUtils {
    fun hasFroyo(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO

    fun hasGingerbread(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
}
