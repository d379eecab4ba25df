/*
 * Dialog that counts down each second while shown, updating the quit button label and calling
 * notifyLockScreen once the count runs out. A java.util.Timer runs the countdown task on a
 * background thread. The task posts messages to a Handler so the label changes on the Handler's
 * thread. The continue and quit buttons forward to the callback. Dismissing the dialog cancels the
 * timer and drops the Handler.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import java.util.Timer
import java.util.TimerTask

class VideoTimingCloseDialog(context: Activity) : Dialog(context, R.style.commonDialog) {

    var timer: Timer? = null

    //倒计时时间
    private var residueTime = 11
    /**
     * The no-argument Handler binds to the Looper of the thread constructing the dialog. Message 0
     * shows the remaining seconds, and message 1 restores the plain label.
     */
    private var mHandler: Handler? = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 0) {
                findViewById<TextView>(R.id.quitPlay).text = "退出播放(${residueTime})"
            }
            if (msg.what == 1) {
                findViewById<TextView>(R.id.quitPlay).text = "退出播放"
            }
            super.handleMessage(msg)
        }
    }

    var timeTask: TimerTask = object : TimerTask() {
        override fun run() {
            residueTime--
            if (residueTime < 0) {
                // Cancelling stops further runs, so the final message and notifyLockScreen happen
                // once.
                timer?.cancel()
                mHandler?.sendEmptyMessage(1)
                callback?.notifyLockScreen()
            } else {
                mHandler?.sendEmptyMessage(0)
            }
        }
    }

    interface BtnClickCallback {
        fun onQuitPlayBtnClick(dialog: Dialog?)
        fun onContinuePlay(timer: Timer?)
        fun notifyLockScreen()
    }

    private var callback: BtnClickCallback? = null

    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_video_close)
        window?.run {
            setWindowAnimations(R.style.dialogAnim)
        }
        setCanceledOnTouchOutside(false)

        findViewById<TextView>(R.id.continuePlay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                callback?.onContinuePlay(timer)
                dismiss()
            }
        })
        // The public timer is created here only if no Timer was assigned from outside before
        // onCreate.
        if(timer == null)timer = Timer()
        findViewById<TextView>(R.id.quitPlay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                callback?.onQuitPlayBtnClick(this@VideoTimingCloseDialog)
                timer?.cancel()
            }
        })

        // The first run comes after 50 ms, then one every 1000 ms, on the timer's own thread.
        timer?.schedule(timeTask, 50, 1000)
        setOnDismissListener(object :DialogInterface.OnDismissListener{
            override fun onDismiss(dialog: DialogInterface?) {
                // Setting mHandler to null makes any tick still running on the timer thread skip
                // its post, since every send goes through the nullable handler.
                if(mHandler!=null){
                    mHandler?.removeMessages(0)
                    mHandler?.removeMessages(1)
                    mHandler = null
                }
                //弹窗关闭时停止计时
                timer?.cancel()
            }
        })
    }


}
