/*
 * Pairs each listed permission with its Android manifest name; the single entry is external
 * storage writing.
 */
package com.pririvia.luping.ui.act

import android.Manifest

/**
 * 需要向用户说明的权限
 */
enum class PermissionDescript(val pName: String) {
    WRITE_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE)
}
