package com.pririvia.luping.ui.act

import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.pririvia.luping.MainActivity
import com.pririvia.luping.R
import com.pririvia.luping.tools.uiThread
import android.view.View

class RecordErrorAct : BKActivity() {

  private var recordId: Long = -1
  private lateinit var titleView: TextView
  private lateinit var thumbImage: ImageView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.record_error_layout)

    titleView = findViewById(R.id.tv_record_complete)!!
    findViewById<View>(R.id.btn_close)?.setOnClickListener {
      finish()
    }
    findViewById<View>(R.id.btn_to_custom)?.setOnClickListener {
      startActivity(Intent(this, MainActivity::class.java).apply {
        putExtra("progress_id", 1)
        addFlags(FLAG_ACTIVITY_NEW_TASK)
      })
      uiThread(1000) { finish() }
    }
    thumbImage = findViewById(R.id.iv_video_thumbnail)!!
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
  }
}
