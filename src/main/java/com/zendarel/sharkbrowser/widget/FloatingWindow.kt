/*
 * Shows a draggable floating button as a window above the current Activity, plus a cancel target
 * at the bottom-right corner, both managed through that Activity's WindowManager by one shared
 * instance. showFloatingWindow removes any views that are still attached, rebuilds the cancel view
 * and then the button, and shows the button after a delay. A tap on the button either posts a
 * NovelWindowEvent or opens the local reader, depending on mIsWebNovel. Dragging moves the button,
 * slides the cancel target in, and on release either removes both views or snaps the button to the
 * nearer side edge. The layout params, the last position and the cancel-visibility flag are shared
 * between these paths.
 */
package com.zendarel.sharkbrowser.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.Coordinate
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean
import com.zendarel.sharkbrowser.event.NovelWindowEvent
import com.zendarel.sharkbrowser.ext.dpToPx
import com.calsavik.ext.screenHeight
import com.calsavik.ext.screenWidth
import com.zendarel.sharkbrowser.manager.LocalNovelReaderManager
import com.zendarel.sharkbrowser.module.player.PlayerManager
import com.zendarel.sharkbrowser.module.player.PositionedWindow
import com.calsavik.base.util.RxBus
import kotlin.math.abs

/**
 * The constructor is private, so the only instance comes from getInstance.
 */
class FloatingWindow private constructor() {
    private var cancelView: View? = null
    private var displayView: View? = null
    /**
     * These are the button's window params; the touch listener and moveBack change x and y in
     * place and push them with updateViewLayout.
     */
    private val mlayoutParams = WindowManager.LayoutParams()
    /**
     * These are the cancel target's window params; they are set once per initFloatingCancel and
     * never moved.
     */
    private val mLayoutParamsC = WindowManager.LayoutParams()
    /**
     * This is taken from the Activity passed to showFloatingWindow; every addView, removeView and
     * updateViewLayout call goes through it.
     */
    private var windowManager: WindowManager? = null

    private var btnText: TextView? = null

    private var localPath = ""
    private var bookName = ""

    //加一个网络小说类型的判断字段  这里默认为true
    //当为本地小说的时候赋值为false
    private var mIsWebNovel = true
    /**
     * This is sent as the tag of the NovelWindowEvent when the button is tapped while mIsWebNovel
     * is true.
     */
    private var mCurKingWebTag = ""

    private var mNovelNode: NovelBookMarkBean? = null
    /**
     * This child of the cancel view is made visible only while the finger is inside the cancel
     * rect and the cancel view is visible.
     */
    private var mCanleagnify: View? = null

    /**
     * The screen size is read once, when the singleton is built, and the positions below are
     * derived from it.
     */
    private val parentWidth = SharkApp.instance.screenWidth()
    private val parentHeight = SharkApp.instance.screenHeight()

    /**
     * This is the default spot near the bottom-right corner. For example, with a 1080 by 2000
     * screen and 70dp and 150dp giving 210 and 450 px, the button starts at x 1080-210=870 and y
     * 2000-450=1550.
     */
    private val mStartX = parentWidth - 70f.dpToPx()
    private val mStartY = parentHeight - 150f.dpToPx()
    /**
     * mLastX holds the x the button was last snapped to, while mLastY holds the raw finger y of
     * the last release; initFloatingWindow reuses both on a rebuild.
     */
    private var mLastX = mStartX
    private var mLastY = mStartY

    /**
     * This is true only after the show animation of the cancel view has ended, and false again
     * after the hide animation ends; the touch listener builds its cancel rect only while it is
     * true.
     */
    private var mCancelVisible = false


    companion object {
        @Volatile
        private var sInstance: FloatingWindow? = null

        val instance: FloatingWindow
            @JvmName("instance") get() = getInstance()

        var UPDATEBTN = "UPDATEBTN"

        fun getInstance(): FloatingWindow {
            if (sInstance == null) {
                synchronized(FloatingWindow::class.java) {
                    if (sInstance == null) {
                        sInstance = FloatingWindow()
                    }
                }
            }
            return sInstance!!
        }

        //判断单例是否已经被创建
        fun isCreate(): Boolean {
            return sInstance != null
        }
    }


    private fun initFloatingCancel(context: Context) {
        // The context must be an Activity, because the cast throws for any other Context.
        val windowManagerTemp = (context as Activity).windowManager
        if (windowManagerTemp != null) {
            windowManager = windowManagerTemp
            mLayoutParamsC.format = PixelFormat.RGBA_8888
            // Right|bottom gravity with x and y left at 0 pins the view to the bottom-right
            // corner, the same corner the touch listener uses for its cancel rect.
            mLayoutParamsC.gravity = Gravity.RIGHT or Gravity.BOTTOM
            // 设置flag
            mLayoutParamsC.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

            // The flags allow touches outside this small window to reach the Activity, and they
            // keep the window from taking key focus.
            mLayoutParamsC.width = WindowManager.LayoutParams.WRAP_CONTENT
            mLayoutParamsC.height = WindowManager.LayoutParams.WRAP_CONTENT

            // 新建悬浮窗控件
            cancelView = LayoutInflater.from(context).inflate(R.layout.view_floating_window_cancel, null)

            mCanleagnify = cancelView?.findViewById(R.id.canleagnify)

            // A tap on the cancel target only hides it; it does not remove the button.
            cancelView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    cancelView?.visibility = View.GONE
                }
            })
            // The view is added hidden and appears only through showViewOnLeft45WithAnim during a
            // drag.
            cancelView?.visibility = View.GONE
            // 将悬浮窗控件添加到WindowManager

            windowManager?.addView(cancelView, mLayoutParamsC)

        }
    }

    /**
     * The view slides diagonally from an offset back to its resting translation over 500 ms;
     * nothing runs below Lollipop, where a Path-based ObjectAnimator is unavailable.
     */
    private fun showViewOnLeft45WithAnim(view: View?): Unit {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            var animator: ObjectAnimator
            val path = Path();
            view!!.setVisibility(View.VISIBLE)

            // The start offset is the button's position plus twice its size. For example, a button
            // at 0,0 that is 100 px square starts the cancel view translated by 200,200 toward the
            // bottom-right, which is off screen.
            path.moveTo(displayView!!.getX() + displayView!!.getWidth() * 2, displayView!!.getY() + displayView!!.getHeight() * 2);
            path.lineTo(0f, 0f);
            animator = ObjectAnimator.ofFloat(view, "translationX", "translationY", path);
            animator.setDuration(500);

            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    // Setting the flag only at the end of the animation keeps the cancel rect from
                    // being built while the view is still sliding in.
                    this@FloatingWindow.mCancelVisible = true
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationStart(animation: Animator) {


                }
            })
            animator.setInterpolator(DecelerateInterpolator())
            animator.start()
        }


    }

    /**
     * This is the reverse of the show animation, moving from the resting position out to the same
     * offset; the caller's listener decides what happens when it ends.
     */
    private fun hideViewOnLeft45WithAnim(view: View?, aniList: Animator.AnimatorListener): Unit {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            var animator: ObjectAnimator
            val path = Path();

            path.moveTo(0f, 0f);
            path.lineTo(displayView!!.getX() + displayView!!.getWidth() * 2, displayView!!.getY() + displayView!!.getHeight() * 2);
            animator = ObjectAnimator.ofFloat(view, "translationX", "translationY", path);
            animator.setDuration(500);

            animator.addListener(aniList)
            animator.setInterpolator(DecelerateInterpolator())
            animator.start()
        }

    }

    /**
     * A new listener is created for each inflated button, so its gesture fields and the cached
     * cancel rect start fresh after every rebuild.
     */
    private inner class FloatingOnTouchListener : View.OnTouchListener {
        private var x = 0
        private var y = 0
        private var dx = 0
        private var dy = 0
        /**
         * This lets the cancel view be shown at most once per gesture; it is reset on ACTION_UP.
         */
        private var malreadyPost = true
        private var result: Boolean = false

        // 取消窗口的rect
        private var mCancelRect: RectF? = null

        /**
         * The return value is true only for an ACTION_UP that ends a real drag; that consumes the
         * event, so the click listener does not fire after a drag.
         */
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    x = event.rawX.toInt()
                    y = event.rawY.toInt()
                    dx = event.rawX.toInt()
                    dy = event.rawY.toInt()
                    result = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // The rect is computed once, on the first move after the cancel view is
                    // visible and measured, and it covers the bottom-right area of the screen that
                    // the cancel view occupies.
                    if (mCancelRect == null && mCancelVisible && cancelView!!.width != 0 && cancelView!!.height != 0) {
                        val left = (parentWidth - cancelView!!.width).toFloat()
                        val top = (parentHeight - cancelView!!.height).toFloat()
                        val right = parentWidth.toFloat()
                        val bottom = parentHeight.toFloat()
                        mCancelRect = RectF(left, top, right, bottom)
                    }
                    val nowX = event.rawX.toInt()
                    val nowY = event.rawY.toInt()
                    val movedX = nowX - x
                    val movedY = nowY - y
                    x = nowX
                    y = nowY
                    // Applying the raw-coordinate delta since the last event works because the
                    // button window uses left|top gravity, so x and y are offsets from the
                    // top-left of the screen.
                    mlayoutParams.x = mlayoutParams.x + movedX
                    mlayoutParams.y = mlayoutParams.y + movedY

                    windowManager?.updateViewLayout(view, mlayoutParams)

                    // The cancel target appears only after the finger has moved more than 66 px on
                    // both axes from the down point; a purely horizontal or purely vertical drag
                    // never shows it.
                    if (malreadyPost && abs(nowX - dx) > 66 && abs(nowY - dy) > 66) {
                        moveCancelViewShow(true)
                        malreadyPost = false
                    }

                    result = false

                    if (null != mCancelRect) {
                        // This highlight tracks the finger, not the button, so only the finger
                        // needs to enter the corner.
                        if (mCancelRect!!.contains(x.toFloat(), y.toFloat())) {
                            if (cancelView!!.visibility == View.VISIBLE) {
                                mCanleagnify!!.visibility = View.VISIBLE
                            } else {
                                mCanleagnify!!.visibility = View.INVISIBLE
                            }
                        } else {
                            mCanleagnify!!.visibility = View.INVISIBLE
                        }
                    }

                }
                MotionEvent.ACTION_UP -> {
                    val rawY = event.rawY
                    val rawX = event.rawX
                    // The raw finger y is stored here, and moveBack and getCoordinate later use it
                    // as the last y.
                    mLastY = rawY.toInt()

                    val threshold = 10
                    // A release counts as a drag only if the finger moved more than 10 px on both
                    // axes; otherwise it is treated as a tap.
                    if (abs(rawX - dx) > threshold && abs(rawY - dy) > threshold) {
                        moveCancelViewShow(false)
                        if (null != mCancelRect) {
                            // Dropping the finger inside the visible cancel target removes both
                            // windows instead of snapping the button back.
                            if (mCancelRect!!.contains(x.toFloat(), y.toFloat()) && cancelView!!.visibility == View.VISIBLE) {
                                cancelView!!.visibility = View.GONE
                                displayView!!.visibility = View.GONE
                                if (displayView?.parent != null) {
                                    windowManager?.removeView(displayView)
                                }
                                if (cancelView?.parent != null) {
                                    windowManager?.removeView(cancelView)
                                }

                                // The saved position is reset, so the next showFloatingWindow
                                // rebuild places the button at the default spot.
                                mlayoutParams.x = mStartX
                                mlayoutParams.y = mStartY
                                windowManager?.updateViewLayout(view, mlayoutParams)
                                mLastX = mStartX
                                mLastY = mStartY

                                try {
                                    // The UPDATEBTN tag tells subscribers that the button was
                                    // dismissed by dragging; any exception from posting is
                                    // ignored.
                                    RxBus.post(NovelWindowEvent(true, UPDATEBTN, bookName, true, mNovelNode))
                                } catch (e: Exception) {
                                }

                            } else {
                                moveBack(rawX.toInt(), mLastY)
                            }
                        } else {
                            moveBack(rawX.toInt(), mLastY)
                        }
                        // Returning true here stops the following click from opening the novel.
                        result = true

                    } else {
                        // For a tap, a cancel view that is still visible is hidden without
                        // animation and the button is re-snapped; returning false lets the click
                        // listener run.
                        if (cancelView!!.visibility == View.VISIBLE) {
                            cancelView!!.visibility = View.GONE
                            moveBack(rawX.toInt(), mLastY)
                        }
                        result = false
                    }
                    // This allows the next gesture to show the cancel target again.
                    malreadyPost = true
                }
            }
            return result
        }

        /**
         * The button snaps to the nearer side edge over 300 ms by animating PositionedWindow's x,
         * and it is pulled up only when it was released too low.
         */
        private fun moveBack(rawX: Int, rawY: Int): Unit {

            // PositionedWindow for animation
            val wm: WindowManager = windowManager ?: return
            val params = mlayoutParams
            val target = displayView
            val mPositionedMainWindow =
                PositionedWindow(wm, params, target!!)
            //TODO 动画改进

            if (rawX >= parentWidth / 2) {
                // For example, on a 1080 px wide screen a release at x 700 is on the right half,
                // so a 100 px wide button goes to x 1080-120=960.
                mLastX = (parentWidth - displayView!!.width * 1.2).toInt()
                ObjectAnimator.ofInt(
                    mPositionedMainWindow,
                    "x",
                    mLastX
                )
                    .setDuration(300)
                    .start()
            } else {
                // A left-half release puts the button a quarter of its width in from the left
                // edge, for example x 25 for a 100 px wide button.
                mLastX = (displayView!!.width * 0.25).toInt()
                ObjectAnimator.ofInt(
                    mPositionedMainWindow,
                    "x",
                    mLastX
                )
                    .setDuration(300)
                    .start()
            }
            // This is the lowest allowed y. For example, with a screen height of 2000, 48dp giving
            // 144 px and a button height of 100, the limit is 2000-144-200=1656.
            val y = parentHeight - 48f.dpToPx() - displayView!!.height * 2
            // A release above the limit leaves y where the drag put it; only releases at or below
            // it are animated up to the limit.
            if (rawY >= y) {
                ObjectAnimator.ofInt(mPositionedMainWindow, "y", y)
                    .setDuration(300)
                    .start()
            }
        }
    }

    /**
     * When rest is true and a previous button exists, the new button reuses the last snapped x and
     * the last release y; otherwise it starts at mStartX and mStartY.
     */
    private fun initFloatingWindow(context: Context,rest: Boolean) {
        // 第一步构造WindowManager.LayoutParams并设置他的属性及参数


        mlayoutParams.format = PixelFormat.RGBA_8888
        // Left|top gravity makes x and y screen offsets that match the raw touch coordinates used
        // by the listener and by moveBack.
        mlayoutParams.gravity = Gravity.LEFT or Gravity.TOP
        mlayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

        mlayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        mlayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        if (rest && displayView != null) {
            mlayoutParams.x = mLastX
            if (mLastX >= parentWidth / 2) {
                mlayoutParams.x = mLastX
            }
            // The height of the previous button is subtracted from mLastY, which is a finger y, so
            // the new button sits above that point.
            mlayoutParams.y = mLastY - displayView!!.height

        } else {
            mlayoutParams.x = mStartX
            mlayoutParams.y = mStartY
        }


        // A fresh view is inflated on every call; the one replaced here was removed from the
        // WindowManager by restFloatWindow beforehand.
        displayView = LayoutInflater.from(context).inflate(R.layout.view_floating_window, null)
        btnText = displayView?.findViewById<TextView>(R.id.btnText);

        displayView?.setOnTouchListener(FloatingOnTouchListener())
        displayView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    displayView?.visibility = View.GONE
                    moveCancelViewShow(false)

                    // A web novel is reopened through an event carrying the current tag, and a
                    // local novel is opened directly from localPath and bookName; these fields are
                    // read at tap time.
                    if (mIsWebNovel) {
                        RxBus.post(
                            NovelWindowEvent(
                                true,
                                mCurKingWebTag,
                                bookName, true, mNovelNode
                            )
                        );
                    } else {
                        var downloadFileBean = DownloadFileBean()
                        downloadFileBean?.localPath = localPath;
                        downloadFileBean?.downloadName = bookName
                        LocalNovelReaderManager.jumpLocalNovelReader(context, downloadFileBean, false, true);
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        });
        // 将悬浮窗控件添加到WindowManager

        windowManager?.addView(displayView, mlayoutParams)

    }


    /**
     * Showing animates the cancel view in, while hiding animates it out and then marks it GONE and
     * clears mCancelVisible.
     */
    private fun moveCancelViewShow(isshow: Boolean): Unit {
        if (isshow) {
            showViewOnLeft45WithAnim(cancelView);
        } else {
            hideViewOnLeft45WithAnim(cancelView, object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    cancelView!!.visibility = View.GONE
                    mCancelVisible = false
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })

        }
    }



    /**
     * Any exception during removal or rebuild is only printed, which leaves the button in whatever
     * state it reached.
     */
    private fun restFloatWindow(context: Context) {
        try {
            // Each view is removed only while it is attached, because WindowManager.removeView
            // throws for a view that it does not hold.
            if (displayView?.parent != null) {
                windowManager?.removeView(displayView)
            }
            if (cancelView?.parent != null) {
                windowManager?.removeView(cancelView)
            }
            // The cancel view is added before the button, so the button's window is added later
            // and sits above it.
            initFloatingCancel(context)
            initFloatingWindow(context,true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * x is the last snapped edge position and y is the last raw release y, not the current window
     * params.
     */
    fun getCoordinate(): Coordinate {
        return Coordinate(mLastX.toFloat(), mLastY.toFloat())
    }

    val coordinate: Coordinate
        @JvmName("coordinate") get() = getCoordinate()

    val isVisble: Boolean
        @JvmName("isVisbleState") get() = isVisble()

    /**
     * The visibility of the button view is reported only after the singleton has been created.
     */
    fun isVisble(): Boolean {
        if (null != sInstance) {
            return displayView!!.visibility == View.VISIBLE
        }
        return false
    }

    /**
     * Each call rebuilds both windows, stores the book data for the click handler, sets the button
     * label and reveals the button after 600 ms.
     */
    @SuppressLint("SetTextI18n")
    fun showFloatingWindow(context: Context, localPath: String, bookName: String?, isWebNovel: Boolean, tag: String, novelNode: NovelBookMarkBean?) {
        windowManager = (context as Activity).windowManager

        // The rebuild runs before the fields are assigned, which is fine because the click handler
        // reads them only when tapped.
        restFloatWindow(context)
        this.localPath = localPath;
        this.mIsWebNovel = isWebNovel;
        this.mCurKingWebTag = tag;
        if (bookName != null) {
            this.bookName = bookName;
        }
        this.mNovelNode = novelNode;

        //书名至少两个字时显示首字，否则显示“阅”

        if (bookName != null && bookName.length >= 2) {
            // For example, a title of length 2 or more shows only its first character, while a
            // one-character title, an empty title or a null title shows the fixed label.
            btnText!!.text = bookName.subSequence(0, 1)
        } else {
            btnText!!.text = "阅"
        }




        //延时显示悬浮按钮
        displayView!!.postDelayed(object : Runnable {
            // The delayed runnable holds on to whichever view displayView is at the moment it
            // runs, which may be a newer view if showFloatingWindow was called again within 600
            // ms.
            override fun run() {

                displayView!!.visibility = View.VISIBLE;
            }
        }, 600)


    }



    /**
     * 是否显示悬浮窗
     *
     * @param ishow True 显示 False 隐藏
     */
    fun showFloatWindow(ishow: Boolean, distinguish: Boolean) {
        // Nothing happens before the first showFloatingWindow call has created the button.
        if (displayView == null) {
            return
        }
        // When distinguish is true, a local-novel button is left as it is, so only web-novel
        // buttons are hidden or shown.
        if (distinguish && !mIsWebNovel) {
            return
        }
        if (ishow) displayView?.visibility = View.VISIBLE
        else displayView?.visibility = View.GONE

    }

    //进入小说如悬浮按钮
    private var novelFloatBtnState = false


    /**
     * 展示播放控制条时隐藏 阅读进度条
     * False 隐藏阅读进度条
     */
    fun temShowFloatWindow(ishow: Boolean, distinguish: Boolean, context: Context) {
        // When ishow is false, the button is hidden and the hide is remembered; when ishow is
        // true, the button is shown again only if an earlier call hid it.
        if (displayView != null) {
            //隐藏阅读进度条
            if (!ishow && isVisble()) { //如果播放控制条进行到显示状态并且书本悬浮按钮是可见的那么就隐藏，并且记住话费按钮显示状态
                showFloatWindow(false, distinguish)
                // This flag is cleared only by the restore branch below, so one hide is matched by
                // one restore.
                novelFloatBtnState = true
            }
            // The player's floating window is refreshed between the hide step and the restore step
            // on every call.
            PlayerManager.refreshFloatWindow()
            if (ishow && novelFloatBtnState && !isVisble()) { //如果播放控制条时隐藏状态，并且记住了在展示文本的时候展示状态是可见的那么在展示文本的时候
                // 重新展示出小说的悬浮按钮
                showFloatWindow(ishow, distinguish)
                // Clearing the flag keeps a later call with ishow true from reshowing a button
                // that was hidden for another reason.
                novelFloatBtnState = false
            }

        }
    }
}
