package com.pririvia.luping.ui.act

import androidx.appcompat.app.AppCompatActivity

/**
 * 应用内 Activity 的基类
 */
open class BKActivity : AppCompatActivity()
