/*
 * Shows a bottom sheet with a row of eye-protection colour swatches, one for each ProtectEyeEmum
 * value. Each swatch is a circle in the option's background colour with its name and a ring that
 * marks the selected option. Tapping a swatch moves the ring, reports the option through onClick
 * and saves its ordinal under key_cur_protect_eye. The ring starts on the saved ordinal, which
 * defaults to 0.
 */
package com.zendarel.sharkbrowser.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.emus.ProtectEyeEmum
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.generateDrawable
import com.calsavik.ext.screenWidth
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.CircleImageView

class ProtectEyeDialog(context: Context, private val onClick: (ProtectEyeEmum) -> Unit) : Dialog(context,
        R.style.commonDialog
) {

	/**
	 * This holds the ordinal of the swatch that currently shows the ring. The click handler uses
	 * it to find the ring to hide.
	 */
	private var curIndex = SettingsManager.getInt("key_cur_protect_eye", 0)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.dialog_protect_eye)
		window?.setWindowAnimations(R.style.dialogAnim)
		window?.setGravity(Gravity.BOTTOM)
		val lp = window?.attributes
		lp?.width = context.screenWidth()
		window?.attributes = lp
		setCancelable(true)

		findViewById<TextView>(R.id.protectEyeCancel).setOnClickListener {
			dismiss()
		}
		createView()
	}

	private fun createView() {
		var index = SettingsManager.getInt("key_cur_protect_eye", 0)
		// Swatches are added in declaration order, so each child's index in colorSelectBox equals
		// its ordinal. The click handler depends on this when it calls getChildAt(curIndex).
		ProtectEyeEmum.values().forEach {
			val frameLayout = FrameLayout(context)
			// Zero width with weight 1 splits the row equally; with 5 options, each gets a fifth.
			val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
			lp.weight = 1F
			frameLayout.layoutParams = lp

			val circleImageView = CircleImageView(context)
			val clp = FrameLayout.LayoutParams(MATCH_PARENT, context.dpToPx(45))
			clp.gravity = Gravity.CENTER
			circleImageView.layoutParams = clp
			val backDrawable = generateDrawable(Color.parseColor(it.bgColor))
			circleImageView.setImageDrawable(backDrawable)
			circleImageView.isSetUp = true
			frameLayout.addView(circleImageView)

			val textView = TextView(context)
			val tlp = FrameLayout.LayoutParams(
					WRAP_CONTENT, WRAP_CONTENT
			)
			tlp.gravity = Gravity.CENTER
			textView.layoutParams = tlp
			textView.text = it.cName
			textView.textSize = 13F
			textView.setTextColor(Color.parseColor(it.textColor))
			frameLayout.addView(textView)


			// The ring is added third, after the circle and the label. That is why the click
			// handler fetches it with getChildAt(2).
			val strokeView = View(context)
			val slp = FrameLayout.LayoutParams(
					context.dpToPx(45),
					context.dpToPx(45)
			)
			slp.gravity = Gravity.CENTER
			strokeView.layoutParams = slp
			strokeView.setBackgroundResource(R.drawable.bg_stroke_protect_eye_selected)
			if (it.ordinal == index) {
				strokeView.visibility = View.VISIBLE
			} else {
				strokeView.visibility = View.GONE
			}
			frameLayout.addView(strokeView)

			// The handler hides the old ring before showing its own. Tapping the option that is
			// already selected hides its ring and then shows it again, and still calls onClick.
			frameLayout.setOnClickListener { _ ->
				findViewById<LinearLayout>(R.id.colorSelectBox).getChildAt(curIndex)
						.let { curView ->
							val curStrokeView = (curView as FrameLayout).getChildAt(2)
							curStrokeView.visibility = View.GONE
						}
				curIndex = it.ordinal
				onClick(it)
				strokeView.visibility = View.VISIBLE
				// The saved ordinal is where the next dialog instance places the ring.
				SettingsManager.put("key_cur_protect_eye", it.ordinal)
			}
			findViewById<LinearLayout>(R.id.colorSelectBox).addView(frameLayout)
		}

	}
}
