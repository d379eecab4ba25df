/*
 * Hosts a three-page pager of book shop, bookshelf and reading history, and keeps the shelf list
 * in step with the local database. Once the shelf fragment reports that it is initialized, the
 * activity subscribes to rename events, builds the shelf from local files and web books, and asks
 * both presenters for server novels and shop data. Presenter callbacks write to the database or to
 * the shop fragment and then rebuild the shelf. A shared toolbar button and its icon follow the
 * current page. The edit modes lock paging and tab clicks until they are finished.
 */
package com.zendarel.sharkbrowser.activity

import android.animation.Animator
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.adapter.base.CommonFragmentPagerAdapter
import com.zendarel.sharkbrowser.data.BookShelfData
import com.zendarel.sharkbrowser.data.emus.ModifyAction
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.BookShopBean
import com.zendarel.sharkbrowser.db.bean.NovelBean
import com.zendarel.sharkbrowser.db.bean.WebNovelBean
import com.zendarel.sharkbrowser.db.dao.NovelBeanDao
import com.zendarel.sharkbrowser.db.dao.WebNovelBeanDao
import com.zendarel.sharkbrowser.event.BookRenameEvent
import com.zendarel.sharkbrowser.ext.AnimatorListenerAbsTract
import com.zendarel.sharkbrowser.ext.clickable
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.hideViewOnXWithAnim
import com.zendarel.sharkbrowser.ext.hideViewOnYWithAnim
import com.zendarel.sharkbrowser.ext.showViewOnYWithAnim
import com.zendarel.sharkbrowser.ext.tabMargin
import com.zendarel.sharkbrowser.fragment.BookHistoryFragment
import com.zendarel.sharkbrowser.fragment.BookShelfFragment
import com.zendarel.sharkbrowser.fragment.BookShopFragment
import com.zendarel.sharkbrowser.presenter.BookShelfContract
import com.zendarel.sharkbrowser.presenter.BookShelfPresenter
import com.zendarel.sharkbrowser.presenter.BookShopContract
import com.zendarel.sharkbrowser.presenter.BookShopPresenter
import com.zendarel.sharkbrowser.widget.CommonDialog
import com.zendarel.sharkbrowser.widget.ScrollableViewpager
import com.calsavik.base.util.RxBus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.io.File

import com.zendarel.sharkbrowser.db.DaoHelper

class BookShelfActivity : BaseActivity(), BookShelfContract.View, View.OnClickListener, BookShopContract.View{
    companion object {
        /**
         * Int extra read in initView as the starting page index; when absent the pager opens on
         * TAB_BOOK_SHOP.
         */
        const val EXTRA_TO_BOOKSHELF = "to_bookshelf"

        /**
         * These indexes must match the order in which initView adds the fragments (shop, shelf,
         * history); onBackPressed, onNewIntent and refreshToFirstPage rely on them.
         */
        const val TAB_BOOK_SHOP = 0
        const val TAB_BOOK_SHELF = 1
        const val TAB_HISTORY = 2
    }

    /**
     * fragmentList and titleList are parallel: the same index holds a page's fragment and its tab
     * title, and the pager adapter takes both.
     */
    private val fragmentList = mutableListOf<Fragment>()
    private val titleList: MutableList<String> = mutableListOf()
    private val bookShopFragment = BookShopFragment.newInstance()
    /**
     * The shelf fragment starts with an empty list and is filled only through resetData in
     * loadData.
     */
    private val bookShelfFragment = BookShelfFragment.newInstance(mutableListOf())
    private val bookHistoryFragment : BookHistoryFragment = BookHistoryFragment()
    /**
     * Request code for the reader started by toReader; a RESULT_OK reply carrying it finishes this
     * activity in onActivityResult.
     */
    private val REQ_TONOVELREADER = 4097
    private val presenter = BookShelfPresenter(this)
    private val shopPresenter = BookShopPresenter(this)
    private var commonDialog: CommonDialog? = null
    /**
     * Holds the single RxBus rename subscription; it is replaced in subscribeRenameEvents and
     * released in onDestroy.
     */
    private var renameDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookshelf)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            this.window.statusBarColor = ContextCompat.getColor(this,R.color.searchBaseTopColor)
        }
        initView()
        // Loading waits for the shelf fragment's callback, because loadData ends in resetData on
        // that fragment; the subscription is made before any data is loaded.
        bookShelfFragment.setInitCallback(object: BookShelfFragment.InitCallback{
            override fun onInitialized() {
                subscribeRenameEvents()

                loadData()
                presenter.loadNovels()
                shopPresenter.getBookShopfData()
            }
        })
    }

    /**
     * The button acts on the current page, found by comparing the pager position with the
     * fragment's index in fragmentList. On history, a first press selects everything, and a press
     * while all is selected deletes the selection and clears it. A null pager position matches no
     * branch, so nothing happens.
     */
    private fun setMoreFunctionButton(){
        findViewById<ImageView>(R.id.moreFunction).setOnClickListener {
            val currentItem = findViewById<ViewPager>(R.id.viewPager)?.currentItem
            if(currentItem == fragmentList.indexOf(bookShopFragment)){
                bookShopFragment.refresh()
            }else if(currentItem == fragmentList.indexOf(bookShelfFragment)){
                bookShelfFragment.enterEditMode()
            }else if(currentItem == fragmentList.indexOf(bookHistoryFragment)){
                if(bookHistoryFragment.isAllSelected()){
                    bookHistoryFragment.deleteSelected()
                    bookHistoryFragment.setAllSelected(false)
                }else{
                    bookHistoryFragment.setAllSelected(true)
                }
            }
        }
    }

    private fun subscribeRenameEvents(){
        // Disposing the previous subscription first keeps a repeated initialization from stacking
        // handlers that would each process the same event.
        renameDisposable?.dispose()
        renameDisposable = RxBus.observe(BookRenameEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object:Consumer<BookRenameEvent>{
                    // Runs on the main thread. For every local novel whose localPath equals the
                    // old path, it stores the new path in renamePath and leaves localPath as is;
                    // loadData later keeps a book if either path exists.
                    override fun accept(event: BookRenameEvent) {
                        val source = event.oldPath
                        val target = event.newPath
                        val daoSession = DBManager.daoSession!!
                        DaoHelper.queryAll(daoSession.localNovelBeanDao).forEach {
                            if(it.localPath == source){
                                it.renamePath = target
                                DaoHelper.save(daoSession.localNovelBeanDao, it)
                            }
                        }
                    }
                })
    }


    /**
     * Reverses enterBookShelfEditMode: hides the finish box, unlocks paging and tabs, and tells
     * the fragment to leave edit mode.
     */
    private fun exitBookShelfEditMode(){
        findViewById<LinearLayout>(R.id.finishEditBox)?.let{ it.hideViewOnYWithAnim(200) }
        findViewById<ScrollableViewpager>(R.id.viewPager)?.setScrollAble(true)
        findViewById<TabLayout>(R.id.tabLayout).clickable(true)
        bookShelfFragment.exitEditMode()
        setTabLayoutEnable(true)
    }
    private fun initView() {
        findViewById<ImageView>(R.id.backBtn).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.finishEditBox).setOnClickListener(this)
        // A limit of 2 keeps all three pages alive at once, so no fragment is destroyed while
        // another page is shown.
        findViewById<ScrollableViewpager>(R.id.viewPager).offscreenPageLimit =  2
        findViewById<ScrollableViewpager>(R.id.viewPager).pageMargin = dpToPx(5)


        fragmentList.add(bookShopFragment)
        fragmentList.add(bookShelfFragment)
        fragmentList.add(bookHistoryFragment)

        titleList.add(resources.getString(R.string.bookShop))
        titleList.add(resources.getString(R.string.bookShelf))
        titleList.add(resources.getString(R.string.history))

        findViewById<ScrollableViewpager>(R.id.viewPager).adapter =  CommonFragmentPagerAdapter(supportFragmentManager,fragmentList,titleList)
        findViewById<TabLayout>(R.id.tabLayout)!!.addOnTabSelectedListener(object :TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            // Reads the pager's current item rather than the tab, and picks the icon matching the
            // action setMoreFunctionButton takes on that page.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val currentItem = findViewById<ViewPager>(R.id.viewPager)?.currentItem
                if(currentItem == fragmentList.indexOf(bookShopFragment)){
                    findViewById<ImageView>(R.id.moreFunction).setImageResource(R.drawable.icon_novel_refres)
                }else if(currentItem == fragmentList.indexOf(bookShelfFragment)){
                    findViewById<ImageView>(R.id.moreFunction).setImageResource(R.drawable.icon_edit)
                }else if(currentItem == fragmentList.indexOf(bookHistoryFragment)){
                    findViewById<ImageView>(R.id.moreFunction).setImageResource(R.drawable.icon_delete_trash)
                }
            }

        })

        // Linking the tabs after the adapter is set builds one tab per title. Setting the start
        // page afterwards moves the selected tab with it.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ScrollableViewpager>(R.id.viewPager))
        findViewById<ScrollableViewpager>(R.id.viewPager).setCurrentItem(intent.getIntExtra(EXTRA_TO_BOOKSHELF, TAB_BOOK_SHOP))

        // Posting defers tabMargin until the tab layout has been laid out.
        findViewById<TabLayout>(R.id.tabLayout).post {
            findViewById<TabLayout>(R.id.tabLayout).tabMargin()
        }

        setMoreFunctionButton()
    }

    /**
     * 加载数据
     */
    private fun loadData(){
        // Rebuilds the whole shelf on each call from three passes: local files, NovelBean rows
        // migrated to web books, and web books not marked "del". The result replaces the
        // fragment's list, and it runs on init, resume, refresh and the presenter callbacks.
        val daoSession = DBManager.daoSession!!

        //加载本地书籍
        val dataset = ArrayList<BookShelfData>()
        // Local books whose action is DEL are skipped. A null renamePath is set to "" in memory
        // only and is not saved here. A book is deleted from the database when neither of its
        // paths exists or when the check throws. Example: localPath /a.txt is missing but
        // renamePath /b.txt exists, so the book stays.
        DaoHelper.queryAll(daoSession.localNovelBeanDao).filterNot { it.action==ModifyAction.DEL.name }.forEach {
            try{
                if(it.renamePath==null){
                    it.renamePath = ""
                }
                if(!File(it.localPath).exists() && !File(it.renamePath).exists()){
                    daoSession.localNovelBeanDao.delete(it)
                    return@forEach
                }
            }catch(e: Exception){
                daoSession.localNovelBeanDao.delete(it)
                return@forEach
            }

            BookShelfData(
                    it.id,it.name,it.localPath,
                    it.renamePath,it.allowdel
            ).let{dataModel -> dataset.add(dataModel)}
        }

        // Books from the server's shelf and "add to shelf" are stored as NovelBean; each comes onto
        // the shelf as a web book once (keyed by its url), a book deleted there stays deleted. It is
        // stamped 0 (not edited here), so that a cloud rename or delete from another device applies.
        DaoHelper.queryAll(daoSession.novelBeanDao).forEach {
            // The key is the current chapter url if there is one, otherwise the book url. A count
            // query on BookId decides whether a web book already exists for it.
            val url = it.currentReadChapterUrl ?: it.url
            if (daoSession.webNovelBeanDao.queryBuilder().where(WebNovelBeanDao.Properties.BookId.eq(url)).count() == 0L) {
                daoSession.webNovelBeanDao.insert(WebNovelBean().apply {
                    bookId = url; bookName = it.name; chapterUrl = url; updateTime = 0; state = ""
                })
            }
            // Every NovelBean row is deleted after the check, whether or not an insert happened,
            // so each pass empties that table.
            daoSession.novelBeanDao.delete(it)
        }
        //加载web书籍
        DaoHelper.queryBuilder(daoSession.webNovelBeanDao)
                .where(WebNovelBeanDao.Properties.State.notEq("del"))
                .list()
                .forEach {
                    // Web entries are marked with type 1, and a null updated flag becomes false.
                    val model = BookShelfData()
                    model.id = it.id
                    model.name = it.bookName
                    model.type = 1
                    model.bookId = it.bookId
                    model.chapterUrl = it.chapterUrl
                    model.catalogUrl = it.catalogUrl
                    model.lastChapter = it.lastChapter
                    model.updated = it.updated ?: false
                    dataset.add(model)
                }

        bookShelfFragment.resetData(dataset)
    }

    /**
     * 刷新后回到第一页
     */
    fun refreshToFirstPage(){
        // Reloads from the database first, then jumps to the shop page, index 0.
        loadData()
        findViewById<ScrollableViewpager>(R.id.viewPager)?.currentItem = TAB_BOOK_SHOP
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    /**
     * 显示通用弹窗
     */
    fun showCommonDialog(
            title: String?,
            msg: String,
            cancelBtnText: String?,
            confirmBtnText: String?,
            cancelAble: Boolean,
            listener: CommonDialog.BtnClickCallback
    ){
        // One dialog is created and reused. Its constructor arguments apply only the first time,
        // but the setters below override title, message, cancelability and both button texts on
        // every call. Null texts fall back to the prompt, cancel and sure strings.
        if (commonDialog == null) commonDialog = CommonDialog(this,cancelAble, msg)
        commonDialog!!.apply {
            setBtnClickCallback(listener)
            show()
            setTitleText(title ?: resources.getString(R.string.prompt))
            setMessageText(msg)
            setCancelAble(cancelAble)
            setCancelBtnText(cancelBtnText ?: resources.getString(R.string.cancel))
            setConfirmBtnText(confirmBtnText ?: resources.getString(R.string.sure))
        }
    }
    /**
     * Any error reported here still rebuilds the shelf from the database.
     */
    override fun showError2(status: String, msg: String) {
        loadData()
    }

    override fun hideLoading() {
    }

    /**
     * 显示网络小说
     */
    override fun showNovels(website: String, dataList: List<NovelBean>) {
        // Upserts each server novel by id. New rows get state 1, page 0 and a current chapter
        // equal to the book url. The loadData call then turns them into web books and deletes the
        // rows. Example: the server sends id 7 with url U and no row exists, so a NovelBean is
        // saved with chapter U. loadData inserts a WebNovelBean with bookId U if none exists and
        // then deletes NovelBean 7.
        dataList.forEach {
            var localData = findLocalDataByServerId(it.id)
            if(localData!=null){
                //如果本地存在此数据 就基于此数据进行更新
                localData.url = it.url
                localData.allowdel = it.allowdel
                localData.logo = it.logo
                localData.name = it.name
            }else{
                //新建数据
                localData = NovelBean()
                localData.id = it.id
                localData.url = it.url
                localData.allowdel = it.allowdel
                localData.logo = it.logo
                localData.name = it.name
                localData.state = 1
                localData.currentPageIndex = 0
                localData.currentReadChapterUrl = it.url
            }

            DaoHelper.save(DBManager.daoSession!!.novelBeanDao, localData)
        }
        loadData()
    }
    /**
     * Queries by id and returns the first match, or null for an empty or null result.
     */
    private fun findLocalDataByServerId(id: Long): NovelBean? {
        val dataList = DaoHelper.queryBuilder(DBManager.daoSession!!.novelBeanDao)
                .where(NovelBeanDao.Properties.Id.eq(id))
                .list()

        return if(dataList!=null && dataList.size>0) dataList[0] else null
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A new intent always shows the shop page; its EXTRA_TO_BOOKSHELF value is not read here.
        findViewById<ScrollableViewpager>(R.id.viewPager)?.setCurrentItem(TAB_BOOK_SHOP)
    }

    /**
     * Entering edit mode disables the tabs and slides the bottom bar out along X. Only after that
     * animation ends is the bar set to GONE and callBack run. Leaving edit mode re-enables the
     * tabs and slides the bar back in along Y without calling callBack. If the bar is missing,
     * callBack is never called.
     */
    fun novelHistoryEdit(editMode: Boolean, callBack: () -> Unit){
        setTabLayoutEnable(!editMode)
        if(editMode){
            findViewById<RelativeLayout>(R.id.bottomBar)?.let{
                it.hideViewOnXWithAnim(200, object : AnimatorListenerAbsTract() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<RelativeLayout>(R.id.bottomBar).visibility = View.GONE
                        callBack()
                    }
                })
            }
        }else{
            findViewById<RelativeLayout>(R.id.bottomBar)?.let{ it.showViewOnYWithAnim(200) }
        }
    }

    override fun onRestart() {
        // Recreating on restart rebuilds the fragments, so returning from another activity runs
        // the whole init and load sequence again.
        this.recreate()
        super.onRestart()

    }

    override fun onDestroy() {
        // Releases the rename subscription so events stop reaching this destroyed activity.
        renameDisposable?.dispose()
        renameDisposable = null
        super.onDestroy()
    }
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.backBtn -> onBackPressed()
            R.id.finishEditBox-> exitBookShelfEditMode()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored; only RESULT_OK is routed by request code.
        if (RESULT_OK != resultCode) {
            return
        }
        when (requestCode) {
            REQ_TONOVELREADER -> finish()
        }
    }

    fun enterBookShelfEditMode() {
        // Shows the finish box, whose click calls exitBookShelfEditMode, and locks paging and tab
        // clicks while editing.
        findViewById<LinearLayout>(R.id.finishEditBox)?.let{ it.showViewOnYWithAnim(200) }
        findViewById<ScrollableViewpager>(R.id.viewPager)?.setScrollAble(false)
        findViewById<TabLayout>(R.id.tabLayout).clickable(false)
        setTabLayoutEnable(false)
    }

    /**
     * 选中书架Tab
     */
    fun selectBookShelfTab(){
        findViewById<ScrollableViewpager>(R.id.viewPager)?.setCurrentItem(TAB_BOOK_SHELF)
    }

    /**
     * 传到阅读器
     */
    fun toReader(localId: Long, url: String, js: String) {
        // The reader gets url, js and localId in its extras. It is started for a result, so a
        // RESULT_OK reply closes this activity too.
        val bundle = Bundle()
        bundle.putString("url", url)
        bundle.putString("js", js)
        bundle.putLong("localId", localId)
        val requestCode = REQ_TONOVELREADER
        val readerIntent = Intent(this, NovelReaderActivity::class.java)
        readerIntent.putExtras(bundle)
        // -1 means no result is expected
        if (requestCode == -1) {
            startActivity(readerIntent)
        } else {
            startActivityForResult(readerIntent, requestCode)
        }
    }

    override fun onBackPressed() {
        // On the shop page, back is handed to the shop fragment's backClick; on any other page it
        // finishes the activity.
        if(findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition == TAB_BOOK_SHOP){
            bookShopFragment.backClick()
        }else{
            finish()
        }
    }

    private fun setTabLayoutEnable(boolean: Boolean){
        // Sets clickability on each tab's view; a tab or view that is null is skipped.
        for(i in 0 until findViewById<TabLayout>(R.id.tabLayout).tabCount){
            findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)?.view?.isClickable = boolean
        }
    }

    /**
     * Unlike showError2, this error callback leaves the shelf unchanged.
     */
    override fun showError(status: String, msg: String) {
    }

    override fun showLoading() {
    }

    override fun showBookShops(dataList: List<BookShopBean>) {
        // Shop data from the presenter is passed straight to the shop fragment.
        bookShopFragment.loadData(dataList)
    }
}
