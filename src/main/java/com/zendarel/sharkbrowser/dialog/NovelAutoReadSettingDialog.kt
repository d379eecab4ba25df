/*
 * Bottom sheet that sets the auto-read speed of the novel reader. Slider moves arrive through
 * onTouchResponse, which updates the label, informs the listener and saves the speed. Any
 * dismissal ends in listener.onStop.
 */
package com.zendarel.sharkbrowser.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import com.zendarel.sharkbrowser.R
import com.calsavik.ext.screenHeight
import com.calsavik.ext.screenWidth
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.module.novelreader.NovelHelp
import com.zendarel.sharkbrowser.widget.customview.ResponseOnTouch
import kotlinx.android.synthetic.main.dialog_reade_auto_setting.*

class NovelAutoReadSettingDialog(context: Activity,private val listener: AutoReadSettingListener) : Dialog(context, R.style.commonDialog),ResponseOnTouch{

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_reade_auto_setting)
        window?.setWindowAnimations(R.style.dialogAnim2)
        window?.setGravity(Gravity.BOTTOM)
        setCanceledOnTouchOutside(true)
        val lp=window?.attributes
        lp?.width = context.screenWidth()
        window?.attributes = lp
        velocitySetting.setProgress(NovelHelp.getAutoModeSpeed())
        // The label shows the stored speed plus one, so a stored 0 reads as 1.
        curVelocity.text = "当前速度 ${NovelHelp.getAutoModeSpeed() + 1}"
        velocitySetting.setResponseOnTouch(this)
        if (BrowserHelper.isLandscape()){
            // In landscape, the panel width is set to the screen height.
            settingBox?.layoutParams?.width = context.screenHeight()
        }
        stopAutomode?.setOnClickListener {
            // This calls onStart and then dismiss. The dismiss listener then calls onStop, so both
            // fire in that order.
            listener.onStart()
            dismiss()
        }
        setOnDismissListener {
            listener.onStop()
        }
    }

    override fun onTouchResponse(volume: Int) {
        // volume + 2 - 1 equals volume + 1, matching the label in onCreate; for example, volume 4
        // shows 5.
        curVelocity.text = "当前速度 ${volume + 2 - 1}"
        listener.onVolume(volume)
        SettingsManager.put("key_novel_auto_read_speed", volume)


    }
}
