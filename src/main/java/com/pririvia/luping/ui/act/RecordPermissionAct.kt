package com.pririvia.luping.ui.act

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import com.pririvia.luping.presenter.perm.RecordScreenPermManager
import org.jetbrains.anko.mediaProjectionManager

class RecordPermissionAct : BKActivity() {

  private val reqCodeScreenCapture: Int = 18

  private var mResultCode: Int = 0
  private var mData: Intent? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)

    val mediaProjectionManager = this.mediaProjectionManager
    val captureIntent = mediaProjectionManager.createScreenCaptureIntent()
    try {
      startActivityForResult(captureIntent, reqCodeScreenCapture)
    } catch (e: Exception) {
      Toast.makeText(this, "应用不支持在该设备上进行录屏", Toast.LENGTH_LONG).show()
      finish()
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == reqCodeScreenCapture) {
      if (resultCode != RESULT_OK) {
        Toast.makeText(this, "请同意必要的权限才能进行录制哦", Toast.LENGTH_LONG).show()
        mResultCode = resultCode
        mData = data

        sendResult()
        return
      }
      mResultCode = resultCode
      mData = data

      sendResult()
    }
  }

  private fun sendResult() {
    val intent = Intent()
    intent.action = RecordScreenPermManager.SCREEN_PERM_ACTION
    intent.setPackage(packageName)
    intent.putExtra("result_code", mResultCode)
    intent.putExtra("data", mData)
    sendBroadcast(intent)
    finish()
  }
}
