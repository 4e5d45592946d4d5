package com.pririvia.luping

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.RectF
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.ViewGroup
import com.pririvia.luping.presenter.QmMethodChannel
import com.pririvia.luping.ui.service.QmRecordService
import com.pririvia.luping.ui.views.crop.CropParam
import com.pririvia.luping.ui.views.crop.CropVideoFrameView
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    var recordService: QmRecordService? = null

    // 区域录制的选择框，盖在 Flutter 页面上，平时隐藏
    lateinit var areaConfigLayout: View

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            recordService = (binder as QmRecordService.RecordBinder).service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            recordService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        instance = this
        super.onCreate(savedInstanceState)
        setupAreaLayout()
        handleProgressIntent(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        QmMethodChannel.getInstance(this, flutterEngine)
        val serviceIntent = Intent(this, QmRecordService::class.java)
        startService(serviceIntent)
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun setupAreaLayout() {
        areaConfigLayout = layoutInflater.inflate(R.layout.area_layout, null)
        addContentView(areaConfigLayout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val cropView = (areaConfigLayout as ViewGroup).getChildAt(0) as CropVideoFrameView
        areaConfigLayout.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            cropView.initialize(RectF(0f, 0f, (right - left).toFloat(), (bottom - top).toFloat()), CropParam())
        }
        findViewById<View>(R.id.btn_area_close)?.setOnClickListener {
            areaConfigLayout.visibility = View.GONE
        }
        findViewById<View>(R.id.btn_area_sumit)?.setOnClickListener {
            cropView.mCropWindow?.let { QmMethodChannel.getInstance().uploadAreaDataToDart(it.windowRectF) }
            areaConfigLayout.visibility = View.GONE
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleProgressIntent(intent)
    }

    // 从录屏出错页点“联系客服”进入
    private fun handleProgressIntent(intent: Intent?) {
        if (intent?.getIntExtra("progress_id", 0) == 1) {
            QmMethodChannel.getInstance().toCustomService(this)
        }
    }

    override fun onPause() {
        super.onPause()
        QmMethodChannel.getInstance().onPause(this)
    }

    override fun onResume() {
        super.onResume()
        QmMethodChannel.getInstance().onResume(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        QmMethodChannel.getInstance().onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        QmMethodChannel.getInstance().onActivityResult(this, requestCode, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    override fun onDestroy() {
        unbindService(serviceConnection)
        if (instance == this) {
            instance = null
        }
        super.onDestroy()
    }

    companion object {
        private var instance: MainActivity? = null

        @JvmStatic
        fun getInstance(): MainActivity? = instance
    }
}
