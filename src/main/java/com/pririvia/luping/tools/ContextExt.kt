/*
 * Context and Activity extensions for reading this app's package info, resources, permission
 * state, screen size and status bar offset, opening its settings page and checking for another
 * package. permissionsResult takes the arrays from a permission result callback and routes them to
 * one of three callbacks: all granted, denied but askable again, or denied for good.
 */
package com.pririvia.luping.tools

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.pririvia.luping.ui.act.PermissionDescript

import kotlin.math.roundToInt

/**
 * APP 版本号
 */
fun Context.appVersion() : Int {
    return packageManager.getPackageInfo(packageName, 0).versionCode
}

/**
 * APP 版本名称
 */
fun Context.appVersionName() : String {
    return packageManager.getPackageInfo(packageName, 0).versionName ?: ""
}

/**
 * 目标SDK的版本
 */
fun Context.targetSdkVersion() : Int {
    // A null applicationInfo yields 0 instead of failing.
    return packageManager.getPackageInfo(packageName, 0).applicationInfo?.targetSdkVersion ?: 0
}

/**
 * toast 信息(调用 show 方法)
 */
fun Context.toastShort(info : String) = Toast.makeText(this, info, Toast.LENGTH_SHORT).show()

/**
 * 资源图片
 */
fun Context.resDrawable(resId : Int) : Drawable? = ContextCompat.getDrawable(this , resId)

/**
 * 资源文本
 */
fun Context.resText(resId : Int) : String = resources.getString(resId)

/**
 * 资源颜色
 */
fun Context.resColor(resId : Int) : Int = ContextCompat.getColor(this, resId)

/**
 * 资源尺寸 Float 类型
 */
fun Context.resDimenF(resId : Int) : Float = resources.getDimension(resId)


/**
 * 资源尺寸 Int 类型
 */
fun Context.resDimen(resId : Int) : Int = resources.getDimensionPixelOffset(resId)

/**
 * 判断权限是否已授权
 */
fun Context.isPermissionGranted(permission : String) : Boolean{
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * 授权信息描述转换
 * @param permissions 权限名称列表
 */
fun Context.permissionDesc(permissions: List<String>) : List<PermissionDescript>{
    // Only WRITE_STORAGE is known here, so the result holds at most that one entry, present when
    // its pName appears in permissions.
    val pArray = arrayListOf(
            PermissionDescript.WRITE_STORAGE
    )
    return pArray.filter { permissions.contains( it.pName ) }
}

/**
 * 获取手机屏幕宽度
 */
fun Context.getAppScreenWidth() : Int = resources.displayMetrics.widthPixels


/**
 * 获取手机屏幕高度
 */
fun Context.getAppScreenHeight() : Int = resources.displayMetrics.heightPixels

/**
 * 获取对应比例的屏幕宽
 * @param rate 比例
 */
fun Context.w(rate : Float = 1.0f) : Int = ( resources.displayMetrics.widthPixels * rate ).roundToInt()

/**
 * 获取对应比例的 屏幕高
 * @param rate 比例
 */
fun Context.h(rate : Float = 1.0f) : Int = ( resources.displayMetrics.heightPixels * rate ).roundToInt()

fun Context.getStatusBarHeight() : Int {
    // Uses the top of the decor view's visible frame as the bar height; a non-Activity context
    // always gets 0.
    if (this is Activity){
        val rect = Rect()
        this.window.decorView.getWindowVisibleDisplayFrame(rect)
        return rect.top
    }
    return 0
}

fun Activity.permissionsResult(
    requestCode : Int,
    permissions : Array<String>,
    grantResults : IntArray,
    refuseCallback: (List<String>) -> Unit,
    neverRefuseCallback: (List<String>) -> Unit,
    passCallback: () -> Unit) {
    val refusePms = ArrayList<String>()
    // Pairs each result with the permission at the same index, so both arrays must be in the same
    // order.
    grantResults.forEachIndexed { index, i ->
        if (i == PackageManager.PERMISSION_DENIED){
            refusePms.add(permissions[index])
        }
    }

    // With no denials, including empty arrays, only passCallback runs.
    if (refusePms.isEmpty()){
        //授权
        passCallback()
        return
    }

    val temp = ArrayList<String>()
    val permanent = ArrayList<String>()

    refusePms.forEach {
        // A denied permission the system still wants a rationale for can be asked again; one
        // without a rationale is treated as denied with "don't ask again".
        when(ActivityCompat.shouldShowRequestPermissionRationale(this,it)){
            true -> temp.add(it)
            false -> permanent.add(it)
        }
    }

    // Both callbacks can fire in one call, refuseCallback first.
    if (temp.size > 0){
        //拒绝
        refuseCallback(temp)
    }

    if (permanent.size > 0){
        //拒绝并且不再提醒
        neverRefuseCallback(permanent)
    }
}

/**
 * 系统 App 设置页面
 */
fun Context.toAppSetting(){
    val intent = Intent()
    // NEW_TASK lets a non-Activity context start the settings screen, and the package: URI points
    // it at this app's own details page.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
    val uri : Uri = Uri.fromParts("package", packageName, null)
    intent.data = uri
    startActivity(intent)
}

/**
 * 判断某一 apk 是否存在
 */
fun Context.isApkExist(packageName : String) : Boolean{
    return try {
        // Any exception, such as a missing package, is reported as false.
        packageManager.getApplicationInfo(packageName,PackageManager.GET_UNINSTALLED_PACKAGES)
        true
    }catch (e : Exception){
        false
    }
}
