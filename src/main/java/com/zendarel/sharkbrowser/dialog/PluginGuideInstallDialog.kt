/*
 * Shows a prompt near the top of the screen suggesting a plugin install, with text chosen for each
 * PluginEnum value. Any other value keeps the layout's text. Both buttons dismiss the dialog, and
 * the install button then hands the plugin to PluginInstaller. A handler closes the dialog after
 * five seconds if it is still showing.
 */
package com.zendarel.sharkbrowser.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.module.PluginInstaller
import com.zendarel.sharkbrowser.pluginmanagement.PluginEnum

class PluginGuideInstallDialog(context: Context, private val plugin: PluginEnum) : Dialog(context,
        R.style.noBgAndFromTop
) {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.dialog_plugin_guide_install)

		// These lines change the window's attributes object in place. The sizes are raw pixels:
		// 300 high and 350 down from the top edge.
		window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
		window?.attributes?.height = 300
		window?.attributes?.gravity = Gravity.TOP
		window?.attributes?.y = 350

		when (plugin) {
			PluginEnum.ADBLOCKER -> findViewById<TextView>(R.id.pluginGuideText).text =
					"已发现广告，安装广告屏蔽插件"

			PluginEnum.VOICE_SYNTHESIS -> findViewById<TextView>(R.id.pluginGuideText).text =
					"安装小说朗读插件，轻松听小说"


			PluginEnum.JIEBA             -> findViewById<TextView>(R.id.pluginGuideText).text =
					"安装大爆炸插件，轻松炸词"

			PluginEnum.IJKPLAYER         -> findViewById<TextView>(R.id.pluginGuideText).text =
					"安装解码器插件，开始播放吧"

			else -> {
			}
		}

		findViewById<TextView>(R.id.pluginGuideExit).setOnClickListener {
			userCancel = true
			dismiss()
		}
		findViewById<TextView>(R.id.pluginGuideGoInstall).setOnClickListener {
			userCancel = true
			dismiss()
			// This runs after dismiss, so the prompt is gone before installing starts. The !!
			// throws if SharkApp reports no current activity.
			PluginInstaller().pilotInstall(SharkApp.currentActivity()!!, plugin)
		}

		setOnDismissListener {
			// Runnables posted with postDelayed carry what 0, so this drops the pending
			// auto-dismiss when the dialog closes earlier.
			delayedHandler.removeMessages(0)
		}
		delayedHandler.postDelayed({
			if (isShowing) {
				dismiss()
			}
		}, 5000)
	}

	/**
	 * Handler() binds to the looper of the thread that constructs the dialog, normally the main
	 * thread.
	 */
	private var delayedHandler: Handler = Handler()
	private var userCancel = false
}
