/*
 * A singleton that shows a centred, non-focusable popup over an Activity's window, with a progress
 * bar and three panels for in progress, success and failure. Unpacking uses a timed two-stage
 * animation: startPopupWindow runs 0 to 80 over duration, and dismissPopupWindow either flags the
 * result for the first stage's end listener or starts the 80 to 100 stage itself. Compression uses
 * startCompress, real progress through updateSaveProgress, and then dismissCompress. Every flow
 * shows a result panel and closes the popup one second later. All state lives in the object's
 * fields, which hold one popup at a time.
 */
package com.zendarel.sharkbrowser.module.filemanger

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.AnimatorListenerAbsTract
import com.zendarel.sharkbrowser.widget.CommonConfirmDialog

object FileUnpackProgress {
    /**
     * These are view ids of the three panels in the layout, and showSaveState reveals the panel
     * whose id it is passed.
     */
    const val SAVE_STATE_SAVE = R.id.save_isSvae
    const val SAVE_STATE_SUCCESS = R.id.save_success
    const val SAVE_STATE_FAIL = R.id.save_fail
    private var popupWindow: PopupWindow? = null
    private var popupView: View? = null
    /**
     * Set when the result arrives while the first stage is still running, so that stage's end
     * listener goes on to the final stage.
     */
    private var installComplete = false
    private var curSaveState = SAVE_STATE_SAVE
    private var progressAnimator: ValueAnimator? = null
    private var duration = 1000L
    private var secondDuration = 300L
    private fun dismissSavePopupWindow() {
        if (popupWindow != null && popupWindow!!.isShowing) {
            popupWindow?.dismiss()
        }
        // Listeners are removed and the field is nulled so no late callback fires, and so that
        // later showSaveState calls apply at once instead of deferring.
        progressAnimator?.removeAllUpdateListeners()
        progressAnimator?.removeAllListeners()
        progressAnimator = null
        popupView = null
    }

    /** While the progress animation runs, only remembers the state to show once it ends. */
    private fun showSaveState(saveState:Int) {
        if (progressAnimator != null && progressAnimator!!.isRunning) {
            curSaveState = saveState
            return
        }
        // All three panels are hidden before one is shown, so exactly one is visible whenever the
        // id matches a panel.
        popupView?.findViewById<LinearLayout>(SAVE_STATE_SAVE)?.visibility = View.GONE
        popupView?.findViewById<LinearLayout>(SAVE_STATE_SUCCESS)?.visibility = View.GONE
        popupView?.findViewById<LinearLayout>(SAVE_STATE_FAIL)?.visibility = View.GONE
        popupView?.findViewById<LinearLayout>(saveState)?.visibility = View.VISIBLE
    }

     fun dismissPopupWindow(saveState:Int) {
        // For example, with duration 1000 and a result at 400 ms, the flag is set and the bar
        // reaches 80 at 1000 ms, then 100 after secondDuration. If the result comes after the
        // first stage has ended, the final stage starts at once.
        if (progressAnimator != null && progressAnimator!!.isRunning) {
            installComplete = true
            showSaveState(saveState)
        } else {
            curSaveState = saveState
            finishProgressAnim()
        }
    }

     fun startPopupWindow(context: Context?, duration: Long, secondDuration: Long) {
        // Because of the Activity cast below, only an Activity context can reach the popup.
        if (context is Activity && context.isDestroyed) {
            return
        }
        if (context == null) return
        this.duration = duration
        this.secondDuration = secondDuration
        // This clears the flag from any earlier run, so a new first stage does not skip straight
        // to the final stage.
        installComplete = false
        popupView = View.inflate(context, R.layout.view_picture_save, null)
        popupWindow = PopupWindow(popupView, WRAP_CONTENT, WRAP_CONTENT)
        popupWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow?.setAnimationStyle(R.style.searchEditAnim)
        popupWindow?.isOutsideTouchable = false
        popupWindow?.isFocusable = false
        popupView?.findViewById<TextView>(R.id.saveText)?.text = "文件正在解压中..."
        popupView?.findViewById<TextView>(R.id.saveFailText)?.text = "解压失败"
        popupView?.findViewById<TextView>(R.id.saveSuceessText)?.text = "解压完成"
        val rootView = (context as Activity).window.decorView.rootView as ViewGroup
        popupWindow?.showAtLocation(rootView, Gravity.CENTER, 0, 0)
        startProgressWithAnim()
        showSaveState(SAVE_STATE_SAVE)
    }

    private fun startProgressWithAnim() {

        val bar = popupView?.findViewById<ProgressBar>(R.id.saveProgress)
        // The first stage stops at 80, and finishProgressAnim covers the rest.
        progressAnimator = ValueAnimator.ofFloat(0f, 80f)
        progressAnimator?.duration = duration
        progressAnimator?.interpolator = LinearInterpolator()
        progressAnimator?.addUpdateListener {
            // The float is truncated, so 79.6 shows as 79.
            bar?.progress = (it.animatedValue as Float).toInt()
        }
        progressAnimator?.addListener(object : AnimatorListenerAbsTract() {
            override fun onAnimationEnd(animation: Animator?) {
                // Without a reported result the bar holds at 80 until dismissPopupWindow starts
                // the final stage.
                if (installComplete) {
                    finishProgressAnim()
                }
            }
        })
        progressAnimator?.start()
    }

    private fun finishProgressAnim() {
        val bar = popupView?.findViewById<ProgressBar>(R.id.saveProgress)
        // This replaces the first animator, so showSaveState calls during this stage are stored in
        // curSaveState rather than applied.
        progressAnimator = ValueAnimator.ofFloat(80f, 100f)
        progressAnimator?.duration = secondDuration
        progressAnimator?.interpolator = LinearInterpolator()
        progressAnimator?.addUpdateListener {
            bar?.progress = (it.animatedValue as Float).toInt()
        }
        progressAnimator?.addListener(object : AnimatorListenerAbsTract() {
            override fun onAnimationEnd(animation: Animator?) {
                showSaveState(curSaveState)
                // The popup closes one second after the result panel appears.
                Handler().postDelayed({
                    dismissSavePopupWindow()
                }, 1000)
            }
        })
        progressAnimator?.start()

    }

    fun continueUnpackPrompt(context: Context?,callback:()->Unit){
        // With a null context, no dialog is shown and the callback never runs.
        context?:return
       CommonConfirmDialog.create(context).setTitle("提示").setMessage("此压缩文件已解压，是否再次解压").setCancelBtnText("取消")
               .setConfirmBtnText("继续解压").setCancelAble(true).show {
                   callback.invoke()
               }
    }

    fun startCompress(context: Context?){
        context?:return
        // Unlike unpacking, no animator is started here, so the bar moves only through
        // updateSaveProgress.
        popupView = View.inflate(context, R.layout.view_picture_save, null)
        popupWindow = PopupWindow(popupView, WRAP_CONTENT, WRAP_CONTENT)
        popupWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow?.setAnimationStyle(R.style.searchEditAnim)
        popupWindow?.isOutsideTouchable = false
        popupWindow?.isFocusable = false
        popupView?.findViewById<TextView>(R.id.saveText)?.text = "文件压缩中..."
        popupView?.findViewById<TextView>(R.id.saveFailText)?.text = "文件压缩失败"
        popupView?.findViewById<TextView>(R.id.saveSuceessText)?.text = "文件压缩成功"
        // The context must be an Activity for this cast.
        val rootView = (context as Activity).window.decorView.rootView as ViewGroup
        popupWindow?.showAtLocation(rootView, Gravity.CENTER, 0, 0)
        showSaveState(SAVE_STATE_SAVE)
    }
    /**
     * The progress is a fraction scaled by 100 and truncated, so 0.456 becomes 45.
     */
    fun updateSaveProgress(progress:Float){
        val bar = popupView?.findViewById<ProgressBar>(R.id.saveProgress)
        // The animated setProgress overload exists only from API 24.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            bar?.setProgress((progress*100).toInt(),true)
        }else{
            bar?.setProgress((progress*100).toInt())
        }
    }
    fun dismissCompress(saveState: Int){
        // Applies immediately unless an unpack animator is still running, in which case the state
        // is only stored.
        showSaveState(saveState)
        Handler().postDelayed({
            dismissSavePopupWindow()
        }, 1000)
    }
}
