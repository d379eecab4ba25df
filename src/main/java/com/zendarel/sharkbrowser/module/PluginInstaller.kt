/*
 * Runs a plugin install as a coroutine on the main thread. For the reader plugin it first shows a
 * confirm dialog and waits for the user. It then shows a centered popup with a progress bar,
 * starts the install through QigsawInstaller and waits on a background dispatcher until the
 * install callback fires or 10 seconds pass. The popup switches to a success or failure panel, and
 * after 1.5 seconds the caller's callback gets the result and the popup is torn down. The popup
 * view, window, animator and job are shared instance state, so the progress and panel methods act
 * only after initPopupWindow has run.
 */
package com.zendarel.sharkbrowser.module

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.ext.AnimatorListenerAbsTract
import com.zendarel.sharkbrowser.event.AdblockInstalledEvent
import com.calsavik.base.util.RxBus
import com.zendarel.sharkbrowser.manager.AdBlockManager
import com.zendarel.sharkbrowser.manager.JieBaSegmenterManager
import com.zendarel.sharkbrowser.pluginmanagement.PluginData
import com.zendarel.sharkbrowser.pluginmanagement.PluginEnum
import com.zendarel.sharkbrowser.pluginmanagement.PluginHelp
import com.zendarel.sharkbrowser.widget.CommonDialog
import kotlinx.coroutines.ensureActive
import com.calsavik.ext.logTagged
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.QigsawInstaller

/**
 * Acts as its own CoroutineScope, so a bare launch inside the class runs in the lazily created
 * MainScope.
 */
class PluginInstaller:CoroutineScope {
    private var popupWindow: PopupWindow? = null
    private var popupView: View? = null
    // Set on the main thread and polled by the wait loop on another.
    @Volatile private var installComplete = false
    private var progressAnimator: ValueAnimator? = null
    /**
     * Holds the coroutine of the latest pilotInstall call, so the dialog's cancel button and the
     * exception handler can cancel it.
     */
    private var job: Job? = null

    /**
     * Delegates to MainScope, whose context is a SupervisorJob plus Dispatchers.Main, so launched
     * bodies start on the UI thread.
     */
    override val coroutineContext: CoroutineContext
        get()  = scope.coroutineContext

    private val scope by lazy {
        MainScope()
    }

    /**
     * Ids of the three panels inside the popup layout; saveState hides all of them and then
     * reveals one.
     */
    private val saveStateSave by lazy {
        R.id.save_isSvae
    }
    private val saveStateSuccess by lazy {
        R.id.save_success
    }
    private val saveStateFail by lazy {
        R.id.save_fail
    }
    /**
     * Panel that updateSaveProgress reveals once its animation ends; it starts as the in-progress
     * panel.
     */
    private var curSaveState = saveStateSave


    /**
     * 安装完成前开始进度动画
     */
    private fun startProgerssWithAnim(){
        // The bar is null when no popup has been inflated, and the update listener then does
        // nothing.
        val bar = popupView?.findViewById<ProgressBar>(R.id.saveProgress)
        // Fills the bar linearly from 0 to 100 over one second. The install wait can last up to
        // ten seconds, so the bar may sit full before a result arrives.
        progressAnimator = ValueAnimator.ofFloat(0f, 100f)
        progressAnimator?.let {
            it.duration = 1000
            it.interpolator = LinearInterpolator()
            it.addUpdateListener(StartProgressListener(bar))
            it.addListener(object: AnimatorListenerAbsTract(){
                override fun onAnimationEnd(animation: Animator) {
                }
            })
            it.start()
        }
    }

    /**
     * 安装完成后执行进度动画
     */
    private fun updateSaveProgress(){
        val bar = popupView?.findViewById<ProgressBar>(R.id.saveProgress)
        // Runs the last stretch from 80 to 100 in 300 ms, then shows curSaveState from the end
        // listener.
        progressAnimator = ValueAnimator.ofFloat(80f, 100f)
        progressAnimator?.let {
            it.duration = 300
            it.interpolator = LinearInterpolator()
            it.addUpdateListener(FinishProgressListener(bar))
            it.addListener(object: AnimatorListenerAbsTract(){
                override fun onAnimationEnd(animation: Animator) {
                    //完成动画动画结束
                    saveState(curSaveState)
                }
            })
            it.start()
        }
    }
    /**
     * 关闭保存进度Stateview
     */
    private fun dismissSavePopupWindow(){
        if (popupWindow?.isShowing == true){
            popupWindow?.dismiss()
        }
        // Listeners are removed before the reference is dropped, so no late update or end callback
        // touches the bar or calls saveState after teardown.
        progressAnimator?.let {
            it.removeAllUpdateListeners()
            it.removeAllListeners()
            progressAnimator = null
        }
        // Clearing both fields turns later findViewById lookups through popupView into no-ops.
        popupView = null
        popupWindow = null
    }

    /**
     * 弹出安装引导，等待用户确认安装
     */
    private suspend fun showInstallPluginGuide(context:Context) {
        // Flipped by the dialog's button callbacks on the main thread and polled by the loop
        // below.
        var result = false
        // The cast throws if the context is not an Activity; inside pilotInstall that exception
        // reaches PluginInstallExceptionHandler.
        val confirmDialog = CommonDialog(
            context as Activity,
            true,
            "阅读本地文档需要安装本地阅读插件，请点击安装，开始阅读吧！"
        )
        confirmDialog.show()
        confirmDialog.setTitleText("阅读本地文档")
        confirmDialog.setConfirmBtnText("安装")
        confirmDialog.setBtnClickCallback(object : CommonDialog.BtnClickCallback{
            override fun onCancelBtnClick(dialog: Dialog) {
                result = false
                // Cancelling the job makes ensureActive in the wait loop throw
                // CancellationException, which ends pilotInstall before any popup appears and
                // without calling the callback.
                job?.cancel()
                dialog.dismiss()
            }

            override fun onConfirmBtnClick(dialog: Dialog) {
                result = true
                dialog.dismiss()
            }
        })
        // 等待用户点击安装
        withContext(Dispatchers.Default) {
            // Spins on Dispatchers.Default until confirm sets result or cancellation makes
            // ensureActive throw.
            do {
                ensureActive()
            } while (!result)
        }
    }

    /**
     * 安装插件，返回是否安装成功
     */
    private suspend fun installPlugin(context: Context, plugin:PluginEnum): Boolean {
        var isSuccess = false
        installComplete = false
        // The completion callback stores the outcome, records it through PluginHelp under the
        // plugin's name and model, and releases the wait loop.
        QigsawInstaller().startInstallPlugin(context, plugin.model){ suc ->
            isSuccess = suc
            PluginHelp.updateInstallPlugin(suc, PluginData(plugin.modelName, "", plugin.model))
            installComplete = true
        }

        //10s timeout
        val startT = System.currentTimeMillis()
        withContext(Dispatchers.Default) {
            while (true) {
                // Past 10,000 ms the loop ends and reports failure regardless of the installer.
                if (System.currentTimeMillis() - startT > 10 * 1000) {
                    installComplete = true
                    isSuccess = false
                    break
                }
                if (installComplete){
                    break
                }
            }
        }
        return isSuccess
    }

    private fun initPopupWindow(context:Context){
        // Reuses a generic save-progress layout and overwrites its three labels with install
        // texts.
        popupView = View.inflate(context, R.layout.view_picture_save, null)
        popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        popupWindow?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.animationStyle = R.style.searchEditAnim
            // Neither focusable nor outside-touchable, so the popup does not take input focus.
            it.isOutsideTouchable = false
            it.isFocusable = false
        }
        popupView?.findViewById<TextView>(R.id.saveText)?.let {
            it.text = "插件安装中"
        }
        popupView?.findViewById<TextView>(R.id.saveFailText)?.let {
            it.text = "安装失败"
        }
        popupView?.findViewById<TextView>(R.id.saveSuceessText)?.let {
            it.text = "安装完成"
        }
        val rootView = (context as Activity).window.decorView.rootView
        // Anchored to the Activity's decor root and centered, then the one-second fill animation
        // starts.
        popupWindow?.showAtLocation(rootView as ViewGroup, Gravity.CENTER,0,0)
        startProgerssWithAnim()
    }



    private fun saveState(state:Int) {
        popupView?.findViewById<LinearLayout>(saveStateSave)?.let {
            it.visibility = View.GONE
        }
        popupView?.findViewById<LinearLayout>(saveStateSuccess)?.let {
            it.visibility = View.GONE
        }
        popupView?.findViewById<LinearLayout>(saveStateFail)?.let {
            it.visibility = View.GONE
        }
        // The state must be one of the three panel ids for exactly one panel to end up visible.
        popupView?.findViewById<LinearLayout>(state)?.let {
            it.visibility = View.VISIBLE
        }
    }

    /**
     * 安装插件：阅读器插件先弹出安装引导，
     * 广告屏蔽和结巴分词插件安装成功后进行初始化
     */
    fun pilotInstall(context:Context,plugin:PluginEnum, callBack: ((Boolean)->Unit)? = null) {
        // The handler is added to the scope's context; GlobalScope.coroutineContext is empty, so
        // the body still runs on Dispatchers.Main.
        job = launch(PluginInstallExceptionHandler(
            this
        ) + GlobalScope.coroutineContext) {
            if (plugin == PluginEnum.READER){
                showInstallPluginGuide(context)
            }

            initPopupWindow(context)
            saveState(saveStateSave)
            val success = installPlugin(context, plugin)

            // Stops the fill animation where it is, so the result panel replaces the in-progress
            // panel without the bar still moving.
            progressAnimator?.let {
                if (it.isRunning){
                    it.cancel()
                }
            }

            if (success){
                saveState(saveStateSuccess)
                // A successful ad-block install initializes AdBlockManager and posts
                // AdblockInstalledEvent on RxBus for subscribers.
                if (plugin == PluginEnum.ADBLOCKER){
                    AdBlockManager.init(SharkApp.instance)
                    RxBus.post(AdblockInstalledEvent())
                }

                if (plugin == PluginEnum.JIEBA){
                    JieBaSegmenterManager.init(SharkApp.instance)
                }
            }else{
                saveState(saveStateFail)
            }
            // Keeps the result panel on screen for 1.5 seconds. The callback runs before the popup
            // is dismissed and is skipped on cancellation or exception.
            delay(1500)
            callBack?.invoke(success)
            dismissSavePopupWindow()
        }
    }

    /**
     * Receives exceptions thrown in the pilotInstall coroutine. It cancels the job, logs the
     * message, shows the fail panel and dismisses the popup at once, so the failure panel is not
     * left on screen.
     */
    class PluginInstallExceptionHandler(private val installer: PluginInstaller)
        :AbstractCoroutineContextElement(CoroutineExceptionHandler),CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, error: Throwable) {
            installer.job?.cancel()

            logTagged("pilotInstall error",error.message.toString())
            installer.saveState(installer.saveStateFail)
            installer.dismissSavePopupWindow()
        }
    }


    /**
     * Truncates the animated float to an Int, so 42.7 becomes progress 42.
     */
    private class StartProgressListener(private val bar:ProgressBar?):ValueAnimator.AnimatorUpdateListener{
        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
            bar?.let {
                val progress = valueAnimator.animatedValue as Float
                it.progress = progress.toInt()
            }
        }
    }

    /**
     * Same truncation for the 80 to 100 range; 99.9 shows as 99 until the final frame reaches 100.
     */
    private class FinishProgressListener(private val bar:ProgressBar?):ValueAnimator.AnimatorUpdateListener{
        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
            bar?.let {
                val progress = valueAnimator.animatedValue as Float
                it.progress = progress.toInt()
            }
        }
    }

}
