package com.zendarel.sharkbrowser.activity

import android.os.Bundle
import android.util.TypedValue
import android.widget.SeekBar
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.manager.SettingsManager

/**
 * Sets the text size of web pages, 50 % to 200 % in steps of 10 %, with a sample line that
 * follows the choice.
 */
class FontSizeSetActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_font_size_set)
        findViewById<TextView>(R.id.fontSizeBack).setOnClickListener { finish() }
        val sample = findViewById<TextView>(R.id.fontSizeSample)
        val bar = findViewById<SeekBar>(R.id.fontSizeBar)
        bar.max = 15
        val listener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val zoom = 50 + progress * 10
                SettingsManager.setWebTextZoom(zoom)
                sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f * zoom / 100)
                sample.text = getString(R.string.fontSizeSample, zoom)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        }
        bar.setOnSeekBarChangeListener(listener)
        bar.progress = (SettingsManager.getWebTextZoom() - 50) / 10
        listener.onProgressChanged(bar, bar.progress, false)
    }
}
