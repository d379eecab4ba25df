/*
 * Shows a bottom sheet that, if Wi-Fi is available, displays the device's local address and web
 * service port and sets ServiceManager.fileTransmissionServiceEnable; otherwise it reveals a
 * no-Wi-Fi panel. Setup happens in onCreate, a worker thread does the network work, and the close
 * button clears the flag again before dismissing.
 */
package com.zendarel.sharkbrowser.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.getLocalIpAddress
import com.calsavik.ext.screenHeight
import com.calsavik.ext.screenWidth
import com.calsavik.ext.logTagged
import org.jsoup.Jsoup
import unnamed.ServiceManager
import kotlin.math.min

class FileTransportDialog(context: Activity, private val wifiAvailable: Boolean) : Dialog(context, R.style.commonDialog) {


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.dialog_open_file_transport)
		window?.setWindowAnimations(R.style.dialogAnim)
		window?.setGravity(Gravity.BOTTOM)
		setCanceledOnTouchOutside(true)
		val lp = window?.attributes
		// The width is the shorter screen side, so the sheet does not stretch in landscape; for
		// example, a 2340x1080 screen gives 1080.
		lp?.width = min(context.screenWidth(), context.screenHeight())
		window?.attributes = lp

		findViewById<TextView>(R.id.closeFileTransPortDialog)?.setOnClickListener {
			ServiceManager.fileTransmissionServiceEnable = false
			dismiss()
		}

		if (wifiAvailable) {
			//start server
			Thread(Runnable {
				try {
					val textView = findViewById<TextView>(R.id.connectIp)
					val address = "\nhttp://${context.getLocalIpAddress()}:${ServiceManager.localWebServicePort}"
					// The view is changed through post because this code runs on the worker
					// thread. The text is appended after the layout's existing text on a new line.
					textView.post { textView.append(address) }
					ServiceManager.fileTransmissionServiceEnable = true
					Jsoup.connect("http://127.0.0.1:${ServiceManager.localWebServicePort}/css/index.css").get()
				} catch (e: Exception) {
					// Any failure, including a failed loopback request, is only logged, and the
					// flag set above stays true.
					logTagged("LocalWebService", e.message.toString())
				}
			}).start()
		} else {
			findViewById<LinearLayout>(R.id.noWiFi).visibility = View.VISIBLE
		}

	}

}
