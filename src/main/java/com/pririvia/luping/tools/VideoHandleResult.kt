package com.pririvia.luping.tools

data class VideoHandleResult(var result: Int, var body: String, var process: Double)
