/*
 * Hosts a two-page pager, with downloads in progress and finished files, and feeds app-wide bus
 * events into the two fragments. onCreate runs initView before initEvent because the event wiring
 * touches views that exist only after setContentView. Download and speed events go to the download
 * fragment, and a finished download also refreshes the file manager fragment. Theme events restyle
 * the tab bar and status bar, and the screen rotator can switch the shared video player to full
 * screen. Back, home and pause handling check the player and fragment selection first, and
 * onDestroy disposes all three subscriptions.
 */
package com.zendarel.sharkbrowser.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.adapter.base.CommonFragmentPagerAdapter
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.event.FileDownloadEvent
import com.zendarel.sharkbrowser.event.IndexEvent
import com.zendarel.sharkbrowser.event.NetSpeedEvent
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.clickable
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.popFragment
import com.zendarel.sharkbrowser.ext.tabMargin
import com.zendarel.sharkbrowser.fragment.FileDownloadFragment
import com.zendarel.sharkbrowser.fragment.FileManagerFragment
import com.zendarel.sharkbrowser.fragment.FileManagerSearchFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.module.player.PlayerManager
import com.zendarel.sharkbrowser.widget.ScrollableViewpager
import com.calsavik.base.callback.Callback
import com.calsavik.base.util.RxBus
import com.calsavik.ext.logTagged
import app.orientation.ScreenRotator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_file_manager.*
import net.telsario.videosdk.player.VideoPlayer
import unnamed.StatusBarHelper

class FileManagerActivity : BaseActivity() {

    private val TAG: String = FileManagerActivity::class.java.simpleName

    /**
     * The three subscriptions are created in initEvent and disposed in onDestroy.
     */
    private var progressDisposable: Disposable? = null

    private var nightModeDisposable: Disposable? = null

    private var downloadDisposable: Disposable? = null

    /**
     * Index-aligned with titleList, so page i shows fragmentList[i] under titleList[i]; the order
     * must match PAGE_DOWNLOADING = 0 and PAGE_FILE_MANAGER = 1.
     */
    private val fragmentList = mutableListOf<Fragment>()

    private val titleList = mutableListOf<String>()

    /**
     * The same instances go to the pager adapter and the bus handlers, so events reach the
     * fragments the user sees.
     */
    private val mFileDownloadFragment = FileDownloadFragment.newInstance()

    private val mFileManagerFragment = FileManagerFragment.newInstance()

    /**
     * Time of the last accepted rotation in milliseconds; 0 means none has been accepted yet.
     */
    private var lastTime = 0L
    companion object {
        /**
         * The page constants are pager indices; PAGE_NONE is a request value that initView maps to
         * the downloading page.
         */
        const val PAGE_DOWNLOADING: Int = 0
        const val PAGE_FILE_MANAGER: Int = 1
        const val KEY_PAGE_SELECT = "key_page_select"
        const val PAGE_NONE = -1
        /**
         * Acts only when context is an Activity, and does nothing otherwise. It launches for
         * REQ_PAGE_RESULT so the caller receives the result set in onActivityResult.
         */
        fun start(context: Context, pageSelect: Int = PAGE_DOWNLOADING) {
            val bundle = Bundle()
            bundle.putInt(KEY_PAGE_SELECT, pageSelect)
            if (context is Activity) {
                val intent = Intent(context, FileManagerActivity::class.java)
                intent.putExtras(bundle)
                val isActivity = context is Activity
                if (!isActivity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                if (isActivity) {
                    context.startActivityForResult(intent, BrowserActivity.REQ_PAGE_RESULT)
                } else {
                    context.startActivity(intent)
                }
            }
        }
    }

    /**
     * 若视频播放器显示在本页面则关闭它
     */
    private fun synchronousBrightness(): Boolean {
        // Returns true only when the player was showing over this activity and got hidden, so back
        // handling can treat the key as consumed.
        val top = PlayerManager.currentActivity()
        if (top is FileManagerActivity && PlayerManager.isShowing()) {
            PlayerManager.hide()
            return true
        }
        return false
    }

    private fun transparentingNavigationbar() {
        // onBackpressureBuffer keeps bursts of progress events instead of dropping them, and
        // observeOn moves delivery to the main thread because the handler touches fragments and
        // views.
        downloadDisposable = RxBus.observe(FileDownloadEvent::class.java)
                .onBackpressureBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    it.downloadFileBean?.let { bean ->
                        mFileDownloadFragment.notifyDataChanged(bean)
                        // On success, the finished file is added to the file manager list; if the
                        // user is on the downloading page and it is not editable, edit mode is
                        // left and swiping and tab clicks come back on.
                        if (bean.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal) {
                            mFileManagerFragment.notifySuccessDataChanged()
                            if (viewPager.currentItem == PAGE_DOWNLOADING && !mFileDownloadFragment.canEditable()) {//当前页面是下载中
                                mFileDownloadFragment.setEditMode(false)
                                setStatusBar()
                            }
                        }
                    }
                })
                // Speed updates are passed on only when they name a file, and an event with a null
                // bean is ignored.
                progressDisposable = RxBus.observe(NetSpeedEvent::class.java)
                .onBackpressureBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    val speed = it.speed
                    val downloadFileBean = it.downloadFileBean
                    downloadFileBean?.let { fileBean ->
                        mFileDownloadFragment.notifyNetSpeed(fileBean, speed)                    }
                })

    }

    private fun initEvent() {
        // The edit button only cancels edit mode while the downloading page is current.
        edit.setOnClickListener {
            if (viewPager.currentItem == PAGE_DOWNLOADING) {//当前页面是下载中
                mFileDownloadFragment.cancleEdit()
            }
        }
        toSearch.setOnClickListener {
            // The search fragment is laid over the whole content area, where back handling can pop
            // it.
            addFragment(android.R.id.content, FileManagerSearchFragment())
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            // Runs on every scroll frame whose left page is the file manager page, so showGuide
            // may be called many times.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if (position == PAGE_FILE_MANAGER){
                    mFileManagerFragment.showGuide()
                }
            }

            // initDB refreshes which toolbar buttons are visible for the new page.
            override fun onPageSelected(position: Int) {
                when(position){
                    PAGE_DOWNLOADING -> {
                        viewPager.setCurrentItem(PAGE_DOWNLOADING)
                        initDB()
                    }
                    PAGE_FILE_MANAGER -> {
                        viewPager.setCurrentItem(PAGE_FILE_MANAGER)
                        initDB()
                    }
                }
            }

        })
        // 下载页面顶部 tabLayout 的背景色跟随皮肤切换
        transparentingNavigationbar()
        // Theme events restyle only when theme sync is enabled; otherwise the current look stays
        // as it is.
        nightModeDisposable =
                RxBus.observe(IndexEvent::class.java)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer {
                            if (SettingsManager.isThemeSyncEnabled()) {
                                if (BrowserHelper.isNightMode()) {
                                    fileMgLine.setBackgroundColor(Color.parseColor("#303030"))
                                    tabLayout.setBackgroundResource(R.color.mainBaseTopNight)
                                    BrowserHelper.applyThemeMode(2, this)
                                    //夜间模式设置statusbar模式
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // Night mode leaves out the light status bar flag, so the
                                        // status bar icons stay light on the dark bar.
                                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    }
                                } else {
                                    fileMgLine.setBackgroundColor(Color.parseColor("#e8e8e8"))
                                    tabLayout.setBackgroundResource(R.color.mainBaseTopDay)
                                    BrowserHelper.applyThemeMode(1, this)
                                    //日间模式设置statusbar模式
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // Day mode adds SYSTEM_UI_FLAG_LIGHT_STATUS_BAR so the
                                        // icons are drawn dark on the light bar.
                                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                    }
                                }
                            }
                        })
        // The rotator callback may arrive off the main thread, so the full-screen switch is posted
        // with runOnUiThread.
        ScreenRotator.getInstance(this).start(this, object : Callback {
            override fun onStart() {
                runOnUiThread { videoPort2Land() }
            }

            override fun onFinish() {

            }

        })
    }

    private fun initView() {
        // Must come before any synthetic view access such as toolbar or viewPager.
        setContentView(R.layout.activity_file_manager)

        StatusBarHelper.transparentStatusBar(this)
        StatusBarHelper.setStatusBarDarkFont(this,true)


        toolbar.title = ""
        setSupportActionBar(toolbar)
        SettingsManager.setFileManagerOpened(true)
        // A limit of 2 keeps both pages alive, so bus updates reach fragments that are not on
        // screen.
        viewPager.offscreenPageLimit = 2
        viewPager.pageMargin = dpToPx(this, 5)
        fragmentList.add(mFileDownloadFragment)
        fragmentList.add(mFileManagerFragment)
        val downloading = resources.getString(R.string.downloading)
        titleList.add(downloading)
        val filemanager = resources.getString(R.string.downloadSuccess)
        titleList.add(filemanager)
        // With this behaviour only the visible page is resumed and the other page is held at
        // started.
        val adapter = CommonFragmentPagerAdapter(supportFragmentManager, fragmentList, titleList, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)
        // Posted so the tab margins are applied after the tabs have been laid out.
        tabLayout.post {
            tabLayout.tabMargin()
        }
        viewPager.post {
            // Read after layout so the adapter is attached. A missing extra or intent falls back
            // to PAGE_DOWNLOADING.
            val pageSelect = intent?.getIntExtra(KEY_PAGE_SELECT, PAGE_DOWNLOADING) ?: PAGE_DOWNLOADING
            // For example, start(context, PAGE_NONE) opens page 0 and also calls showDownloadPage;
            // any other value is used directly as the pager index.
            if (pageSelect == PAGE_NONE) {
                viewPager.currentItem = PAGE_DOWNLOADING
                mFileDownloadFragment.showDownloadPage()
            } else {
                viewPager.currentItem = pageSelect
            }
        }
    }

    /**
     *  横屏时 在横屏模式 视频全屏
     */
    private fun videoPort2Land() {

        // Accepts at most one rotation every six seconds. With lastTime = 0, a call at t = 10000
        // is accepted; a call at 14000 returns early (4000 ≤ 6000), and one at 17000 is accepted.
        // Rejected calls leave lastTime as it was.
        val nowTime = System.currentTimeMillis()

        if (lastTime == 0L || nowTime - lastTime > 6000) {
            lastTime = nowTime
        } else {
            return
        }

        // 加on/off状态判断
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT && PlayerManager.isShowing()) {

            val videoPlayer = PlayerManager.playerHolder()?.getIjkPlayer()
            if (videoPlayer != null && videoPlayer.getCurrentWindowState() == VideoPlayer.WINDOW_NORMAL) {
                videoPlayer.toggleFullScreen()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results from bookmarks/history and QR scans are passed up to this activity's caller
        // under the same key, and then it finishes. If the extra is missing, nothing happens and
        // the activity stays open.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                BrowserActivity.REQ_BOOKMARK_HISTORY -> {
                    data?.extras?.getString("url")?.let {
                        val intent = Intent()
                        intent.putExtra("url", it)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }

                BrowserActivity.REQ_QR_SCAN -> {
                    data?.extras?.getString("qr_scan_result")?.let {
                        val intent = Intent()
                        intent.putExtra("qr_scan_result", it)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Default back handling runs only when popFragment returns true; before that, any player
        // showing over this activity is hidden.
        val pop = popFragment(this)
        if (pop) {
            synchronousBrightness()
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        initEvent()
    }

    override fun onDestroy() {
        // The rotator is stopped before teardown so no rotation callback can reach a destroyed
        // activity.
        ScreenRotator.getInstance(this).stop()
        super.onDestroy()
        SettingsManager.setFileManagerOpened(false)
        synchronousBrightness()
        downloadDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        progressDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        nightModeDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?):Boolean {
        // Back is handled in order: hide the player, clear the file manager selection, then
        // popFragment. The first step that applies consumes the key, and default handling runs
        // only when none does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (synchronousBrightness()) {
                return true
            }
            if (mFileManagerFragment.cancleSelect()) {
                return true
            }
            if (!popFragment(this)) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        logTagged("FileManagerActivity","onNewIntent")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Home first clears any file manager selection; the activity finishes only when
            // nothing was selected.
            if (!mFileManagerFragment.cancleSelect()) {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        val playerHolder = PlayerManager.playerHolder()
        if (playerHolder != null) {
            val videoPlayer = playerHolder.getIjkPlayer()
            // When the player's isTimingClosure check is true, leaving the screen stops, hides and
            // releases the shared player.
            if (videoPlayer != null && videoPlayer.isTimingClosure()) {
                PlayerManager.stop()
                PlayerManager.hide()
                PlayerManager.release()
            }
        }
    }

    /**
     * The edit button is hidden on both pages, and search is visible only on the file manager
     * page.
     */
    fun initDB() {
        if (viewPager.currentItem == PAGE_DOWNLOADING) {
            edit.visibility = View.GONE
            toSearch.visibility = View.GONE
        } else if (viewPager.currentItem == PAGE_FILE_MANAGER) {
            edit.visibility = View.GONE
            toSearch.visibility = View.VISIBLE
        }
    }

    /**
     * Turns pager swiping and tab clicks back on, for example after a download finishes while the
     * user is in edit mode.
     */
    fun setStatusBar() {
        viewPager.setScrollAble(true)
        tabLayout.clickable(true)
    }

    fun intoEdit(editMode: Boolean) {
        // The flag is passed to tabLayout.clickable as given, so true makes the tabs clickable and
        // false blocks them.
        tabLayout.clickable(editMode)
    }
}
