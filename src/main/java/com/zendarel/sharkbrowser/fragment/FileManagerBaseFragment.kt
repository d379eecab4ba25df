/*
 * Base fragment for one file-manager tab bound to a single FileGroup: it lists a folder's files in
 * FileMangerAdapter, walks into subfolders and back up to the group root, opens files by suffix,
 * and runs per-selection operations (rename, zip, send, copy URL, add to album, move into or out
 * of the private space). mCurrentFolder is the shared state: it drives mIsOnRootPath, the listing
 * and the title. onViewCreated must call initView (which builds the adapter) before
 * setFileOperateListener and initData, since both use the adapter. Moves, new-folder names and
 * credential checks come back through onActivityResult by request code, and subclasses shape the
 * page through the open hooks.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import androidx.core.content.FileProvider
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.litesuits.common.io.FileUtils
import com.rratchet.android.compress.CompressListener
import com.rratchet.android.compress.ZipCompressor
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.adapter.FileAdapter
import com.zendarel.sharkbrowser.adapter.FileMangerAdapter
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.data.emus.FileForma
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.db.dao.DownloadFileBeanDao
import com.zendarel.sharkbrowser.db.dao.LocalNovelBeanDao
import com.zendarel.sharkbrowser.dialog.ImportJsExtendDialog
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.dealEmptyView
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.equlasPath
import com.zendarel.sharkbrowser.ext.getFileName
import com.zendarel.sharkbrowser.ext.getMimeType
import com.zendarel.sharkbrowser.ext.getStrSuffix
import com.zendarel.sharkbrowser.ext.installApk
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.ext.subString
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.manager.LocalNovelReaderManager
import com.zendarel.sharkbrowser.manager.PrivacyManager
import com.zendarel.sharkbrowser.media.MediaStoreHelper
import com.zendarel.sharkbrowser.module.PluginInstaller
import com.zendarel.sharkbrowser.module.bookmark.ImportExtendFile
import com.zendarel.sharkbrowser.module.filemanger.FileUnpackProgress
import com.zendarel.sharkbrowser.module.picturemode.PictureModeFragment
import com.zendarel.sharkbrowser.module.picturemode.PictureSaveHelper
import com.zendarel.sharkbrowser.module.player.PlayerManager.PlayerClickCallback
import com.zendarel.sharkbrowser.module.player.PlayerManager
import com.zendarel.sharkbrowser.pluginmanagement.PluginEnum
import com.zendarel.sharkbrowser.pluginmanagement.PluginStatusManager
import com.zendarel.sharkbrowser.widget.CommonEditDialog
import com.zendarel.sharkbrowser.widget.FloatingWindow
import com.zendarel.sharkbrowser.widget.OpretaDownloadFileDialog
import com.calsavik.base.report.EventReport
import com.calsavik.ext.logTagged
import com.zendarel.sharkbrowser.db.dbDelete
import com.zendarel.sharkbrowser.db.dbLoadAll
import com.zendarel.sharkbrowser.db.dbSave
import com.zendarel.sharkbrowser.db.dbUpdate
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_file_manager_subpage.*
import kotlinx.android.synthetic.main.view_file_manager_top_bar.*
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * The fragment is its own CoroutineScope by handing back mScope's context, so every launch here
 * runs on the main dispatcher and is cancelled in onDestroy.
 */
abstract class FileManagerBaseFragment(private val mFileGroup: FileGroup) : Fragment(), CoroutineScope {

    /**
     * Set to the folder last opened in onFileClik or to the first item of the latest "more"
     * selection; reNameFileName relists this item's path after a directory rename.
     */
    private var mCurDownloadFile: DownloadFileBean? = null

    /**
     * Set by readNovel just before the reader opens; onPause consumes it once, so the fingerprint
     * dialog is not closed for that pause.
     */
    private var mIsReaderOpened: Boolean = false

    /**
     * Built on first use; if there is no context at that moment the lazy caches null, and
     * getPrivacyManager keeps returning null afterwards.
     */
    private val mPrivacyManagerLazy by lazy {
        context?.let { PrivacyManager(it) }
    }

    private var srcPaths: Array<String>? = null
    /**
     * Starts at the download directory and is replaced by the destination of a successful move;
     * updateData compares it with the download directory to choose between updating and deleting
     * DB rows.
     */
    private var destPath: String? = FileManager.getDownloadFileDir()

    private val mInputManagerLazy by lazy {
        // The cast is to a non-null type, so the first read must happen while a context exists, or
        // the cast of null throws.
        context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    /**
     * Request codes matched in onActivityResult; REQUEST_AUTHENTICATION is also passed to
     * startActivityForResult when a device credential is required.
     */
    companion object {
        const val REQUEST_NEW_FOLDER = 4098
        const val REQUEST_MOVE_FILE = 4099
        const val REQUEST_AUTHENTICATION = 200
    }

    /**
     * Disposed in onDestroyView if it is still live.
     */
    private var mFileManagerFilesEvent: Disposable? = null
    /**
     * Run by onBackPressed only when already at the group root, just before it returns false.
     */
    private var mExitCallback: (() -> Unit)? = null

    /**
     * Inflated once and reused, so the list and top bar survive the view being destroyed and
     * recreated.
     */
    private var mFragmentView: View? = null

    /**
     * Null until initView runs; several methods below use it with !! and so require initView to
     * have run first.
     */
    protected var mFileMangerAdapter: FileMangerAdapter? = null

    /**
     * MainScope gives a supervisor job on Dispatchers.Main; onDestroy cancels it, which stops any
     * pending initData load.
     */
    private val mScope: CoroutineScope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = mScope.coroutineContext


    // 列表资源
    private var mDownloadFileBeanList: MutableList<DownloadFileBean> = mutableListOf()

    /**
     * Starts at the group's root path and is changed by folder clicks, onBackPressed and newFolder
     * (which may append a slash).
     */
    protected var mCurrentFolder = FileManager.getGroupPath(mFileGroup)

    /**
     * Recomputed on every read, so it follows each change to mCurrentFolder; equlasPath does the
     * comparison.
     */
    protected val mIsOnRootPath: Boolean
        get() = mCurrentFolder.equlasPath(FileManager.getGroupPath(mFileGroup))

    /**
     * Hook for subclasses; this class calls it with false after moves and folder navigation, and
     * with the inverse of the adapter's edit state.
     */
    open fun setEditMode(editMode: Boolean) {

    }

    /**
     * Receives every checked-count change forwarded from the adapter's onCheckedChanged.
     */
    open fun onSubPageCheck(checkedCount: Int, isAll: Boolean) {}

    /**
     * Clears the top-bar container before inflating into it, so calling this again does not stack
     * bars; the back button leaves the fragment only when onBackPressed reports it is already at
     * the root.
     */
    open fun setTopBar() {
        topbar.removeAllViews()
        View.inflate(context!!, R.layout.view_file_manager_top_bar, topbar)
        fileManagerSubTitle?.text = mFileGroup.groupName
        fileManagerSubBack?.setOnClickListener {
            if (!onBackPressed()) {
                removeFragmentFromActivity()
            }
        }
    }

    /**
     * Called from onViewCreated.
     */
    protected fun initView() {
        val layoutManager = LinearLayoutManager(context!!)
        commonList.layoutManager = layoutManager
        commonList.isNestedScrollingEnabled = true
        // A zero change duration and no change animations make item updates and
        // notifyDataSetChanged redraw in place with no crossfade.
        commonList.itemAnimator!!.changeDuration = 0
        (commonList.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
        // The adapter is given mDownloadFileBeanList as its data.
        mFileMangerAdapter = FileMangerAdapter(context!!, mDownloadFileBeanList)
        commonList.adapter = mFileMangerAdapter

        // The bars are set only after the adapter exists, so subclass overrides of these hooks can
        // use it.
        setTopBar()
        setBottomOperateBar()
    }

    open fun setBottomOperateBar() {}

    /**
     * Only RESULT_OK results are handled; a cancelled move, folder dialog or credential screen
     * changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_MOVE_FILE -> {
                    // A missing extra or null intent gives 0 or null, and only a value of 1 counts
                    // as a successful move.
                    val result = data?.getIntExtra("success", 0)
                    var destPath = data?.getStringExtra("destPath")
                    // A trailing slash is cut before the path is stored, since updateData appends
                    // a file name straight onto destPath.
                    if (destPath != null && destPath.endsWith("/")) {
                        destPath =
                            destPath.subString(0, destPath.length - 1)
                    }
                    if (result == 1) {
                        // When no path came back, the earlier destPath stays in place for
                        // updateData.
                        destPath?.let { this.destPath = it }
                        updateData()
                    } else {
                        context!!.showToast("移动失败!")
                    }
                }
                REQUEST_NEW_FOLDER -> {
                    newFolder(data?.getStringExtra("name").toString())
                }
                // The device credential was confirmed: the checked items go into the privacy
                // directory as in onSucceeded, with the files moved first, then their DB paths
                // rewritten, then the items dropped from the list.
                REQUEST_AUTHENTICATION -> {
                    try {
                        setEditMode(false)
                        val list = mFileMangerAdapter!!.checkedList
                        FileManager.moveFilesOrDirs(
                            FileManager.getPrivacyFileDir()!!,
                            list
                        )
                        updateFilePath(FileManager.getPrivacyFileDir()!!, list)
                        removeItemList(list)
                    } catch (e: Exception) {
                        activity.showToast("验证指纹失败了，将验证密码")
                    }
                }
            }
        }
    }

    /**
     * nextAnim is not used; enter and exit always load the fragment's own two animations.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation {
        return if (enter) {
            AnimationUtils.loadAnimation(
                activity!!,
                R.anim.fragment_enter
            )
        } else {
            AnimationUtils.loadAnimation(
                activity!!,
                R.anim.fragment_out
            )
        }
    }

    /**
     * The view is inflated only once; if it still hangs on an earlier parent it is detached first,
     * because a view may have only one parent.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (null == mFragmentView) {
            mFragmentView = inflater.inflate(R.layout.fragment_file_manager_subpage, null)
        }
        val parent = mFragmentView!!.parent as? ViewGroup
        parent?.removeView(mFragmentView)
        return mFragmentView
    }

    override fun onDestroyView() {
        // Cleared so that getSPlayerOperate returns null once the view is gone.
        mPlayerClickCallback = null
        super.onDestroyView()
        mFileManagerFilesEvent?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    override fun onDestroy() {
        // Cancels every coroutine launched through this fragment, including a load still waiting
        // on IO.
        mScope.cancel()
        super.onDestroy()
    }

    override fun onPause() {
        // One pause right after opening the reader skips closing the fingerprint dialog; every
        // other pause closes it.
        if(mIsReaderOpened){
            mIsReaderOpened = false
            super.onPause()
            return
        }
        getPrivacyManager()?.closeFingerDialog()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Redraws every row on return, so changes made while away (such as isSee reset by the
        // player or reader) show up.
        mFileMangerAdapter?.notifyDataSetChanged()
    }

    /**
     * Order matters: the adapter from initView must exist before the listener is set on it and
     * before data is loaded into it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initView()
        setFileOperateListener()
        initData()
    }

    open fun dealEmptyView() {
        // Returns early when detached, so a callback arriving late does not touch the missing
        // activity.
        if (activity == null) return
        commonList.dealEmptyView(
            R.drawable.file_empty_folder,
            activity!!.getString(R.string.empty_folder),
            context!!.dpToPx(45)
        )
    }

    // 加载本地存储的所有文件
    open fun initData() {
        // GlobalScope's context is empty, so the job and the main dispatcher still come from
        // mScope; the handler only prints errors, so a failed load leaves the old list rather than
        // crashing.
        launch(CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        } + GlobalScope.coroutineContext) {
            // Suspends while getLocalFiles reads on IO, then resumes on the main thread before the
            // adapter is touched.
            val list = getLocalFiles()
            mFileMangerAdapter?.clear()
            mFileMangerAdapter?.addMoreDatas(list)
            mFileMangerAdapter?.notifyDataSetChanged()
            dealEmptyView()
        }
    }

    /**
     * At the download group's root this shows the recent-downloads list; anywhere else it shows
     * the current folder's children, and null children become an empty list.
     */
    open suspend fun getLocalFiles(): MutableList<DownloadFileBean> = withContext(Dispatchers.IO) {
        if (mFileGroup == FileGroup.DOWNLOAD && mIsOnRootPath) FileManager.getRecentDownloads() else FileManager.getChildFiles(File(mCurrentFolder))?.toMutableList() ?: mutableListOf()
    }

    fun onBackPressed(): Boolean {
        // Checks are cleared first, so no selection carries over into the folder being shown.
        mFileMangerAdapter?.cancelCheckAll()
        if (!mIsOnRootPath) {
            //局部返回上一层目录
            val parent = File(mCurrentFolder).parent
            // Returning to the root goes through initData rather than listing the folder directly,
            // so the download group gets its recent-downloads view back.
            if (FileManager.getGroupPath(mFileGroup).equlasPath(
                    parent
                )
            ) {
                // Dispatchers.Main posts the coroutine instead of running it at once, so
                // mCurrentFolder is already the root by the time getLocalFiles reads it.
                initData()
                fileManagerSubTitle?.text = mFileGroup.groupName
                mCurrentFolder = FileManager.getGroupPath(mFileGroup)
                return true
            }
            // Deeper levels are listed right away, newest first by createDateTimeStamp.
            val list = FileManager.getChildFiles(File(parent))
            mFileMangerAdapter?.clear()
            if (list != null && list.isNotEmpty()) {
                mFileMangerAdapter?.addMoreDatas(list.sortedByDescending { it.createDateTimeStamp })
            }
            mFileMangerAdapter?.notifyDataSetChanged()
            dealEmptyView()
            var name: String
            try {
                // The new folder and title come from the first item's parent; when the folder is
                // empty datas[0] throws and the catch uses the parent of mCurrentFolder instead.
                name = File(File(mFileMangerAdapter?.datas!![0].localPath).parent).name
                mCurrentFolder = File(mFileMangerAdapter?.datas!![0].localPath).parent
            } catch (e: Exception) {
                name = File(File(mCurrentFolder).parent).name
                mCurrentFolder = File(mCurrentFolder).parent
            }
            // The hidden privacy folder's raw name is swapped for the localized private-space
            // label.
            if (".Privacy" == name) {
                name = getString(R.string.private_space)
            }
            fileManagerSubTitle?.text = name
            return true
        } else {
            //退出本分组处理
            mExitCallback?.invoke()
            return false
        }
    }

    protected fun setFileOperateListener() {
        // Passes each adapter event to this fragment; folders and files both end in onFileClik,
        // told apart by its flag.
        mFileMangerAdapter?.setOnFileOperateListener(object : FileAdapter.OnFileOperateListener {
            override fun onEditStateChanged(editState: Boolean) {
                // The adapter's new state is inverted before it reaches setEditMode.
                setEditMode(!editState)
            }

            override fun onFileClick(position: Int, data: DownloadFileBean) {
                onFileClik(data, false)
            }

            override fun onFileOpen(data: DownloadFileBean) {
                onFileClik(data, false)
            }

            override fun onFolderClick(position: Int, data: DownloadFileBean) {
                onFileClik(data, true)
            }

            override fun onItemCheck(position: Int, data: DownloadFileBean) {
                mFileMangerAdapter?.checkItem(position, data, false)
            }

            override fun onMoreClick(datas: List<DownloadFileBean>) {
                // The selection must hold at least one item, since the first one sets the name,
                // URL and novel options.
                val firstBean = datas[0]
                // The selection counts as private when the privacy directory's path is contained
                // in the current folder's path.
                val isPrivacy = mCurrentFolder.contains(FileManager.getPrivacyFileDir()!!)
                mCurDownloadFile = firstBean
                // Photo and video options appear only when every selected item matches; m3u8
                // playlists are left out of the video check.
                val isPhoto =
                    datas.all { FileForma.IMG.suffix.contains(it.localPath.toLowerCase().getStrSuffix()) }
                val isVideo =
                    datas.all {
                        val suffix = it.localPath.toLowerCase().getStrSuffix()
                        FileForma.VIDEO.suffix.contains(suffix) && suffix != "m3u8"
                    }
                val isNovel = firstBean.downloadName.toUpperCase().endsWith(".TXT")
                OpretaDownloadFileDialog.builder()
                    .setIshowCopyUrl(firstBean.url.isNotEmpty() && !firstBean.url.startsWith("zjzy"))
                    .setIsMoreFile(datas.size != 1)
                    .setIsPrivacy(isPrivacy)
                    .setIsNovel(isNovel)
                    .setIsPhoto(isPhoto)
                    .setIsVideo(isVideo)
                    .setCanReName(mFileGroup != FileGroup.DOWNLOAD)
                    .setBtnClickCallback(object : OpretaDownloadFileDialog.BtnClickCallback {
                        override fun onReNameBtnClick(dialog: Dialog) {
                            showReNameDialog(firstBean)
                            dialog.dismiss()
                        }

                        override fun onAddBookSelfClick(dialog: Dialog) {
                            // Counts shelf entries with the same local path, so a book already on
                            // the shelf is not added a second time.
                            val count = DBManager.daoSession!!
                                .localNovelBeanDao.queryBuilder()
                                .where(LocalNovelBeanDao.Properties.LocalPath.eq(firstBean.localPath))
                                .build().list().size

                            if (count == 0) {
                                LocalNovelReaderManager.addBookSelf(firstBean)
                            } else {
                                activity.showToast("书架中已存在")
                            }
                            dialog.dismiss()
                        }

                        override fun onCompressFileClick(dialog: Dialog) {
                            // The dialog is left open here.
                            compressFile(firstBean)
                        }

                        override fun onSendFileBtnClick(dialog: Dialog) {
                            try {
                                val intent = Intent(Intent.ACTION_SEND)
                                // The file is shared as a content URI under packageName +
                                // ".fileProvider", and the read grant lets the receiving app open
                                // it.
                                intent.putExtra(
                                    Intent.EXTRA_STREAM,
                                    FileProvider.getUriForFile(
                                        context!!,
                                        context!!.packageName + ".fileProvider",
                                        File(firstBean.localPath)
                                    )
                                )
                                intent.type = File(firstBean.localPath).getMimeType()
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                startActivity(Intent.createChooser(intent, "发送文件"))
                            } catch (e: Exception) {
                                e.toString()
                                // On failure the dialog closes and the method returns before the
                                // send event can be reported.
                                activity.showToast("发送失败")
                                dialog.dismiss()
                                return
                            }
                            // Reached only when the chooser was started without an exception.
                            EventReport()
                                .setTitle("点击发送文件按钮")
                                .setContent(firstBean.downloadName + "\n" + firstBean.url)
                                .report()
                            dialog.dismiss()
                        }

                        override fun onCopyUrlBtnClick(dialog: Dialog) {
                            if (firstBean.url.isNotEmpty()) {
                                val cm = context!!
                                    .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cm.text = firstBean.url
                                activity.showToast("已复制到粘贴板")
                            }
                            dialog.dismiss()
                        }

                        // Shows the save tip in the saving state, inserts each item (through
                        // MediaStoreHelper with the current time, or through MediaStore with its
                        // name as title), then marks success or failure.
                        override fun onImportPhotoAlbum(oneSelf: Boolean) {
                            PictureSaveHelper.showSaveTip(
                                activity!!, mRootLayout, true
                            )
                            PictureSaveHelper.setSaveState(R.id.save_isSvae)
                            try {
                                if (oneSelf) {
                                    datas.forEach {
                                        MediaStoreHelper.insertImageAtTime(activity!!, it.localPath, System.currentTimeMillis())
                                    }
                                } else {
                                    datas.forEach {
                                        MediaStore.Images.Media.insertImage(
                                            activity?.contentResolver,
                                            it.localPath,
                                            it.downloadName,
                                            "download by shark browser"
                                        )
                                    }
                                }
                                PictureSaveHelper.setSaveState(R.id.save_success)
                            } catch (e: Exception) {
                                PictureSaveHelper.setSaveState(R.id.save_fail)
                            } finally {
                                // Runs whether the insert succeeded or not, so the tip always
                                // closes 1.5 s after the result is shown.
                                Handler().postDelayed({
                                    PictureSaveHelper.dismissSaveTip()
                                }, 1500)
                            }
                        }

                        override fun onMove2privateSpace(dialog: Dialog) {
                            try {
                                if (isPrivacy) {
                                    // Each file goes back to its type folder.
                                    datas.groupBy { FileManager.getFileGroupPathBySuffix(it.localPath.getStrSuffix()) }.forEach { (dir, files) ->
                                    FileManager.moveFilesOrDirs(
                                        dir,
                                        files
                                    )
                                    updateFilePath(dir, files)
                                    }
                                    removeItemList(datas)
                                    setEditMode(false)
                                } else {
                                    // The listener must be set before authentication starts,
                                    // because the actual move happens in its onSucceeded or,
                                    // through a credential screen, in onActivityResult.
                                    setOnAuthenticationListener()
                                    getPrivacyManager()?.moveFileToPrivateSpace()
                                }
                            } catch (e: java.lang.Exception) {
                                // The toast is posted to the handler's looper rather than shown
                                // inside the catch.
                                Handler().post {
                                    context!!.showToast("移动失败")
                                }
                            }
                            dialog.dismiss()
                        }

                    }).show(activity!!)
            }

            override fun onItemRemoved(data: DownloadFileBean) {
                // Every removed row rechecks whether the empty-folder view should appear.
                dealEmptyView()
            }

            override fun onCheckedChanged(checkedCount: Int, isAll: Boolean) {
                onSubPageCheck(checkedCount, isAll)
            }

            override fun onDataChanged() {}
        })
    }

    // 已有勾选项时，点击文件夹只勾选而不进入
    private fun isCheckedOnClick(data: DownloadFileBean): Boolean {
        // Returning true makes onFileClik stop before it would open the folder.
        val checkedList = mFileMangerAdapter?.checkedList
        if (checkedList != null && checkedList.size > 0) {
            val datas = mFileMangerAdapter?.datas
            if (datas != null) {
                val index = datas.indexOf(data)
                mFileMangerAdapter?.checkItem(index, data, true)
                return true
            }
        }
        return false
    }

    /**
     * Finds the first listed item with the same URL; a null argument gives null without reading
     * the list.
     */
    private fun findDownloadFileBeanInList(downloadFileBean: DownloadFileBean?): DownloadFileBean? {
        if (downloadFileBean == null) {
            return null
        }
        return (0 until mFileMangerAdapter!!.datas.size)
            .map { mFileMangerAdapter!!.datas[it] as DownloadFileBean }
            .firstOrNull { it.url == downloadFileBean.url }
    }

    private fun moveFileToDirectory() {
        // Requires srcPaths to be set; nothing happens when there are no sources or no
        // destination.
        if (srcPaths!!.isNotEmpty() && !destPath.isNullOrEmpty()) {
            try {
                srcPaths?.forEach {
                    // A source whose parent already is destPath, with or without a trailing slash,
                    // is left where it is.
                    if (File(it).parent + "/" != destPath && File(it).parent != destPath) {
                        val time = System.currentTimeMillis()
                        FileUtils.moveToDirectory(File(it), File(destPath), false)
                        logTagged("ttt", "time" + (System.currentTimeMillis() - time))
                    }
                }
            } catch (e: Exception) {
                activity.showToast("文件移动失败")
            }
        }
    }

    private fun setOnAuthenticationListener() {
        // Every callback first checks that the activity still exists and is not destroyed, because
        // authentication can finish after the user has left.
        getPrivacyManager()?.setOnAuthenticationListener(object : PrivacyManager.OnAuthentication {
            override fun onError(errMsgId: Int, errString: CharSequence?) {
                if (activity != null && activity?.isDestroyed != true) {
                    activity?.showToast("验证指纹失败了，将验证密码")
                }
            }

            override fun onSucceeded(
                success: Boolean,
                result: FingerprintManagerCompat.AuthenticationResult?
            ) {
                if (activity != null && activity?.isDestroyed != true) {
                    try {
                        setEditMode(false)
                        val list = mFileMangerAdapter!!.checkedList
                        // The files move first and the DB paths are rewritten after; a name clash
                        // in the privacy folder gets its own toast.
                        FileManager.moveFilesOrDirs(FileManager.getPrivacyFileDir()!!, list)
                        updateFilePath(FileManager.getPrivacyFileDir()!!, list)
                        removeItemList(list)
                    } catch (e: FileUtils.FileExistsException) {
                        activity.showToast("移动失败,文件已存在")
                    } catch (e: Exception) {
                        activity.showToast("移动失败")
                    }
                }
            }

            override fun onFailed() {
                if (activity != null && activity?.isDestroyed != true) {
                    activity.showToast("验证失败,再试一次")
                }
            }

            override fun onCredentialRequired(intent: Intent) {
                if (activity != null && activity?.isDestroyed != true) {
                    // The answer comes back in onActivityResult as REQUEST_AUTHENTICATION and is
                    // moved there.
                    startActivityForResult(intent, REQUEST_AUTHENTICATION)
                }
            }

            override fun onHelp(helpMsgId: Int, helpString: CharSequence?) {}
        })
    }

    /**
     * Confirming renames the file on disk first, then the novel record for .txt files, then the
     * matching rows in the list, then the matching DB row.
     */
    private fun showReNameDialog(bean: DownloadFileBean) {
        val dialog = CommonEditDialog(activity!!)

        dialog.setBtnClickCallback(object : CommonEditDialog.BtnClickCallback {
            override fun onCancelBtnClick(dialog: Dialog) {
                dialog.dismiss()

            }

            override fun onConfirmBtnClick(dialog: CommonEditDialog) {
                val localPath = bean.localPath
                val newPath = reNameFileName(bean.localPath, dialog.getMessageText())
                try {
                        if (newPath == null) {
                            // A failed rename returns here, but finally still closes the dialog
                            // and refreshes the list.
                            return
                        }

                    if (localPath.endsWith(".txt", true)) {
                        FileManager.renameWithNovel(localPath, newPath)
                    }
                        // The list rows are matched by their old path, so every row showing this
                        // file gets the new path and name.
                        mFileMangerAdapter?.datas!!.filter {
                            it.localPath == localPath
                        }.forEach {
                            it.localPath = newPath
                            it.downloadName = newPath.getFileName()
                        }

                    val session = DBManager.daoSession!!
                    // The download's row is found by its path, also for a row listed from its file.
                    session.downloadFileBeanDao.queryBuilder()
                        .where(DownloadFileBeanDao.Properties.LocalPath.eq(localPath))
                        .build().list().let { list ->
                            if (list.size > 0) {
                                list[0].apply {
                                    if (newPath != null) {
                                        downloadName = newPath.getFileName()
                                        this.localPath = newPath
                                    }
                                }.also { item ->

                                    session.downloadFileBeanDao.dbUpdate(item)
                                }
                            }
                        }
                } catch (e: Exception) {
                    context!!.showToast("重命名失败")
                } finally {

                    dialog.dismiss()
                    mFileMangerAdapter?.notifyDataSetChanged()
                }
            }
        })
        dialog.show()
        dialog.setTitleMessage("重命名")
        dialog.setTextHint("重命名")
    }

    //文件移动
    private fun updateFilePath(destPath: String, list: List<DownloadFileBean>) {
        // Only items with a nonzero id, meaning rows stored in the DB, are touched; each row is
        // reloaded by id and its path set to the destination plus the file name, passed through
        // checkPathFormat.
        list.forEach {
            val file = File(it.localPath)
            if (it.id != null && it.id != 0L) {
                DBManager.daoSession?.let { session ->
                    session.downloadFileBeanDao?.load(it.id)?.let { fileBean ->
                        fileBean.localPath =
                            FileManager.checkPathFormat(destPath + "/" + file.name)
                        DBManager.daoSession?.downloadFileBeanDao?.dbUpdate(fileBean)
                    }
                }

                // The novel record is renamed from the bean's old path, which this method leaves
                // unchanged.
                if (it.localPath.endsWith(".txt", true)) {
                    FileManager.renameWithNovel(
                        it.localPath,
                        FileManager.checkPathFormat(destPath + "/" + file.name)
                    )
                }
            }
        }

    }

    private fun removeItemList(datas: List<DownloadFileBean>) {
        // Iterates over a copy, because the list passed in can be the adapter's own checked list,
        // which removeItem may change.
        datas.toList().forEach {
            mFileMangerAdapter!!.removeItem(it)
            mFileMangerAdapter!!.refreshCheckedCount()
        }
    }

    open fun onFileClik(data: DownloadFileBean, isFolder: Boolean) {
        // Opening a folder lists its children, resets the checked count, leaves edit mode and
        // updates the title and mCurrentFolder.
        if (isFolder) {
            if (isCheckedOnClick(data)) {
                return
            }
            mCurDownloadFile = data
            val list = FileManager.getChildFiles(File(data.localPath))
            mFileMangerAdapter?.clear()
            mFileMangerAdapter?.addMoreDatas(list)
            mFileMangerAdapter?.notifyDataSetChanged()
            mFileMangerAdapter?.refreshCheckedCount()
            setEditMode(false)
            fileManagerSubTitle?.text = File(data.localPath).name
            try {
                mCurrentFolder = data.localPath
                dealEmptyView()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return
        }
        // Files are dispatched by lowercase suffix, and the first FileForma that matches wins,
        // checked in the order written.
        val suffix = data.localPath.getStrSuffix().toLowerCase()
        when {
            FileForma.APK.suffix.contains(suffix) -> {
                (activity as? BaseActivity)?.let { File(data.localPath).installApk(it) }
            }
            FileForma.TXT.suffix.contains(suffix) -> readNovel(data)
            FileForma.MUSIC.suffix.contains(suffix) -> playVideo(data)
            FileForma.VIDEO.suffix.contains(suffix) -> playVideo(data)
            FileForma.RAR.suffix.contains(suffix) -> {
                // Archives are unpacked only from the FileManagerSubFragment subclass.
                if (this is FileManagerSubFragment) {
                    unzipFiles(data)
                }
            }
            FileForma.HTM.suffix.contains(suffix) -> openHtmlFile(data)
            // Images open in PictureModeFragment over the activity's whole content view.
            FileForma.IMG.suffix.contains(suffix) -> {
                (context as Activity).addFragment(
                    android.R.id.content,
                    PictureModeFragment.newInstance(data.localPath)
                )
            }
            FileForma.JS.suffix.contains(suffix) -> {
                ImportJsExtendDialog(context!!, data.downloadName) {
                    // The import is skipped if the fragment has lost its activity by the time the
                    // dialog is confirmed.
                    ImportExtendFile.importJsExtend(
                        File(data.localPath),
                        activity
                            ?: return@ImportJsExtendDialog
                    )
                }.show()
            }
            else -> openByTreadApp(data)
        }
    }

    private fun updateData() {
        // Runs after a successful move: each checked item leaves the list and its novel record and
        // DB row are brought in line with destPath.
        val collect = mFileMangerAdapter!!.checkedList
        val session = DBManager.daoSession!!
        collect.toList().forEach {
            mFileMangerAdapter!!.removeItem(it)
            mFileMangerAdapter!!.refreshCheckedCount()
            val localPath = it.localPath
            // 取出带前导 / 的文件（夹）名
            val fileName = if (it.localPath.endsWith("/")) {
                localPath.subString(0, localPath.length - 1).subString(
                    localPath.subString(0, localPath.length - 1).lastIndexOf('/')
                )
            } else {
                localPath.subString(it.localPath.lastIndexOf('/'))
            }
            if (localPath.toUpperCase().endsWith(".TXT")) {
                FileManager.renameWithNovel(
                    localPath, FileManager.checkPathFormat(destPath + fileName), true
                )
            }
            // Only a move into the download directory keeps the DB row, with its new path; a move
            // anywhere else deletes the row.
            if (destPath != null && destPath!!.equlasPath(FileManager.getDownloadFileDir())) {
                it.localPath = FileManager.checkPathFormat(destPath + fileName)
                session.downloadFileBeanDao.dbUpdate(it)
            } else {
                session.downloadFileBeanDao.dbDelete(it)
            }
        }
        setEditMode(false)
        mFileMangerAdapter?.notifyDataSetChanged()
    }

    private fun newFolder(folderName: String): DownloadFileBean? {
        // Adds the slash to mCurrentFolder itself, so the change lasts beyond this call.
        if (!mCurrentFolder.endsWith("/")) {
            mCurrentFolder = mCurrentFolder + "/"
        }
        var bean: DownloadFileBean? = null
        val file = File(mCurrentFolder + folderName + "/")
        if (file.exists()) {
            activity.showToast("文件夹已存在")
        } else if (file.mkdirs()) {
            // The new folder is shown at once but not saved to the DB; its URL is "zjzy" plus the
            // folder's modified time, and it is always placed in the DOWNLOAD group.
            bean = DownloadFileBean()
            bean.downloadName = folderName
            bean.localPath = mCurrentFolder + folderName + "/"
            bean.state = DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
            bean.fileGroup = FileGroup.DOWNLOAD.name
            bean.totalSize = 0L
            bean.url = "zjzy" + file.lastModified()
            bean.createTime = System.currentTimeMillis().toString()
            bean.createDateTimeStamp = System.nanoTime()
            mFileMangerAdapter?.addLastItem(bean)
            dealEmptyView()
        } else {
            activity.showToast("文件夹创建失败")
        }
        // Null means the folder already existed or could not be created.
        return bean
    }

    protected open fun compressFile(data: DownloadFileBean) {
        // The zip name keeps the text before the first dot, for example "a.b.mp4" gives "a.zip"
        // and "notes" gives "notes.zip"; the zip is written next to the source.
        val fileName = if (data.downloadName.contains(".")) {
            data.downloadName.substring(0, data.downloadName.indexOf(".")) + ".zip"
        } else {
            data.downloadName + ".zip"
        }
        val outFilePath = File(data.localPath).parent!!.toString() + "/" + fileName
        FileUnpackProgress.startCompress(context)
        // The compression runs on a new thread, and the listener hands the result back to the UI
        // thread.
        Thread(Runnable {
            ZipCompressor.compress(
                arrayListOf(File(data.localPath)),
                File(outFilePath),
                onCompressListener(outFilePath, fileName)
            )
        }).start()
    }

    private fun onCompressListener(outFilePath: String, outFileName: String) =
        object : CompressListener {
            override fun onSuccess() {
                activity?.runOnUiThread {
                    FileUnpackProgress.dismissCompress(R.id.save_success)
                    // The new zip is added to the list with only a name and a path, so it has no
                    // id and is not stored in the DB.
                    mFileMangerAdapter?.addLastItem(DownloadFileBean().apply {
                        downloadName = outFileName
                        localPath = outFilePath
                    })
                    dealEmptyView()
                }
            }

            override fun onError(e: Throwable?) {
                // Without an activity neither outcome is shown, since nothing is posted.
                activity?.runOnUiThread {
                    FileUnpackProgress.dismissCompress(R.id.save_fail)
                }
            }
        }

    // 从数据库中找出位于公共目录下、且不与待移动路径冲突的文件夹
    private fun getRemovebleFolder(srcPaths: Array<String>): List<DownloadFileBean> {
        // Starts from every DB row that is an existing directory under the download directory.
        val list = DBManager.daoSession!!.downloadFileBeanDao.dbLoadAll()
            .filter { File(it.localPath).isDirectory }
            .filter { it.localPath.startsWith(FileManager.getDownloadFileDir()!!) }
            .toMutableList()
        for (path in srcPaths) {
            if (File(path).isDirectory) {
                // A source folder and everything under it are removed from the choices, so a
                // folder is never offered as a target inside itself.
                list.removeAll(list.filter { it.localPath == path || it.localPath.startsWith(path) })
            }
            if (!mIsOnRootPath) {
                // Below the root, each source's current parent is removed as well; for example the
                // row "/d/A/" is trimmed to "/d/A", which equals the parent of "/d/A/x.mp4", so it
                // is dropped.
                list.removeAll(list.filter {
                    val localPath = if (it.localPath.endsWith("/")) {
                        it.localPath.substring(0, it.localPath.length - 1)
                    } else {
                        it.localPath
                    }
                    localPath == File(path).parentFile.absolutePath
                })
            }
        }
        return list
    }

    /**
     * Returns null once onDestroyView has run.
     */
    fun getSPlayerOperate(): PlayerClickCallback? {
        return mPlayerClickCallback
    }

    fun setSPlayerOperate(callback: PlayerClickCallback?) {
        mPlayerClickCallback = callback
    }

    /**
     * The callback is run when the back action is taken at the group's root.
     */
    fun setExitCallback(callback: () -> Unit) {
        mExitCallback = callback
    }

    private fun openHtmlFile(data: DownloadFileBean) {
        // The check answers through a callback, so isAdded is tested again before the context is
        // used.
        FileManager.isBookmarkFile(data.localPath) { isBookmark ->
            if (!isAdded) {
                return@isBookmarkFile
            }
            if (isBookmark) {
                ImportExtendFile.showImportBookmarkPanel(context!!, File(data.localPath))
            } else {
                val intent = Intent()
                intent.putExtra("url", "file://" + data.localPath)
                activity?.setResult(Activity.RESULT_OK, intent)
                activity?.finish()
            }
        }
    }

    /**
     * Passed to PlayerManager.play; entering the player hides the floating window and leaving it
     * shows the window again, only if the window was created.
     */
    private var mPlayerClickCallback: PlayerClickCallback? =
        object : PlayerClickCallback {
            override fun onPlayerExit() {
                showFloatWindow(true, false)
            }

            override fun onDownloadClick(
                videoPath: String,
                videoName: String,
                url: String?
            ) {

            }

            override fun onShareClick(
                videoPath: String,
                videoName: String,
                url: String?,
                text: String
            ) {

            }

            override fun onPlayComplete() {

            }
            override fun onPlayerEnter() {

                showFloatWindow(false, false)

            }

            private fun showFloatWindow(show: Boolean, hasSubTitle: Boolean) {
                if (FloatingWindow.isCreate()) {
                    FloatingWindow.getInstance().temShowFloatWindow(show, hasSubTitle, context!!)
                }
            }

            override fun onVideoSuccess() {
            }

            override fun onDismiss() {
            }
        }

    protected fun openByTreadApp(data: DownloadFileBean) {
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            // From Android N a content URI with a read grant is used; older versions get a plain
            // file URI and a new-task flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                intent.setDataAndType(
                    FileProvider.getUriForFile(
                        activity!!,
                        "com.zendarel.sharkbrowser.fileProvider",
                        File(data.localPath)
                    ),
                    File(data.localPath).getMimeType()
                )
            } else {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.setDataAndType(
                    Uri.fromFile(File(data.localPath)),
                    File(data.localPath).getMimeType()
                )
            }
            activity!!.startActivity(intent)
            Intent.createChooser(intent, "请选择打开方式")
        } catch (e: Exception) {
            // Any failure to start an activity, such as no app for this MIME type, ends in the
            // unsupported-type toast.
            activity.showToast("暂不支持该类型")
        }
    }

    private fun getPrivacyManager(): PrivacyManager? {
        return mPrivacyManagerLazy
    }

    /**
     * Returns the new path, or null when the source is missing, the trimmed name is blank, or the
     * rename fails or throws.
     */
    private fun reNameFileName(
        filePath: String,
        newFileName: String?
    ): String? {
        var path = filePath
        val file = File(filePath)
        if (!file.exists()) {
            activity?.showToast("源文件不存在")
            return null
        }
        // newFileName must not be null; trimming drops every character up to and including the
        // space at both ends.
        val newName = newFileName!!.trim { it <= ' ' }
        if ("" != newName) {
            // A directory has its trailing slashes removed and its last segment replaced; a file
            // keeps the extension found at the last dot in its path.
            val newPath = if (file.isDirectory) {
                if (filePath.endsWith("/")) {
                    path = filePath.trimEnd('/')
                }
                path.subString(0, path.lastIndexOf("/")) + "/" + newName
            } else {
                filePath.subString(0, filePath.lastIndexOf("/")) + "/" + newName +
                        filePath.subString(filePath.lastIndexOf("."))
            }
            val toFile = File(newPath)
            if (!file.exists()) {
                return null
            }
            try {
                if (!file.renameTo(toFile)) {
                    activity?.showToast("修改失败")
                    return null
                }
                activity?.showToast("修改成功")
                if (file.isDirectory) {
                    val list = FileManager.getChildFiles(File(mCurDownloadFile?.localPath))
                    mFileMangerAdapter?.clear()
                    mFileMangerAdapter?.addMoreDatas(list)
                    mFileMangerAdapter?.notifyDataSetChanged()
                }
                return newPath
            } catch (e: Exception) {
                activity?.showToast("修改失败")
                return null
            }
        }
        return null
    }

    protected fun getMInputManager(): InputMethodManager {
        return mInputManagerLazy
    }

    private fun playVideo(data: DownloadFileBean) {
        // Any current playback is stopped first, so only one item plays.
        if (PlayerManager.isPlaying()) {
            PlayerManager.stop()
        }

        PlayerManager.play(
            this.activity!!,
            data.url,
            data.localPath,
            data.downloadName,
            true,
            false,
            mPlayerClickCallback
        )
        try {
            val session = DBManager.daoSession
            // The item is marked as seen and saved; a failure to save is ignored, so playback is
            // not affected.
            data.isSee = 0
            session!!.downloadFileBeanDao?.dbSave(data)
        } catch (e: Exception) {
        }
    }

    private fun readNovel(data: DownloadFileBean) {
        // The reader needs its plugin; without it an install is offered instead of opening the
        // file.
        if (PluginStatusManager.isPluginInstalled(PluginEnum.READER.model)) {
            // Set before the jump so that the pause it causes keeps the fingerprint dialog open.
            mIsReaderOpened = true
            LocalNovelReaderManager.jumpLocalNovelReader(activity!!, data)
            try {
                val session = DBManager.daoSession
                data.isSee = 0
                session!!.downloadFileBeanDao?.dbSave(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            PluginInstaller().pilotInstall(context!!, PluginEnum.READER)
        }

    }
}
