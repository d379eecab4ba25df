/*
 * Builds the file manager home screen and routes its taps to tools, file groups and a protected
 * private space. Each FileGroup with a nonzero icon becomes a tile in a WeightFlowLayout, and
 * per-group and overall sizes are counted on background threads before results go back to the
 * views. onViewCreated builds the tiles, then wires the listeners and the RxBus subscription, then
 * the transfer button, because each step looks views up in the inflated layout. RxBus
 * FileManagerEvent messages rebuild the tiles or recount the totals. Private space opens after a
 * fingerprint success, or after a credential screen returns RESULT_OK to onActivityResult.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.manager.SupportRequestManagerFragment
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.emus.FileGroup
import androidx.core.view.children
import com.zendarel.sharkbrowser.dialog.FileTransportDialog
import com.zendarel.sharkbrowser.event.EnabledEvent
import com.zendarel.sharkbrowser.event.FileManagerEvent
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.forEachChild
import com.zendarel.sharkbrowser.ext.formatSize
import com.calsavik.ext.toastOnBottom
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.manager.GuideManager
import com.zendarel.sharkbrowser.manager.PrivacyManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.customview.WeightFlowLayout
import com.calsavik.base.GAManager
import com.calsavik.base.util.RxBus
import com.calsavik.ext.wifiAvailable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Acts as a CoroutineScope by handing out the context of its own MainScope.
 */
class FileManagerFragment : Fragment(), CoroutineScope {

    /**
     * 监听 文件管理界面更改状态
     */
    private var mFileManagerFilesEvent: Disposable? = null

    /**
     * Main-thread scope whose context backs the coroutineContext override below.
     */
    private val mScope = MainScope()

    /**
     * Lazy, so the context is read on first use, which happens in click handlers and onDestroy. If
     * context is null then, the null result is what lazy keeps, and every later call through
     * mPrivacyManager?. is skipped.
     */
    private val mPrivacyManager by lazy {
        context?.let { PrivacyManager(it) }
    }


    /**
     * 子界面
     */
    private var mSubFragment: FileManagerBaseFragment? = null

    /**
     * 内容界面
     */
    private var mView: View? = null

    override val coroutineContext: CoroutineContext
        get() = mScope.coroutineContext

    /**
     * 初始化文件传输
     */
    private fun initFileTransport() {

        // Wi-Fi availability is read at tap time and passed to the dialog, so the dialog reflects
        // the connection at the moment it opens.
        requireView().findViewById<ImageView>(R.id.file_transmission).setOnClickListener {
            FileTransportDialog(requireActivity(), requireContext().wifiAvailable()).show()
            GAManager.Builder().setCategory("文件小工具-新").setAction("wifi传输功能点击").submit()
        }
    }

    /**
     * Registered on each privacy tile tap, just before enterPrivacyMode. Every callback first
     * returns if the activity is gone or destroyed, since toasts and starting activities need a
     * live host.
     */
    private fun setOnAuthenticationListener() {
        mPrivacyManager?.setOnAuthenticationListener(object : PrivacyManager.OnAuthentication {

            override fun onFailed() {
                if (activity == null || activity?.isDestroyed == true) {
                    return
                }
                activity?.toastOnBottom("验证失败,再试一次")
            }

            override fun onError(errMsgId: Int, errString: CharSequence?) {
                if (activity == null || activity?.isDestroyed == true) {
                    return
                }
                activity?.toastOnBottom("验证指纹失败了，将验证密码")
            }

            override fun onHelp(helpMsgId: Int, helpString: CharSequence?) {

            }

            // Only a fingerprint success opens the space here. The credential path reaches
            // enterPrivateSpace through onActivityResult instead.
            override fun onSucceeded(
                fromFingerprint: Boolean,
                result: FingerprintManagerCompat.AuthenticationResult?
            ) {
                if (activity == null || activity?.isDestroyed == true) {
                    return
                }
                if (fromFingerprint) {
                    enterPrivateSpace()
                }
            }

            // Launched from the fragment, so the result comes back to this fragment's
            // onActivityResult, tagged with REQUEST_CODE_AUTH.
            override fun onCredentialRequired(intent: Intent) {
                if (activity == null || activity?.isDestroyed == true) {
                    return
                }
                startActivityForResult(intent, REQUEST_CODE_AUTH)
            }
        })
    }

    companion object {
        fun newInstance() = FileManagerFragment()

        /**
         * onActivityResult tells the credential result from the OCR result by this request code.
         */
        const val REQUEST_CODE_AUTH = 200
    }

    private fun initView() {
        initFileGroupState()
    }

    /**
     * 计算文件分组的大小
     */
    private fun countGroupFileSize() {
        // The tiles are taken on the main thread, which may rebuild the layout meanwhile.
        val tiles = requireView().findViewById<WeightFlowLayout>(R.id.fileGroupLayout).children.toList()
        // Counting runs off the main thread. The Anko async context is handed to each tile's
        // counter, so a counter can post its result back to the UI.
        doAsync {
            tiles.forEach(GroupFileSizeCounter(this@doAsync))
        }
    }

    /**
     * 计算所有文件大小
     */
    private fun countTotalSize() {
        // Sums every group that has a tile. FileManager.getCount gives size first and count
        // second, so groups giving (1024, 3) and (2048, 5) show a size of 3072 bytes formatted and
        // a count of 8.
        doAsync {
            var fileCount = 0
            var fileSize = 0L
            FileGroup.values().forEach { fileGroup ->
                if (fileGroup.icon != 0) {
                    val result = FileManager.getCount(fileGroup)
                    fileSize += result.first
                    fileCount += result.second
                }
            }
            // The view may be gone by the time counting ends, so each lookup is null-safe and does
            // nothing in that case.
            uiThread {
                view?.findViewById<TextView>(R.id.file_group_size)?.apply {
                    text = fileSize.formatSize(0)
                }
                view?.findViewById<TextView>(R.id.file_group_count)?.apply {
                    text = "${fileCount}个"
                }
            }
        }
    }

    /**
     * Returns without any message if the fragment is detached or there is no private directory.
     * The sub-fragment is placed over the activity's content, and its refresh hook recounts the
     * group tiles.
     */
    private fun enterPrivateSpace() {
        if (!isAdded) {
            return
        }
        if (FileManager.getPrivacyFileDir() == null) {
            return
        }
        mSubFragment = FileManagerPrivacyFragment(FileGroup.PRIVACY).apply {
            setOnRefresh {
                countGroupFileSize()
            }
        }
        activity?.let { fragmentActivity ->
            mSubFragment?.let { fragment ->
                fragmentActivity.addFragment(android.R.id.content, fragment)
            }
        }
    }

    private fun initEvent() {
        // 点击了隐私空间
        requireView().findViewById<ImageView>(R.id.file_group_privacy).setOnClickListener {
            setOnAuthenticationListener()
            mPrivacyManager?.enterPrivacyMode()
            GAManager.Builder().setCategory("文件小工具-新").setAction("私密空间功能点击").submit()
        }

        // 点击了回收站
        requireView().findViewById<ImageView>(R.id.file_group_recycle).setOnClickListener(
            RecycleClickListener(
                this
            )
        )

        // 点击了OCR识别
        requireView().findViewById<ImageView>(R.id.file_group_tool_ocr).setOnClickListener(
            OcrClickListener(
                this
            )
        )

        // 点击了图片处理
        requireView().findViewById<ImageView>(R.id.file_group_tool_image).setOnClickListener(
            ImageClickListener(
                this
            )
        )

        // 点击了压缩器
        requireView().findViewById<ImageView>(R.id.file_group_tool_compression).setOnClickListener(
            CompressionClickListener(
                this
            )
        )

        // 点击了视频提取
        requireView().findViewById<ImageView>(R.id.file_group_tool_video).setOnClickListener(
            VideoClickListener(
                this
            )
        )
        // 监听 更新ui
        mFileManagerFilesEvent?.dispose()
        // The old subscription is disposed first, so a second onViewCreated on the cached view
        // does not leave two live subscriptions that handle each event twice.
        mFileManagerFilesEvent =
            RxBus.observe(FileManagerEvent::class.java).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Events can arrive after the view is destroyed, and both actions below need
                    // the view.
                    if (view == null) {
                        return@subscribe
                    }
                    when (it.action) {
                        FileManagerEvent.ACTION_REFRESH_GROUPS -> {

                            initFileGroupState()
                        }
                        FileManagerEvent.ACTION_COUNT_TOTAL_SIZE -> {
                            countTotalSize()
                        }
                    }
                }
    }

    /**
     * 初始化文件分组入口
     */
    private fun initFileGroupState() {
        // Clears old tiles, so rebuilding after a refresh event or notifySuccessDataChanged does
        // not add duplicates.
        if (requireView().findViewById<WeightFlowLayout>(R.id.fileGroupLayout).childCount > 0) {
            requireView().findViewById<WeightFlowLayout>(R.id.fileGroupLayout).removeAllViews()
        }
        FileGroup.values().forEach { fileGroup ->
            if (fileGroup.icon == 0) {
                return@forEach
            }
            // Inflated with no parent, so it gets no layout params from a root. Explicit
            // wrap_content margin params are built below for the flow layout. The tag ties the
            // tile to its group.
            val view = View.inflate(requireContext(), R.layout.item_file_type, null)
            view.setTag(R.id.file_group_tag, fileGroup)
            view.findViewById<ImageView>(R.id.file_group_icon).setImageResource(fileGroup.icon)
            view.findViewById<TextView>(R.id.file_group_name).text = fileGroup.groupName
            view.setOnClickListener(FileGroupItemClickListener(fileGroup, this))
            val layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            requireView().findViewById<WeightFlowLayout>(R.id.fileGroupLayout).addView(
                view,
                layoutParams
            )
        }
        // 计算分组大小
        countGroupFileSize()

        // 统计文件总个数与总大小
        countTotalSize()
    }

    /**
     * The two cases are checked one after the other. The picture extra is read for any result, but
     * it is only used with the OCR request code and RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 验证密码成功
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_AUTH) {
            enterPrivateSpace()
        }
        val picture = data?.getByteArrayExtra(net.telsario.zxing.ui.CaptureActivity.EXTRA_PICTURE)
        if (resultCode == Activity.RESULT_OK && requestCode == OcrClickListener.REQUEST_CODE_OCR && picture != null) {
            activity?.addFragment(android.R.id.content, net.telsario.zxing.ui.PictureFragment(picture))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The inflated view is kept and reused when the fragment's view is created again. It is
        // removed from its old parent first, because a view with a parent cannot be added again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_download, null)
        }
        mView?.parent?.let {
            if (it is ViewGroup) {
                it.removeView(mView)
            }
        }
        return mView
    }

    /**
     * PrivacyManager is torn down before super. The RxBus subscription is disposed only if still
     * live, so stray events stop.
     */
    override fun onDestroy() {

        mPrivacyManager?.destory()
        super.onDestroy()
        // 释放 事件监听
        mFileManagerFilesEvent?.run {
            if (!this.isDisposed) {
                this.dispose()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initView()
        initEvent()
        initFileTransport()
    }

    /**
     * 交给当前显示的子界面处理返回，已处理时返回 true
     */
    fun cancleSelect(): Boolean {
        // If the top fragment is Glide's SupportRequestManagerFragment, back is handed to the
        // private space fragment. If it is a FileManagerBaseFragment, that fragment decides. Every
        // other case returns false, so the caller handles back itself.
        when (activity?.supportFragmentManager?.fragments?.last()) {
            is SupportRequestManagerFragment -> {
                return mSubFragment?.onBackPressed() ?: false
            }
            is FileManagerBaseFragment -> {
                if ((activity?.supportFragmentManager?.fragments?.last() as FileManagerBaseFragment).onBackPressed()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * 通知文件管理界面 数据已变更，重新初始化文件分组
     */
    fun notifySuccessDataChanged() {
        initFileGroupState()
    }

    fun showGuide() {
        // Posted so the button's width and height are measured before the guide offsets are
        // computed from them. Nothing shows once the key_notify_transmission setting is false.
        // EnabledEvent(false) goes out on RxBus before the guide is shown.
        requireView().findViewById<ImageView>(R.id.file_transmission).post(Runnable {
            if (SettingsManager.getValue("key_notify_transmission", true)) {
                RxBus.post(EnabledEvent(false))
                var view = ImageView(requireContext())
                view.setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.guide_file_transmission)
                )
                GuideManager.showGuide(
                    requireActivity(), requireView().findViewById<ImageView>(R.id.file_transmission),
                    "key_notify_transmission", GuideManager.GuideViewComponent(
                        view, 3,
                        -dpToPx(requireView().findViewById<ImageView>(R.id.file_transmission).width) / 2 * 1,
                        60 + dpToPx(requireView().findViewById<ImageView>(R.id.file_transmission).height),
                        Gravity.TOP
                    )
                )
            }
        })
    }
}
