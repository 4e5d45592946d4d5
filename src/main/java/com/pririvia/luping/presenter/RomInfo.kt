package com.pririvia.luping.presenter

/**
 * Rom信息
 */
@Suppress("SpellCheckingInspection")
enum class RomInfo(val romFlag: String) {
    EMUI("ro.build.version.emui"),// 华为
    MIUI("ro.miui.ui.version.name"),// 小米
    OPPO("ro.build.version.opporom"),// OPPO
    SMARTISAN("ro.smartisan.verison"),// 锤子

    VIVO("ro.vivo.os.version"),// vivo
    FLYME("ro.build.display.id"),// 魅族
    LENOVO("ro.lenovo.lvp.version"),// 联想
    GIONEE("ro.gn.sv.version"),// 金立
}
