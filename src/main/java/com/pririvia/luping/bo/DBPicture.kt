/*
 * Holds one screenshot record: id, creation time, delete flag and file path.
 */
package com.pririvia.luping.bo

class DBPicture {
    /**
     * id
     */
    var id: Long = 0

    /**
     * 创建时间
     */
    var createTime: Long = 0

    /**
     * 是否删除
     */
    var isDelete: Int = 0

    /**
     * 截图路径
     */
    var filePath: String = ""
}
