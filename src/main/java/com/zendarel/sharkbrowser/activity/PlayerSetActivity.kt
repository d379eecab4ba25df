/*
 * Builds a player settings screen of five rows that share one row layout: a key label, a hidden
 * value label and a switch. Each switch starts from a stored setting, or from the current
 * float-window permission, and its listener writes changes back to SettingsManager. Two rows are
 * linked: granting float-window permission also stores and ticks picture-in-picture playback.
 * Turning on picture-in-picture without that permission sends the user through a tip dialog and a
 * permission request first.
 */
package com.zendarel.sharkbrowser.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.kyleduo.switchbutton.SwitchButton
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.player.PlayerManager
import com.calsavik.base.util.permisson.FloatWindowManager
import com.calsavik.ext.logVerbose
import kotlinx.android.synthetic.main.activity_player_set.*

class PlayerSetActivity : BaseActivity() {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logVerbose(
            this@PlayerSetActivity,
            "requestCode::$requestCode"
        )
        super.onActivityResult(requestCode, resultCode, data)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player_set)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        // Each row repeats the same lookup of key, value and switchBtn inside its own container,
        // so the view ids must be unique only within that container.
        val playerShrink = findViewById<View>(R.id.playerShrinkBox)
        //播放器下拉
        playerShrink.findViewById<TextView>(R.id.key).text = "播放器下拉收缩"
        playerShrink.findViewById<TextView>(R.id.value).visibility = View.GONE
        val switchPlayerShrink = playerShrink.findViewById<SwitchButton>(R.id.switchBtn)
        // The checked state is set before the listener is attached, so loading the saved value
        // does not trigger a write back to settings.
        switchPlayerShrink.isChecked = SettingsManager.playerNeedShrink()
        switchPlayerShrink.visibility = View.VISIBLE
        playerShrink.findViewById<SwitchButton>(R.id.switchBtn).setOnCheckedChangeListener(PlayerShrinkListener)


        val playOnWeb = findViewById<View>(R.id.playOnWebBox)
        //网页播放
        playOnWeb.findViewById<TextView>(R.id.key).text = "网页播放"
        playOnWeb.findViewById<TextView>(R.id.value).visibility = View.GONE
        val switchPlayOnWeb = playOnWeb.findViewById<SwitchButton>(R.id.switchBtn)
        // A missing key reads as off here.
        switchPlayOnWeb.isChecked = SettingsManager.getValue("key_isplayonweb", false)
        switchPlayOnWeb.visibility = View.VISIBLE
        playOnWeb.findViewById<SwitchButton>(R.id.switchBtn).setOnCheckedChangeListener(PlayOnWebListener)

        //后台播放
        val playBackGround = findViewById<View>(R.id.playOnBackground)
        playBackGround.findViewById<TextView>(R.id.key).text = "后台播放"
        playBackGround.findViewById<TextView>(R.id.value).visibility = View.GONE
        val switchPlayOnBackground = playBackGround.findViewById<SwitchButton>(R.id.switchBtn)
        // A missing key reads as on, so background playback counts as enabled until the user turns
        // it off.
        switchPlayOnBackground.isChecked = SettingsManager.getBoolean("key_isplayonbackground", true)
        switchPlayOnBackground.visibility = View.VISIBLE
        playBackGround.findViewById<SwitchButton>(R.id.switchBtn).setOnCheckedChangeListener(PlayOnBackgroundListener)

        //视频播放悬浮窗权限
        val floatPermission = findViewById<View>(R.id.floatWindowPermissions)
        floatPermission.findViewById<TextView>(R.id.key).text = "视频播放悬浮窗权限"
        floatPermission.findViewById<TextView>(R.id.value).visibility = View.GONE
        val switchFloatWindow = floatPermission.findViewById<SwitchButton>(R.id.switchBtn)
        // This switch shows the permission the system grants now, not a stored setting.
        switchFloatWindow.isChecked = FloatWindowManager.hasFloatWindowPermission(this)
        switchFloatWindow.visibility = View.VISIBLE
        // A true flag means the next listener call came from the user. A false flag marks a change
        // the code itself is about to make.
        var isCallBack = true
        floatPermission.findViewById<SwitchButton>(R.id.switchBtn).setOnCheckedChangeListener(object:CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                //设置开关 改变都会触发该函数 但是当读取权限返回结果时会再次调用该函数 需要避免死循环 通过变量表示
                if (!isCallBack){
                    // This swallows the single call caused by the code's own isChecked change and
                    // re-arms the flag for the next user toggle.
                    isCallBack = true
                    return
                }
                // The callback receives whether permission ended up granted. The switch is then
                // forced to match that result, whichever way the user moved it.
                FloatWindowManager.requestFloatWindow(this@PlayerSetActivity){success->
                    if (findViewById<View>(R.id.floatWindowPermissions).findViewById<SwitchButton>(R.id.switchBtn).isChecked != success){
                        // The flag is cleared only when the state will really change, since only
                        // then does the listener fire again. Example: the user switches on,
                        // permission is denied, so true != false clears the flag; setting false
                        // re-enters the listener, which returns and resets the flag.
                        isCallBack = false
                    }
                    findViewById<View>(R.id.floatWindowPermissions).findViewById<SwitchButton>(R.id.switchBtn).isChecked = success
                    // Only a grant turns on picture-in-picture. A refusal leaves that setting as
                    // it is.
                    if (success){
                        SettingsManager.put("key_open_player_on_system_window",success)
                        findViewById<View>(R.id.playOnSystemWindow).findViewById<SwitchButton>(R.id.switchBtn).isChecked = success
                    }
                }
            }
        })

        //画中画播放
        val playOnSystemWindow = findViewById<View>(R.id.playOnSystemWindow)
        playOnSystemWindow.findViewById<TextView>(R.id.key).text = "画中画播放"
        playOnSystemWindow.findViewById<TextView>(R.id.value).visibility = View.GONE
        val switchPlayOnSystemWindow = playOnSystemWindow.findViewById<SwitchButton>(R.id.switchBtn)
        // A missing key reads as on, even when permission has not been granted yet.
        switchPlayOnSystemWindow.isChecked = SettingsManager.getBoolean("key_open_player_on_system_window",true)
        switchPlayOnSystemWindow.visibility = View.VISIBLE
        playOnSystemWindow.findViewById<SwitchButton>(R.id.switchBtn).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Turning on without permission is deferred to the tip dialog. Turning off, or
                // turning on with permission already granted, is stored directly.
                if (isChecked && !FloatWindowManager.hasFloatWindowPermission(this@PlayerSetActivity)){
                    PlayerManager.showFloatPermissionTip(this@PlayerSetActivity){confirm->
                        if (confirm){
                            // The stored value and the switch both follow the grant result, so a
                            // refusal unchecks the switch again.
                            FloatWindowManager.requestFloatWindow(this@PlayerSetActivity){
                                SettingsManager.put("key_open_player_on_system_window",it)
                                findViewById<View>(R.id.playOnSystemWindow).findViewById<SwitchButton>(R.id.switchBtn).isChecked = it
                            }
                        }else{
                            // Unchecking here fires this listener again with false, which takes
                            // the else branch and stores false once more.
                            SettingsManager.put("key_open_player_on_system_window",false)
                            findViewById<View>(R.id.playOnSystemWindow).findViewById<SwitchButton>(R.id.switchBtn).isChecked = false
                        }
                    }
                }else{
                    SettingsManager.put("key_open_player_on_system_window",isChecked)
                }
            }
        } )
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow closes the screen, and the item is still passed to the base
            // class.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }


}
