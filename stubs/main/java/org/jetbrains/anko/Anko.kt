// Stand-in for Anko (org.jetbrains.anko, not served here): the layout DSL members and helpers this app calls,
// written from those calls.
package org.jetbrains.anko

import android.content.Context
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import org.jetbrains.anko.custom.ankoView

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun Context.sp(value: Float): Int = (value * resources.displayMetrics.scaledDensity).toInt()

fun Int.withAlpha(alpha: Int): Int = Color.argb(alpha, Color.red(this), Color.green(this), Color.blue(this))

val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager
val Context.mediaProjectionManager: MediaProjectionManager
    get() = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

var View.backgroundColor: Int
    get() = throw UnsupportedOperationException("write only")
    set(v) = setBackgroundColor(v)
var View.backgroundResource: Int
    get() = throw UnsupportedOperationException("write only")
    set(v) = setBackgroundResource(v)
var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("write only")
    set(v) = setImageResource(v)
/**
 * Reading gives the current text color here, while in Anko this property has no getter and reading
 * it throws.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)

var ViewGroup.MarginLayoutParams.margin: Int
    get() = throw UnsupportedOperationException("write only")
    set(v) = setMargins(v, v, v, v)
var ViewGroup.MarginLayoutParams.horizontalMargin: Int
    get() = throw UnsupportedOperationException("write only")
    set(v) { leftMargin = v; rightMargin = v }
var ViewGroup.MarginLayoutParams.verticalMargin: Int
    get() = throw UnsupportedOperationException("write only")
    set(v) { topMargin = v; bottomMargin = v }

fun RelativeLayout.LayoutParams.alignParentLeft() = addRule(RelativeLayout.ALIGN_PARENT_LEFT)
fun RelativeLayout.LayoutParams.alignParentRight() = addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
fun RelativeLayout.LayoutParams.alignParentBottom() = addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
fun RelativeLayout.LayoutParams.centerInParent() = addRule(RelativeLayout.CENTER_IN_PARENT)

open class _FrameLayout(ctx: Context) : FrameLayout(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                                    init: FrameLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = FrameLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, weight: Float = 0f,
                                    init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = LinearLayout.LayoutParams(width, height, weight).apply(init)
        return this
    }
}

open class _RelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                                    init: RelativeLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = RelativeLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

inline fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit): _LinearLayout = ankoView({ _LinearLayout(it) }, 0, init)
inline fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit): _LinearLayout =
    ankoView({ _LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, 0, init)
inline fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit): _RelativeLayout = ankoView({ _RelativeLayout(it) }, 0, init)
inline fun ViewManager.textView(init: TextView.() -> Unit = {}): TextView = ankoView({ TextView(it) }, 0, init)
inline fun ViewManager.view(init: View.() -> Unit): View = ankoView({ View(it) }, 0, init)
inline fun ViewManager.imageView(imageResource: Int = 0, init: ImageView.() -> Unit = {}): ImageView =
    ankoView({ ImageView(it).apply { if (imageResource != 0) setImageResource(imageResource) } }, 0, init)

/** A ViewManager that keeps the one root view built into it. */
interface AnkoContext<out T> : ViewManager {
    val ctx: Context
    val view: View
}

class AnkoContextImpl<T>(override val ctx: Context) : AnkoContext<T> {
    private var root: View? = null
    override val view: View
        get() = root ?: throw IllegalStateException("nothing was built in this UI block")

    /**
     * Anko's context throws when a view is already set and rejects updateViewLayout and
     * removeView; this one lets a later view replace the root and supports both calls.
     */
    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        root = view
        if (params != null) view.layoutParams = params
    }

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) {
        view.layoutParams = params
    }

    override fun removeView(view: View) {
        if (root == view) root = null
    }
}

fun Context.UI(init: AnkoContext<Context>.() -> Unit): AnkoContext<Context> = AnkoContextImpl<Context>(this).apply(init)
