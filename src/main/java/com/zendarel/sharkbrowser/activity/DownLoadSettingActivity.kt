package com.zendarel.sharkbrowser.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.download.OkDownloadTask

/**
 * Download settings: mobile-data downloads, concurrent video downloads (CheckDownloadNumActivity),
 * download threads (stored ×10 under key_download_thread_count, 0 = the task's default) and the
 * download folder.
 */
class DownLoadSettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_setting)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<SwitchCompat>(R.id.mobileDownloadSwitch).run {
            isChecked = SettingsManager.isMobileDownloadAllowed()
            setOnCheckedChangeListener { _, checked -> SettingsManager.put("key_mobile_download", checked) }
        }
        findViewById<TextView>(R.id.downloadNumText).setOnClickListener {
            startActivity(Intent(this, CheckDownloadNumActivity::class.java))
        }
        findViewById<TextView>(R.id.threadCountText).setOnClickListener {
            val next = SettingsManager.getInt("key_download_thread_count") / 10 % 4 + 1
            SettingsManager.put("key_download_thread_count", next * 10)
            showValues()
        }
        findViewById<TextView>(R.id.downloadPathText).text =
            getString(R.string.download_path, FileManager.getDownloadFileDir() ?: "")
    }

    override fun onResume() {
        super.onResume()
        showValues()
    }

    private fun showValues() {
        findViewById<TextView>(R.id.downloadNumText).text = getString(R.string.download_num, SettingsManager.downloadNum)
        val threads = (SettingsManager.getInt("key_download_thread_count") / 10).takeIf { it > 0 }
            ?: OkDownloadTask.DEFAULT_THREAD_COUNT
        findViewById<TextView>(R.id.threadCountText).text = getString(R.string.download_thread_count, threads)
    }
}
