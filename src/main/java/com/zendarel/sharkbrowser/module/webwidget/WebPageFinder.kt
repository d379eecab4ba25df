/*
 * Provides an in-page text search bar that sits at the bottom of a FrameLayout over a WebView,
 * with one live instance held in its companion object. attach creates the view, adds it to the
 * container and only then inflates the layout, wires the listeners and registers a global layout
 * listener on the parent. Typing runs findAllAsync on the WebView, the next and previous buttons
 * step through matches, and the WebView's find listener fills in the match counter. The layout
 * listener watches the window's visible height to lift the bar above the soft keyboard and drop it
 * back, and closePageFind undoes all of this.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.content.Context
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.moveViewOnYWithAnim

class WebPageFinder : RelativeLayout {

    private lateinit var mCurrentWeb: WebView

    /**
     * Last visible window height in pixels seen by the layout listener; zero means nothing has
     * been measured yet, so the first callback only records a baseline.
     */
    private var rootViewVisibleHeight = 0

    /**
     * Kept so closePageFind can unregister this exact listener from the parent's ViewTreeObserver.
     */
    private var mLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    constructor(context: Context) : super(context)

    companion object {
        // Attaching again replaces this reference without closing the earlier view; closePageFind
        // clears it.
        private var instance: WebPageFinder? = null

        fun getInstance() = instance

        fun attach(context: Context, container:FrameLayout, webView: WebView) {
            instance = WebPageFinder(context).apply { mCurrentWeb = webView }
            container.addView(instance,FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.BOTTOM })
            // Runs after addView because addGlobalLayoutListener casts parent to View, and parent
            // is null until the view has been added.
            instance?.initView()
        }
    }

    private fun addGlobalLayoutListener() {
            val parentView = parent as View
            val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    //可視高度
                    val rect = Rect()
                    parentView.getWindowVisibleDisplayFrame(rect)
                    val visibleHeight = rect.height()

                    if (rootViewVisibleHeight == 0) {
                        rootViewVisibleHeight = visibleHeight
                        return
                    }


                    //窗口沒有變化
                    if (rootViewVisibleHeight == visibleHeight) {
                        return
                    }

                    //窗口可視範圍低於原始範圍 說明鍵盤被顯示
                    if (rootViewVisibleHeight - visibleHeight > 200) {
                        setShowOrHide(true, rootViewVisibleHeight, visibleHeight)
                        rootViewVisibleHeight = visibleHeight
                        return
                    }
                    // A gain of more than 200 px means the keyboard went away, so the bar goes
                    // back to its resting position.
                    if (visibleHeight - rootViewVisibleHeight > 200) {
                        setShowOrHide(false, 0, 0)
                        rootViewVisibleHeight = visibleHeight
                    }
                }
            }
            mLayoutListener = listener
            parentView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    private fun initView() {
        View.inflate(context, R.layout.layout_pagefind, this)
        initEvent()
        addGlobalLayoutListener()
    }

    private fun showInput() {
        //显示输入框并获取焦点
        val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager?
        inputManager?.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
        // The delay gives the keyboard toggle time to act before focus is forced onto the field,
        // whose focusability may have been turned off by setShowOrHide or the click listener.
        findViewById<EditText>(R.id.findEdit)?.postDelayed({
            findViewById<EditText>(R.id.findEdit).isFocusable = true
            findViewById<EditText>(R.id.findEdit).isFocusableInTouchMode = true
            findViewById<EditText>(R.id.findEdit).requestFocus()
            inputManager?.showSoftInput(findViewById<EditText>(R.id.findEdit), 0)
        }, 300)

    }

    fun setShowOrHide(isShowInput: Boolean, visibleHeight: Int, height: Int) {
        if (isShowInput) {
            if (visibility == VISIBLE) {
                // The lift is the lost height minus 48 dp, e.g. 2000 - 1200 = 800 px less 48 dp;
                // moving by the negative value shifts the bar up over the keyboard.
                val offset = (visibleHeight - height - 48f.dpToPx).toFloat()
                this@WebPageFinder.moveViewOnYWithAnim(-offset, 200L, null)
            }
        } else {
            if (visibility == VISIBLE) {
                this@WebPageFinder.moveViewOnYWithAnim(0f, 100L, null)
            }
            // With focusability dropped, the next tap on the field goes through showInput again.
            findViewById<EditText>(R.id.findEdit).isFocusable = false
        }
    }

    fun closePageFind(){
        // Removes the highlight of earlier matches before the bar goes away.
        mCurrentWeb.clearMatches()
        findViewById<EditText>(R.id.findEdit).text.clear()
        // Unregisters before removeView, because afterwards parent is null and the listener could
        // no longer be reached.
        mLayoutListener?.let { (parent as? View)?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        mLayoutListener = null
        (parent as? ViewGroup)?.removeView(this)
        instance = null
    }


    fun initEvent() {
        findViewById<EditText>(R.id.findEdit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                //查询
                val webView = mCurrentWeb ?: return
                // The trimmed field text is searched, so leading and trailing spaces never reach
                // findAllAsync; an empty key is passed on as well.
                val key = findViewById<EditText>(R.id.findEdit).text.toString().trim()
                webView.findAllAsync(key)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        findViewById<RelativeLayout>(R.id.findNext).setOnClickListener {
            findViewById<LinearLayout>(R.id.findNumLayout).visibility
            mCurrentWeb.findNext(true)
        }

        findViewById<RelativeLayout>(R.id.findPre).setOnClickListener {
            findViewById<LinearLayout>(R.id.findNumLayout).visibility
            mCurrentWeb.findNext(false)
        }

        findViewById<RelativeLayout>(R.id.findClose).setOnClickListener {
            closePageFind()
        }

        //搜索结果回调
        mCurrentWeb.setFindListener { activeMatchOrdinal, numberOfMatches, isDoneCounting ->
            if (numberOfMatches == 0) {
                findViewById<LinearLayout>(R.id.findNumLayout).visibility = View.INVISIBLE
            } else {
                findViewById<LinearLayout>(R.id.findNumLayout).visibility = View.VISIBLE
            }

            findViewById<TextView>(R.id.currentNum).text = (activeMatchOrdinal + 1).toString()
            findViewById<TextView>(R.id.totalNum).text = numberOfMatches.toString()
        }

        findViewById<EditText>(R.id.findEdit).setOnClickListener {
            // Focusability is reset here and turned back on by showInput after its delay.
            if (findViewById<EditText>(R.id.findEdit).isFocusable) {
                findViewById<EditText>(R.id.findEdit).isFocusable = false
            }
            showInput()
        }
    }
}
