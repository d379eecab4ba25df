/*
 * Shows every download whose state is not DOWNLOADSUCCESS, newest first, in a RecyclerView backed
 * by FileDownloadAdapter, with buttons to pause or start all, check and delete rows, and open
 * download settings. User actions go out as DownloadManager.Builder requests carrying
 * DownloadService action codes, and the service's progress comes back through notifyDataChanged
 * and notifyNetSpeed, which patch the matching row found by URL. onViewCreated must run first
 * because it creates the adapter and wires the listeners; until then the two update methods return
 * early. The tag on allStartText ("p" or "s") is shared state that onClick and downChanged both
 * read and write.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import android.animation.Animator
import com.zendarel.sharkbrowser.ext.AnimatorListenerAbsTract
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.DownLoadSettingActivity
import com.zendarel.sharkbrowser.activity.FileManagerActivity
import com.zendarel.sharkbrowser.adapter.FileAdapter
import com.zendarel.sharkbrowser.adapter.FileDownloadAdapter
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.db.dao.DownloadFileBeanDao
import com.zendarel.sharkbrowser.ext.dealEmptyView
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.hideViewOnYWithAnim
import com.calsavik.ext.screenWidth
import com.zendarel.sharkbrowser.ext.showViewOnYWithAnim
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.module.download.DownloadManager
import com.zendarel.sharkbrowser.module.download.DownloadService
import com.zendarel.sharkbrowser.module.player.PlayerManager.PlayerClickCallback
import com.zendarel.sharkbrowser.module.player.PlayerManager
import com.zendarel.sharkbrowser.widget.CommonEditDialog
import com.zendarel.sharkbrowser.widget.FloatingWindow
import com.zendarel.sharkbrowser.db.dbQuery
import kotlin.coroutines.CoroutineContext
import kotlinx.android.synthetic.main.fragment_file_download.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import net.telsario.novelreader.util.DisplayUtils

/**
 * Acts as a CoroutineScope by delegating its context to the MainScope in scope, so coroutines
 * launched on the fragment run on the main thread.
 */
class FileDownloadFragment : Fragment(), View.OnClickListener, CoroutineScope {
    private var mMenuPopup: PopupWindow? = null
    private var mMenuPopupContentView: View? = null
    /**
     * Set true when the checked count rises above zero and reset to false when editing is
     * cancelled.
     */
    private var onChecked = false

    /**
     * Holds the local path of the last video played from disk; paths starting with http are not
     * stored here.
     */
    private var mTempTsFilesPath: String? = null

    /**
     * Handles the four buttons registered in onViewCreated; v is dereferenced with !!, so it must
     * not be null.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.allStartText -> {
                val action: Int
                // Tag "s" means downloads are running, so this press pauses all; "p" or a null tag
                // (before downChanged's delayed check has run) means start all.
                if (allStartText?.tag != null && allStartText?.tag != "p") { //全部暂停
                    allStartText?.tag = "p"
                    allStartText?.text = "全部开始"
                    // Pause-all sends ACTION_CANCEL, the same action a single tap uses to pause a
                    // DOWNLOADING row.
                    action = DownloadService.ACTION_CANCEL
                } else {//全部开始
                    allStartText?.tag = "s"
                    allStartText?.text = "全部暂停"
                    action = DownloadService.ACTION_DOWNLOAD
                }
                // Sends the action for every row in the adapter whatever its state; an empty list
                // sends nothing.
                for (index in 0 until mFileDownloadAdapter?.mDatas!!.size) {
                    DownloadManager.Builder()
                        .setAction(action)
                        .setDownLoadUrl(mFileDownloadAdapter?.mDatas!![index].url).execute(context)
                }
            }
            R.id.checkAll -> {
                // The tag is written by onCheckedCountChanged; null, meaning no count change has
                // been reported yet, is treated as select all.
                if (checkAll.tag == null || checkAll.tag == "checkAll") {
                    mFileDownloadAdapter?.checkAll()
                } else {
                    mFileDownloadAdapter?.cancelCheckAll()
                }
            }
            R.id.delete -> {
                mFileDownloadAdapter?.deleteChecked()
            }
            R.id.downloadSetting -> {
                val intent = Intent(context!!, DownLoadSettingActivity::class.java)
                startActivityForResult(intent, REQUEST_DOWNLOAD_SETTING)
            }
        }
    }

    /**
     * Root view inflated once and reused when onCreateView runs again for the same fragment
     * instance.
     */
    private var mView: View? = null
    /**
     * 适配器
     */
    private var mFileDownloadAdapter: FileDownloadAdapter? = null
    private val scope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    companion object {
        fun newInstance(): FileDownloadFragment {
            return FileDownloadFragment()
        }

        /**
         * Request code passed with the download settings screen.
         */
        const val REQUEST_DOWNLOAD_SETTING = 0x1001
    }

    /**
     * Does nothing once detached; otherwise hands commonList, the icon, the no-cached-video prompt
     * and a 50dp value to the dealEmptyView extension, then asks a FileManagerActivity host to run
     * initDB.
     */
    private fun dealEmptyView() {
        if (activity == null) return

        dealEmptyView(
            commonList,
            R.drawable.icon_file,
            activity!!.getString(R.string.noCachedVideoPrompt),
            context!!.dpToPx(50)
        )
        (activity as? FileManagerActivity)?.initDB()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates only on the first call; later calls return the cached view.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_file_download, null)
        }
        (mView?.parent as? ViewGroup)?.removeView(mView)
        // The cached view is detached from any previous parent first, since Android refuses to add
        // a view that already has a parent.
        return mView
    }

    override fun onResume() {
        super.onResume()

        // Colours are applied on every resume, so a night mode change made while the fragment was
        // paused shows up on return.
        if (BrowserHelper.isNightMode()) {
            allStartText?.setBackgroundColor(Color.parseColor("#303030"))
            allStartText?.setTextColor(Color.parseColor("#666666"))
            downloadSetting?.setBackgroundColor(Color.parseColor("#303030"))
            downloadSetting?.setTextColor(Color.parseColor("#666666"))
        } else {
            allStartText?.setBackgroundColor(Color.parseColor("#f3f3f3"))
            allStartText?.setTextColor(Color.parseColor("#343842"))
            downloadSetting?.setBackgroundColor(Color.parseColor("#f3f3f3"))
            downloadSetting?.setTextColor(Color.parseColor("#343842"))
        }

        // Rebinds all rows so the adapter picks up state changed while the fragment was not
        // visible.
        mFileDownloadAdapter?.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        checkAll.setOnClickListener(this)
        delete.setOnClickListener(this)
        downloadSetting.setOnClickListener(this)
        allStartText.setOnClickListener(this)


        // Runs before the adapter exists because it reads the database on its own, 200 ms later.
        downChanged()
        val layoutManager = LinearLayoutManager(context!!)
        commonList.layoutManager = layoutManager
        commonList.isNestedScrollingEnabled = true
        // Zero change duration and no change animations let the frequent notifyItemChanged calls
        // from progress updates redraw a row without a cross-fade.
        commonList.itemAnimator!!.changeDuration = 0
        (commonList.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
        // The adapter receives mDownloadFileBeanList; although that property is declared further
        // down, its initializer runs at construction, so it is already set here.
        mFileDownloadAdapter = FileDownloadAdapter(context!!, mDownloadFileBeanList)
        commonList.adapter = mFileDownloadAdapter
        setVideoOperateListener()
        initEvent()
        // Called after the adapter is assigned so the loaded rows have somewhere to go.
        initData()
        // Shows FileManager.getFreeSpace() with a "G" suffix appended.
        sumSize.text = "${FileManager.getFreeSpace()}G"
    }

    /**
     * Opens on the list of unfinished downloads, newest first.
     */
    fun showDownloadPage() {
        initData()
    }

    fun canEditable(): Boolean {
        // True when the adapter holds at least one row; a null adapter counts as zero rows and
        // gives false.
        return mFileDownloadAdapter?.mDatas?.size ?: 0 > 0
    }

    /**
     * 取消编辑模式
     */
    fun cancleEdit() {
        // Unchecks all rows through the adapter.
        mFileDownloadAdapter?.cancelCheckAll()
    }

    /**
     * Opens a non-cancelable dialog; confirm sends the typed address to DownloadManager as
     * entered, with no action set on the builder, and cancel just dismisses.
     */
    fun createNewDonload() {
        CommonEditDialog.Builder()
            .setTitle("新建下载")
            .setCancelAble(false)
            .setConfirmBtnText("下载")
            .setEditHintText("输入下载地址")
            .setBtnClickCallback(object : CommonEditDialog.BtnClickCallback {
                override fun onCancelBtnClick(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirmBtnClick(dialog: CommonEditDialog) {
                    val input = dialog.getMessageText()
                    DownloadManager.Builder()
                        .setDownLoadUrl(input)
                        .execute(context)
                    dialog.dismiss()
                }

            }).show(context!!)
    }

    /**
     * The newFolder button opens a bottom-anchored, full-width dialog; its new-download entry
     * closes it and opens the address dialog, and its new-folder entry only closes it.
     */
    private fun initEvent() {
        newFolder.setOnClickListener {
            val dialog = Dialog(context!!, R.style.commonDialog)
            dialog.setContentView(R.layout.dialog_file_manager_opreta)
            dialog.window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window?.attributes?.gravity = Gravity.BOTTOM
            dialog.findViewById<TextView>(R.id.createNewDownload).setOnClickListener {
                dialog.dismiss();
                createNewDonload()
            }
            dialog.findViewById<TextView>(R.id.createNewFolder).setOnClickListener {
                dialog.dismiss()
            }
            dialog.setCancelable(false)
            dialog.show()
        }
    }

    /**
     * After 200 ms on the main looper, reads the unfinished rows and keeps the DOWNLOADING ones;
     * none sets the button to start-all ("p"), one or more sets it to pause-all ("s").
     */
    private fun downChanged() {
        Handler().postDelayed({
            val downloadFileBeanDao = DBManager.daoSession!!.downloadFileBeanDao
            val list = downloadFileBeanDao.dbQuery().where(
                    DownloadFileBeanDao.Properties.State.notEq(
                        DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
                    )
                ).list()
                .filter {
                    it.state == DownloadFileBeanState.DOWNLOADING.ordinal
                }
            if (list.size == 0) {
                allStartText?.tag = "p"
                allStartText?.text = "全部开始"
            } else {
                allStartText?.tag = "s"
                allStartText?.text = "全部暂停"
            }
        }, 200)
    }

    /**
     * Row storage shared with the adapter, which receives it in onViewCreated.
     */
    private val mDownloadFileBeanList = ArrayList<DownloadFileBean>()

    /**
     * 刷新数据
     */
    private fun initData() {
        // Same filter and newest-first order that showDownloadPage relies on; completed downloads
        // never appear in this list.
        val downloadFileBeanDao = DBManager.daoSession!!.downloadFileBeanDao
        val list = downloadFileBeanDao.dbQuery().where(
                DownloadFileBeanDao.Properties.State.notEq(
                    DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
                )
            ).orderDesc(DownloadFileBeanDao.Properties.CreateDateTimeStamp)
            .build().list()
        // Clearing before adding replaces the rows instead of appending duplicates on each reload.
        mFileDownloadAdapter?.clear()
        mFileDownloadAdapter?.addMoreDatas(list)
        dealEmptyView()

        // The download service is stopped only when no loaded row is still DOWNLOADING or waiting
        // for its turn (the service starts a waiting one as a running one ends).
        if (list.any { it.state == DownloadFileBeanState.DOWNLOADING.ordinal || it.state == DownloadFileBeanState.WAITTODOWNLOAD.ordinal }
            ) {
            return
        }
        DownloadService.stopService(context)
    }

    /**
     * 设置事件
     */
    private fun setVideoOperateListener() {
        // Connects adapter events to edit mode, downloads, playback and deletion.
        mFileDownloadAdapter?.setOnItemActionListener(object : FileAdapter.OnItemActionListener {
            override fun onEditStateChanged(editing: Boolean) {
                (activity as FileManagerActivity).intoEdit(editing)
                // Passes the opposite flag, so entering edit (true) hides operateBox and leaving
                // it (false) shows it again; the host activity must be a FileManagerActivity, or
                // the hard cast throws.
                setEditMode(!editing)
            }

            override fun onEditCancel() {
                // Hides operateBox, resets the host's status bar and clears onChecked.
                setEditMode(false)
                (activity as? FileManagerActivity)?.setStatusBar()
                onChecked = false
            }

            // position carries the checked count: 3 enables delete, labels it with "(3)" and turns
            // it red, while 0 disables it and restores the plain grey label.
            override fun onCheckedCountChanged(position: Int, allChecked: Boolean) {
                if(position > 0) {
                    delete.isEnabled = true
                    delete.text = getString(R.string.delete) + "(" + position + ")"
                    delete.setTextColor(android.graphics.Color.parseColor("#ff4747"))
                    onChecked = true
                } else {
                    delete.isEnabled = false
                    delete.text = getString(R.string.delete)
                    delete.setTextColor(android.graphics.Color.parseColor("#d8d8d8"))
                }
                // The tag written here decides whether the next checkAll press selects all or
                // clears the selection.
                if (allChecked) {
                    checkAll.text = getString(R.string.cancelCheckAll)
                    checkAll.tag = "cancelCheckAll"
                } else {
                    checkAll.text = getString(R.string.checkAll)
                    checkAll.tag = "checkAll"
                }
            }

            override fun onItemClick(position: Int, data: DownloadFileBean) {
                // While any row is checked, a tap goes to checkItem instead of starting or pausing
                // the download.
                if (isCheckedOnClick(position, data)) {
                    return
                }
                // Failed or paused rows are resumed with ACTION_DOWNLOAD and running rows paused
                // with ACTION_CANCEL; rows in any other state, such as waiting, send nothing.
                if (data.state == DownloadFileBeanState.DOWNLOADFAIL.ordinal
                    || data.state == DownloadFileBeanState.PAUSEDOWNLOAD.ordinal
                ) {
                    DownloadManager.Builder()
                        .setDownLoadUrl(data.url)
                        .setAction(DownloadService.ACTION_DOWNLOAD).execute(context)
                } else if (data.state == DownloadFileBeanState.DOWNLOADING.ordinal) {
                    DownloadManager.Builder()
                        .setDownLoadUrl(data.url)
                        .setAction(DownloadService.ACTION_CANCEL).execute(context)
                }
                // Rechecks the start/pause-all button after the action has had 200 ms to reach the
                // database.
                downChanged()
            }

            override fun onItemLongClick(position: Int, data: DownloadFileBean) {
                // The row must be laid out on screen, because its holder is looked up by layout
                // position and then dereferenced with !!.
                val viewHolder =
                    commonList.findViewHolderForLayoutPosition(
                        position
                    )
                showLongClickMenu(viewHolder!!.itemView, object : OnPopupClick {
                    override fun onPopupClick() {
                        // Deletes only the long-pressed row, whatever else is checked.
                        mFileDownloadAdapter?.deleteChecked(data)
                    }
                })
            }

            override fun onItemPlay(data: DownloadFileBean) {

                // Stops any current playback before starting another.
                if (PlayerManager.isPlaying()) {
                    PlayerManager.release()
                }

                // A local path containing ".video" plays from data.url; any other path plays the
                // local file.
                val videoPath = if (data.localPath.contains(".video")) data.url else data.localPath

                PlayerManager.play(activity!!,
                    data.url,videoPath,
                    data.downloadName,false,false,
                    sPlayerOperate(data))

                // Only a non-http path is remembered in mTempTsFilesPath.
                if (!videoPath.startsWith("http")) {
                    mTempTsFilesPath = videoPath
                }
            }

            override fun onItemOpen(data: DownloadFileBean) {

            }

            // Sends ACTION_CHANGE_PATH with the row's URL and local path, then reloads after 500
            // ms; the isAdded check skips the reload once the fragment has been detached.
            override fun onItemDelete(data: DownloadFileBean) {
                DownloadManager.Builder()
                    .setDownLoadUrl(data.url)
                    .setLocalPath(data.localPath)
                    .setAction(DownloadService.ACTION_CHANGE_PATH)
                    .execute(context)
                dealEmptyView()
                Handler().postDelayed({
                    if (!isAdded) return@postDelayed
                    initData()
                    mFileDownloadAdapter?.notifyDataSetChanged()
                }, 500)
            }
        })
    }

    /**
     * 播放器回调
     */
    internal fun sPlayerOperate(data: DownloadFileBean) : PlayerClickCallback {
        // Builds a callback bound to one download: its URL is paused with ACTION_PAUSE when the
        // video reports success and resumed with ACTION_RESUME when the player is dismissed.
        return object : PlayerClickCallback {
            override fun onVideoSuccess() {
                DownloadManager.Builder()
                    .setDownLoadUrl(data.url)
                    .setAction(DownloadService.ACTION_PAUSE)
                    .execute(context)
            }

            override fun onVideoInfo(
                videoPath: String,
                videoName: String,
                imagePath: String?
            ) {

            }

            override fun onVideoInfoDetailed(
                videoPath: String,
                videoName: String,
                desp: String?,
                text: String
            ) {

            }

            /**
             * Play passes true and next passes false as the first flag to the floating window,
             * which is touched only if FloatingWindow reports it has been created.
             */
            override fun onPlay() {
                showFloatWindow(true, false)
            }

            override fun onNext() {
                showFloatWindow(false, false)
            }

            private fun showFloatWindow(flag: Boolean, foreVisable: Boolean) {
                if (FloatingWindow.isCreate()) {
                    FloatingWindow.getInstance().temShowFloatWindow(flag, foreVisable, context!!)
                }
            }

            override fun onPause() {
            }

            override fun onDismiss() {
                DownloadManager.Builder()
                    .setDownLoadUrl(data.url)
                    .setAction(DownloadService.ACTION_RESUME)
                    .execute(context)
            }

        }
    }

    /**
     * 设置编辑模式
     */
    fun setEditMode(editMode: Boolean) {
        // true slides operateBox in and false slides it out, each over 200 ms.
        if (editMode) {
            setBottomBox(true, false)
        } else {
            setBottomBox(false, true)
        }
    }

    /**
     * viewBox defaults to operateBox. VISIBLE is set when the show animation starts, so the box
     * can be seen sliding in, and GONE only when the hide animation ends; a cancelled animation
     * leaves visibility as it was.
     */
    private fun setBottomBox(
        show: Boolean,
        checked: Boolean,
        viewBox: View? = operateBox
    ) {
        if (show) {
            viewBox?.let {
                showViewOnYWithAnim(it, 200, object : AnimatorListenerAbsTract() {
                    override fun onAnimationStart(animation: Animator?) {
                        it.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }
                })
            }
        } else {
            viewBox?.let {
                hideViewOnYWithAnim(it, 200, object : AnimatorListenerAbsTract() {
                    override fun onAnimationStart(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        it.visibility = View.GONE
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }
                })
            }
        }
    }

    /**
     * 点击的时候如果是编辑模式则进行选择
     */
    private fun isCheckedOnClick(position: Int, data: DownloadFileBean): Boolean {
        // Edit mode is inferred from a non-empty checked list, not from a separate flag.
        val checkedFileList = mFileDownloadAdapter?.getCheckedList()
        if (checkedFileList != null && checkedFileList.size > 0) {
            mFileDownloadAdapter?.checkItem(position, data, true)
            return true
        }
        return false
    }

    /**
     * Matches rows by URL and returns the first hit; a null argument or an unknown URL gives null.
     */
    private fun findDownloadFileBeanInList(downloadFileBean: DownloadFileBean?): DownloadFileBean? {
        if (downloadFileBean == null) return null
        return mFileDownloadAdapter!!.mDatas.find {
            it.url == downloadFileBean.url
        }
    }

    /**
     * 更新下载项
     */
    fun notifyDataChanged(downloadFileBean: DownloadFileBean) {
        // With no rows shown, a full reload lets a newly started download appear; a null adapter
        // fails this check and returns on the next line.
        if (mFileDownloadAdapter?.datas?.isEmpty() == true) {
            initData()
            return
        }
        if (mFileDownloadAdapter == null) return
        // Progress fields are copied onto the existing row object, so indexOf below still finds it
        // in mDatas.
        val oldFileBean = findDownloadFileBeanInList(downloadFileBean)
        if (oldFileBean != null) {
            oldFileBean.currentSize = downloadFileBean.currentSize
            oldFileBean.totalSize = downloadFileBean.totalSize
            oldFileBean.state = downloadFileBean.state
            // A finished download triggers a reload, and the query then drops it because it
            // excludes DOWNLOADSUCCESS.
            if (downloadFileBean.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal) {
                initData()
            } else {
                // RecyclerView throws if notified while computing a layout, so the update is
                // posted to run after the current pass.
                if (commonList.isComputingLayout) {
                    commonList.post {
                        mFileDownloadAdapter?.notifyItemChanged(
                            mFileDownloadAdapter!!.mDatas.indexOf(oldFileBean)
                        )
                    }
                } else {
                    mFileDownloadAdapter!!
                        .notifyItemChanged(mFileDownloadAdapter!!.mDatas.indexOf(oldFileBean))
                }
            }
        }
    }

    /**
     * 显示更多选项
     */

    fun showLongClickMenu(targetView: View?, listener: OnPopupClick) {
        // The popup and its view are built on first use and reused for later long presses.
        if (mMenuPopup == null) {
            mMenuPopupContentView =
                activity!!.layoutInflater.inflate(R.layout.popup_downloading_longclick, null)
            mMenuPopup = PopupWindow(
                mMenuPopupContentView,
                DisplayUtils.dp2px(activity!!, 200F),
                DisplayUtils.dp2px(activity!!, 50F)
            )
            mMenuPopup!!.apply {
                // A background drawable together with outside touchability lets a touch outside
                // the popup dismiss it.
                setBackgroundDrawable(ColorDrawable())
                isFocusable = true
                isOutsideTouchable = true
                update()
            }
        }
        // The click listener is replaced on every show, so delete always acts on the most recently
        // long-pressed row.
        mMenuPopupContentView!!.findViewById<TextView>(R.id.delete)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener.onPopupClick()
                    mMenuPopup!!.dismiss()
                }
            })
        // x centres the 200dp popup on screen, e.g. 1080 px wide at density 3 gives
        // (1080 - 600) / 2 = 240 px. y raises it by its 50dp height.
        mMenuPopup!!.showAsDropDown(
            targetView,
            (activity!!.screenWidth() - DisplayUtils.dp2px(activity!!, 200F)) / 2,
            -DisplayUtils.dp2px(activity!!, 50F)
        )
    }

    /**
     * Single callback fired by the popup's delete entry before the popup is dismissed.
     */
    interface OnPopupClick {
        fun onPopupClick()
    }

    /**
     * 刷新网速
     */
    fun notifyNetSpeed(downloadFileBean: DownloadFileBean, speed: Long) {
        // Finds the row by URL and passes its index and speed to the adapter; an unknown URL or a
        // null adapter is ignored.
        if (mFileDownloadAdapter == null) return
        var oldFileBean = findDownloadFileBeanInList(downloadFileBean)
        if (oldFileBean != null) {
            mFileDownloadAdapter!!.notifyNetSpeed(
                mFileDownloadAdapter!!.mDatas.indexOf(
                    oldFileBean
                ), speed
            )
        }
    }



}
