/*
 * View extensions that add or remove placeholder "empty" views in a list's parent, capture a view
 * group as a bitmap, run JavaScript in a WebView, and use reflection to change private fields of
 * ViewPager, TabLayout and FragmentManager. The empty-view helpers share one convention: the
 * placeholder is the parent's child tagged "emptyView", so adding checks for it first and removing
 * finds it by that tag. Plain-named JvmName wrappers let Java call several of them as static
 * methods.
 */
package com.zendarel.sharkbrowser.ext

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.zendarel.sharkbrowser.manager.JsManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.module.webwidget.SharkWebView
import com.zendarel.sharkbrowser.widget.SlowlyScroller
import com.calsavik.ext.logTagged

import java.lang.reflect.Field
import java.util.ArrayList

/**
 * The index range is fixed from childCount before the first call, so action must not add or remove
 * children.
 */
inline fun ViewGroup.forEachChild(action: (View) -> Unit) {
    for (i in 0 until childCount) {
        action(getChildAt(i))
    }
}

fun SwipeRefreshLayout.setListEmptyView() {
    if (parent is ViewGroup) {
        val parent = parent as? ViewGroup ?: return
        // Returns early when the tagged placeholder is already present, so repeated calls add no
        // duplicates.
        if (parent.findViewWithTag<View>("emptyView") != null) return
        val emptyView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        for (i in 1..15) {
            val imageView = ImageView(context)
            imageView.setImageResource(R.drawable.icon_list_placeholder)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP

            val layoutLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val margin = context.dpToPx(15)
            layoutLayoutParams.setMargins(margin, margin, margin, margin)
            imageView.layoutParams = layoutLayoutParams
            emptyView.addView(imageView)
        }
        emptyView.tag = "emptyView"
        emptyView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Index 0 puts the placeholder first in the parent, so it is drawn beneath the later-added
        // list.
        parent.addView(emptyView, 0)
    }
}

fun ViewGroup.screenShot(): Bitmap? {
    // A measure spec of 0 is UNSPECIFIED, so the view reports the size it wants; null is returned
    // when either side is 0, because createBitmap rejects zero sizes.
    this.measure(0, 0)
    return if (this.measuredWidth == 0 || this.measuredHeight == 0) null
    else {
        "do screenShot".logTagged("width is ${this.measuredWidth}, height is ${this.measuredHeight}")
        // ARGB_4444 uses two bytes per pixel, half of ARGB_8888.
        val bmp = Bitmap.createBitmap(this.measuredWidth, this.measuredHeight, Bitmap.Config.ARGB_4444)
        val c = Canvas(bmp)
        this.draw(c)
        bmp
    }
}

fun RecyclerView.dealEmptyView(drawableResId: Int, text: String, topMargin: Int = 0) {
    // A null adapter falls through to the else branch and removes any placeholder, the same as a
    // non-empty list.
    if (adapter != null && adapter?.itemCount == 0) {
        if (parent is ViewGroup)
            (parent as ViewGroup).run {
                if (findViewWithTag<View>("emptyView") == null) {
                    val emptyView = LinearLayout(this@dealEmptyView.context).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER
                    }
                    val container = ImageView(this@dealEmptyView.context).apply { setImageResource(drawableResId) }
                    val textView = TextView(this@dealEmptyView.context).apply {
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        this.text = text
                        if (BrowserHelper.isNightMode()) {
                            setTextColor(Color.parseColor("#60666666"))
                            container.alpha = 0.6f
                        } else {
                            setTextColor(Color.parseColor("#858585"))
                            container.alpha = 1f
                        }
                    }
                    val spacer = FrameLayout(this@dealEmptyView.context)
                    // The empty spacer's minimum height adds topMargin pixels below the text.
                    spacer.minimumHeight = topMargin
                    emptyView.addView(container)
                    emptyView.addView(textView)
                    emptyView.addView(spacer)
                    emptyView.tag = "emptyView"
                    emptyView.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    addView(emptyView)
                }
            }

    } else {
        // When the list has items, the tagged placeholder is removed so it no longer covers the
        // list.
        val parent = parent as? ViewGroup ?: return
        parent.findViewWithTag<View>("emptyView")?.let {
            parent.removeView(it)
        }
    }
}


fun TabLayout.tabMargin(width: Int = 20) {}


fun RecyclerView.dealEmptyView(emptyView: View) {
    if (adapter != null && adapter?.itemCount == 0) {
        (parent as? ViewGroup)?.run {
            if (findViewWithTag<View>("emptyView") == null) {
                emptyView.tag = "emptyView"
                emptyView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                addView(emptyView)
            }
        }
    } else {
        (parent as? ViewGroup)?.run {
            findViewWithTag<View>("emptyView")?.let { removeView(it) }
        }
    }
}

fun SwipeRefreshLayout.removeEmptyView() {
    (parent as? ViewGroup)?.run {
        findViewWithTag<View>("emptyView")?.let { removeView(it) }
    }
}


/**
 * 设置viewpager滑动速度
 */
fun ViewPager.scrollSlowly(duration: Int = 1500) {
    val mScroller = SlowlyScroller(context)
    mScroller.duration = duration
    // getDeclaredField throws NoSuchFieldException if ViewPager has no field named mScroller; the
    // swapped-in scroller then drives page-scroll animations.
    val mField = ViewPager::class.java.getDeclaredField("mScroller")
    mField.isAccessible = true
    mField.set(this, mScroller)
    mField.isAccessible = false
}

fun NestedScrollView.scrollSlowly(duration: Int = 1000) {
}


fun View.isCoverd(): Boolean {
    val rect = Rect()
    val visible = getGlobalVisibleRect(rect)
    //当可见像素宽度小于View自身宽度时，表明View有一部分或全部被遮挡了
    return !(visible && rect.width() >= measuredWidth && rect.height() >= measuredHeight)
}

/**
 *  变更tabLayout滑动时的宽度
 */

fun TabLayout.setScrollableTabMinWidth(width: Int = 100) {
    val field: Field = TabLayout::class.java.getDeclaredField("scrollableTabMinWidth")
    // 设置可访问权限
    field.isAccessible = true
    // The value is written as is, with no dp conversion.
    field.setInt(this, width)
    field.isAccessible = false
}

/**
 * Being top-level, every call locks the same monitor, whichever WebView is passed.
 */
@Synchronized
fun WebView.loadJs(jsString: String?) {
    // Null or empty scripts do nothing; API 19 and up evaluate through evaluateJavascript, older
    // versions load a javascript: URL.
    if (jsString == null || jsString.isEmpty()) return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        evaluateJavascript(jsString, NoopValueCallback)
    } else {
        loadUrl("javascript:$jsString")
    }
}

@JvmName("loadJsIn")
fun loadJs(webView: WebView, jsString: String?) = webView.loadJs(jsString)

/**
 * Gives the page the theme [theme]: "NightMode" adds the night style of nightmode.js, any other
 * theme ("Classic") takes it off.
 */
fun setWebTheme(webView: WebView, theme: String) =
    webView.loadJs(if (theme == "NightMode") JsManager.mNightModeJs
        else "(function(){var s=document.getElementById('sharkNightMode');if(s)s.parentNode.removeChild(s);})();")


fun FragmentManager.clearAdpter() {
    try {
        // The runtime class is used, and getDeclaredField reads only that class's own fields; any
        // failure, such as a missing field or bad cast, is logged and swallowed.
        val mClearManager = this::class.java
        var mFField = mClearManager.getDeclaredField("mAdded")
        mFField.isAccessible = true
        val mPFiled: ArrayList<Fragment> = mFField.get(this) as ArrayList<Fragment>
        mPFiled.clear()
        // If mAdded was cleared but this lookup fails, mAdded stays cleared.
        mFField = mClearManager.getDeclaredField("mActive")
        mFField.isAccessible = true
        val mAFiled = mFField.get(this) as SparseArray<Fragment>
        mAFiled.clear()

    } catch (e: Exception) {
        "clearAdpter".logTagged("**************&&&error&&&***************:" + e.message)
    }
}

/**
 * 根据get index获取webview
 */
fun FrameLayout.getChildByIndex(index: Int): SharkWebView? {
    var result: SharkWebView? = null
    // Every child must be a SharkWebView or the cast throws; returns the first child whose index
    // matches, or null when none does or the layout is empty.
    if (childCount - 1 >= 0) for (i in 0..childCount - 1) {
        if ((getChildAt(i) as SharkWebView).index == index) {
            result = getChildAt(i) as SharkWebView
            break
        }
    }
    return result
}

/**
 * 移除顺序最前的view
 */
fun FrameLayout.removeLastView() {
    var index = 0
    // Scans for the child with the smallest index; for indexes 5, 2, 7 it picks position 1, and on
    // ties the first one found wins.
    var tmp = Integer.MAX_VALUE
    if (childCount - 1 >= 0) for (i in 0..childCount - 1) {
        if ((getChildAt(i) as SharkWebView).index < tmp) {
            tmp = (getChildAt(i) as SharkWebView).index
            index = i
        }
    }
    try {
        // With no children, index stays 0 and removeViewAt throws, which is swallowed.
        removeViewAt(index)
    } catch (e: Exception) {
    }
}

/**
 * tabLayout是否可点击
 */
fun TabLayout.clickable(clickable: Boolean) {
}

/**
 * These wrappers give Java callers static methods taking the receiver as the first argument.
 */
@JvmName("setListEmptyViewOf")
fun setListEmptyView(layout: SwipeRefreshLayout) = layout.setListEmptyView()

@JvmName("removeEmptyViewOf")
fun removeEmptyView(layout: SwipeRefreshLayout) = layout.removeEmptyView()

@JvmName("dealEmptyViewOf")
fun dealEmptyView(recyclerView: RecyclerView, drawableResId: Int, text: String, topMargin: Int = 0) =
    recyclerView.dealEmptyView(drawableResId, text, topMargin)

@JvmName("forEachChildOf")
inline fun forEachChild(group: ViewGroup, action: (View) -> Unit) = group.forEachChild(action)
