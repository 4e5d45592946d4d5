/*
 * Enum of phone makers, each with a match key, a display name, and the package and launch activity
 * names of its system backup app where known.
 */
package com.pririvia.luping.presenter

/**
 * 厂商
 */
@Suppress("SpellCheckingInspection", "GrazieInspection")
enum class Manufacture(
    val manufacture: String, val displayName: String,
    val backupPackages: Array<String>, // 系统备份的包名
    val lauchActivitys: Array<String>, // 能进入系统备份应用的启动Activity
) {
    /**
     * XIAO_MI and HONG_MI list the same backup package and activity.
     */
    XIAO_MI(
        "xiaomi", "小米", arrayOf("com.miui.backup"),
        arrayOf("com.miui.backup.BackupActivity")
    ),
    HONG_MI(
        "redmi", "红米", arrayOf("com.miui.backup"),
        arrayOf("com.miui.backup.BackupActivity")
    ),
    HUA_WEI(
        "huawei", "华为", arrayOf("com.huawei.KoBackup"),
        arrayOf("com.huawei.KoBackup.InitializeActivity")
    ),
    /**
     * The key is uppercase, unlike most entries, and both arrays are empty, so no backup app is
     * listed.
     */
    HONOR(
        "HONOR", "荣耀",
        arrayOf(),
        arrayOf()
    ),
    /**
     * Two packages but five activities, so the arrays are not paired by index.
     */
    OPPO(
        "oppo", "OPPO", arrayOf("com.coloros.backuprestore", "com.oppo.backuprestore"),
        arrayOf(
            "com.coloros.backuprestore.activity.BootActivity",
            "com.coloros.backuprestore.BootActivity",
            "com.oppo.backuprestore.BootActivity",
            "com.oppo.backuprestore.MainActivity",
            "com.coloros.backuprestore.activity.BackupRestoreMainActivity"
        )
    ),
    VIVO(
        "vivo", "VIVO", arrayOf(""), arrayOf("")
    ),
    MEI_ZU(
        "meizu", "魅族",
        arrayOf("com.meizu.backup", "com.meizu.datamigration"), arrayOf(
            "com.meizu.backup.mvp.main.MainBackActivity",
            "com.meizu.backup.ui.MainBackupAct",
            "com.meizu.datamigration.backup.mvp.main.MainBackActivity",
        )
    ),
    MEITU("Meitu", "美图", arrayOf(), arrayOf()),
    /**
     * OTHER has an empty display name and no backup entries.
     */
    OTHER("other", "", arrayOf(), arrayOf()),
}
