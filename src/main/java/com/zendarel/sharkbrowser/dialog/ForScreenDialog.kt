/*
 * Shows a bottom-anchored dialog that asks the Lelink SDK to browse for cast devices, lists them,
 * and casts videoLink to the device the user taps. onCreate registers browserListener and starts
 * browsing. Each result is posted through mHander and merged into EquipmentAdapter by
 * loadDeviceList, and mIsLoading is cleared. The refresh button and pull-to-refresh restart the
 * search and schedule a 3.5 second not-found hint. dismiss stops browsing and drops the listener
 * reference.
 */
package com.zendarel.sharkbrowser.dialog

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hpplay.sdk.source.api.IConnectListener
import com.hpplay.sdk.source.api.LelinkPlayerInfo
import com.hpplay.sdk.source.api.LelinkSourceSDK
import com.hpplay.sdk.source.browse.api.IBrowseListener
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.screenHeight
import com.zendarel.sharkbrowser.ext.screenWidth
import com.calsavik.ext.dpToPx
import com.zendarel.sharkbrowser.module.player.PlayerManager
import com.calsavik.ext.ContextUtils
import com.calsavik.ext.logTagged
import kotlinx.android.synthetic.main.dialog_forscreen.*
import kotlinx.android.synthetic.main.item_equipment.view.*

/**
 * 乐播投屏选择弹窗
 */
class ForScreenDialog(
    val context: Activity,
    private val videoLink: String? = null,
    private val isLocal: Boolean = false,
    private var mIsLoading: Boolean = false,
    private var hor: Boolean = false
) : Dialog(context, R.style.commonDialog) {

    /**
     * 投屏设备列表
     */
    private var mEquipmentAdapter: EquipmentAdapter? = null

    /**
     * handler
     */
    private var mHander = Handler()

    /**
     * 设备发现监听
     */
    private var browserListener: IBrowseListener? = object : IBrowseListener {
        /**
         * @param resultCode  1: 搜索成功
         * @param list devices list
         */
        override fun onBrowse(resultCode: Int, list: List<LelinkServiceInfo>?) {
            // The SDK may call this on any thread. The work is posted to mHander so views are
            // touched on the thread that built the dialog and created the handler.
            logTagged("LelinkSourceSDK", "resultCode$resultCode")
            mHander.post {
                when (resultCode) {
                    // A code of 1 is a successful search. The list is asserted non-null, so a
                    // success with a null list throws inside the posted block. Codes other than 1
                    // and -1 are ignored.
                    1 -> {
                        //显示设备连接列表
                        loadDeviceList(list!!)
                        mHander.removeMessages(0)
                        mIsLoading = false
                    }
                    -1 -> {
                        // On -1 the refresh animation ends as failed, and the rows already shown
                        // are left untouched.
                        loadSmartLayout.finishRefresh(false)
                        mHander.removeMessages(0)
                        mIsLoading = false
                    }
                }
            }
        }

    }

    /**
     * 设备连接状态监听
     */
    private var connectListener: IConnectListener = ForScreenConnectListener()

    // Stops the device search and nulls browserListener before the normal dismiss. Both the close
    // button and a device tap come through here.
    override fun dismiss() {
        LelinkSourceSDK.getInstance().stopBrowse()
        mHander.removeMessages(0)
        browserListener = null
        super.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_forscreen)
        // In landscape (hor) the window is half the screen width on both sides; in portrait it is
        // the full width and half the screen height. For example, a 1080-wide screen in landscape
        // gives 540 by 540 pixels.
        window?.setWindowAnimations(R.style.searchEditAnim)
        window?.setLayout(
            if (hor) screenWidth(context) / 2 else screenWidth(
                context
            ), if (hor) (screenWidth(context) * 0.5).toInt() else screenHeight(
                context
            ) / 2
        )
        // Anchors the window at the bottom centre, lifted 100 dp above the bottom edge.
        window?.attributes?.apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            y = dpToPx(100f)
        }
        // Back presses and outside taps do not close the dialog. Within this class, only the close
        // button and a device tap call dismiss.
        setCancelable(false)
        // The adapter and refresh listener are set up before browsing starts, so the first results
        // have a list to go into.
        initDeviceList()
        if (hor) {
            // In landscape the equipmentList view is fixed at 180 dp high to fit the shorter
            // window.
            equipmentList.layoutParams.height = dpToPx(context,180)
        }
        //添加设备搜索监听
        LelinkSourceSDK.getInstance().setBrowseResultListener(browserListener)
        //开启设备查找
        loadSmartLayout.autoRefresh()
        // Browsing starts only after the result listener is registered.
        LelinkSourceSDK.getInstance().startBrowse()
        closeForScreen.setOnClickListener {
            dismiss()
        }
        // Back leaves the help panel and restores the close button; forScreenHelp does the
        // reverse.
        backForScreen.setOnClickListener {
            forScreenHelpD.visibility=View.GONE
            closeForScreen.visibility=View.VISIBLE
            backForScreen.visibility=View.GONE
        }
        refreshEquipment.setOnClickListener {
            // Without Wi-Fi only the hint is shown. Otherwise browsing is stopped before it is
            // started again, so a running search is replaced rather than left beside a new one,
            // and the not-found timer is scheduled afresh.
            if (!checkWifiAvailable())return@setOnClickListener
            loadSmartLayout.autoRefresh()
            notFindDevice.visibility=View.GONE
            LelinkSourceSDK.getInstance().stopBrowse()
            LelinkSourceSDK.getInstance().startBrowse()
            mHander.removeMessages(0)
            loadingService()
        }
        forScreenHelp.setOnClickListener {
            forScreenHelpD.visibility=View.VISIBLE
            backForScreen.visibility=View.VISIBLE
            closeForScreen.visibility=View.GONE
        }
    }

    /**
     * 初始化设备列表
     */
    private fun initDeviceList() {
        //无wifi连接提示
        checkWifiAvailable()
        //初始化刷新控件
        loadSmartLayout.setEnableRefresh(true)
        // Only pull-down refresh is used; the device list is never paged.
        loadSmartLayout.setEnableLoadMore(false)
        //初始化设备列表
        deviceList.layoutManager = LinearLayoutManager(context)
        // Starts with an empty mutable list; rows arrive later through loadDeviceList.
        mEquipmentAdapter = EquipmentAdapter(context, mutableListOf()).apply {
            setOnItemClick(object : CommonRecyclerAdapter.OnItemClick<LelinkServiceInfo> {
                override fun onItemClick(position: Int, data: LelinkServiceInfo) {
                    // Any cast already playing is stopped, and the connect listener is set, before
                    // new media is sent to the chosen device.
                    LelinkSourceSDK.getInstance().stopPlay()
                    LelinkSourceSDK.getInstance().setConnectListener(connectListener)
                    // The same videoLink goes into the local path or the URL field depending on
                    // isLocal. It may be null, since the constructor defaults it to null.
                    LelinkPlayerInfo().apply {
                        //直接输入视频链接
                        if (isLocal) {
                            setLocalPath(videoLink)
                        } else {
                            setUrl(videoLink)
                        }
                        setType(102)
                        lelinkServiceInfo = data
                    }.let {
                        LelinkSourceSDK.getInstance() //开始播放
                            .startPlayMedia(it)
                        // Once casting starts, the current player, if there is one, is put into
                        // cast mode and given a PlayerForScreenListener so its controls drive the
                        // remote playback. With no player holder, both calls are skipped.
                        PlayerManager.instance.playerHolder()?.player()?.setOnForSecreen()
                        PlayerManager.instance.playerHolder()?.player()?.setForScreenListener(
                            PlayerForScreenListener()
                        )
                    }
                    // The dialog closes right after the tap, which also stops browsing through
                    // dismiss.
                    dismiss()
                }

            })
        }
        deviceList.adapter = mEquipmentAdapter
        //设置刷新监听
        (loadSmartLayout)?.setOnRefreshListener{
            // Each pull-to-refresh first checks Wi-Fi and returns early without it, then restarts
            // browsing the same way as the refresh button.
            if (!checkWifiAvailable()) return@setOnRefreshListener
            notFindDevice.visibility=View.GONE
            LelinkSourceSDK.getInstance().stopBrowse()
            LelinkSourceSDK.getInstance().startBrowse()
            mHander.removeMessages(0)
            loadingService()
        }
    }

    /**
     * 如果3.5秒后未发现乐播设备则提示
     */
    private fun loadingService() {
        // Runs 3500 ms after the call on mHander. It marks the refresh as failed and shows the
        // not-found hint.
        mHander.postDelayed({
            loadSmartLayout.finishRefresh(false)
            notFindDevice.visibility=View.VISIBLE
        }, 3500)
    }

    /**
     * 判断wifi是否可用
     */
    private fun checkWifiAvailable() :Boolean{
        // When ContextUtils reports no Wi-Fi, this shows the hint and returns false. Otherwise it
        // hides the hint and returns true, and callers use that to decide whether to restart the
        // search.
        if (!ContextUtils.wifiAvailable(context)) {
            notConnectWifi.visibility = View.VISIBLE
            return false
        } else {
            notConnectWifi.visibility = View.GONE
        }
        return true
    }

    /**
     * 载入设备列表
     */
    private fun loadDeviceList(list: List<LelinkServiceInfo>) {
        //如果搜索到的设备在设备列表中不存在则载入新的设备完成刷新
        if(list.isNotEmpty()) {
            // When both the scanned list and the shown list are non-empty and their sizes differ,
            // each scanned name is looked up among the shown names. If every one is found, the
            // rows are kept and only the refresh is finished 10 s later. For example, shown A, B,
            // C with scanned A, B keeps the list; scanned A, D stops at D and falls through to a
            // full reload. Equal sizes always reload.
            if (mEquipmentAdapter?.mDatas?.isNotEmpty() == true) {
                //扫描到的设备和已存在的设备数量不同时才比对设备名
                if (list.size != mEquipmentAdapter?.mDatas?.size) {
                    var result = false
                    for (item in list) {
                        // result is reset for each scanned item, so after the loop it is true only
                        // if every item matched.
                        result = false
                        mEquipmentAdapter?.mDatas?.let { mutableList ->
                            for (datum in mutableList) {
                                if (datum.name == item.name) {
                                    result = true
                                    break
                                }
                            }
                        }
                        if (!result) {
                            break
                        }
                    }
                    if (result) {
                        loadSmartLayout?.postDelayed({
                            loadSmartLayout.finishRefresh(true)
                        }, 10000)
                        return
                    }
                }
            }
        }
        // Reaching here replaces the whole list. Old rows are cleared, and an empty scan shows the
        // not-found hint and stops. Otherwise the refresh finishes 10 s later and the new devices
        // are added.
        notFindDevice.visibility=View.GONE
        mEquipmentAdapter?.clear()
        if (list.isEmpty()){
            notFindDevice.visibility=View.VISIBLE
            return
        }
        loadSmartLayout?.postDelayed({
            loadSmartLayout.finishRefresh(true)
        }, 10000)
        //之前已经连上的设备列表
        val connectList = LelinkSourceSDK.getInstance().getConnectInfos()
        //设置之前与投屏设备建立连接的设备列表
        if (connectList.isNotEmpty())
            // Devices the SDK reports as already connected are passed to the adapter before the
            // rows are added, so those rows bind as highlighted.
            mEquipmentAdapter?.setSelectDevice(connectList)
        //加入新搜到的设备
        mEquipmentAdapter?.addNewDatas(list)
    }

    /**
     * 视图向上移出的动画
     */
    private fun hideViewOnYTopWithAnim(
        view: View,
        duration: Long = 500,
        animListener: Animator.AnimatorListener? = null
    ) {
        // Moves the view up by twice its height, from 0 to -2h; a view 200 px tall ends at
        // translationY -400.
        val anim = ObjectAnimator.ofFloat(view, "translationY", 0f, -(view.height * 2 + 0f))
        anim.duration = duration
        anim.interpolator = DecelerateInterpolator()
        if (animListener != null) {
            anim.addListener(animListener)
        }
        anim.start()
    }

    /**
     * 投屏设备适配器
     */
    class EquipmentAdapter(private val mContext: Context, mDatas: MutableList<LelinkServiceInfo>) :
        CommonRecyclerAdapter<LelinkServiceInfo>(mContext, mDatas) {
        //投过屏的设备
        private var mSelectDevices = mutableListOf<LelinkServiceInfo>()

        fun setSelectDevice(devices: MutableList<LelinkServiceInfo>) {
            // Keeps a reference to the passed list rather than a copy; onBind compares row names
            // against it.
            this.mSelectDevices = devices
        }


        override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            // Inflated without attaching to the parent, because RecyclerView attaches rows itself.
            val layout = mInflater!!.inflate(R.layout.item_equipment,parent,false)
            return ViewHolder(layout)
        }

        override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: LelinkServiceInfo) {
            viewHolder!!.itemView.deviceName.text=data.name
            // Selection is cleared first, so a recycled row never keeps the highlight of the
            // device it showed before. A row is highlighted when its name equals any name in
            // mSelectDevices.
            viewHolder.itemView.itemBg.isSelected=false
            viewHolder.itemView.itemBg.apply {
                var result= false
                if (mSelectDevices.isNotEmpty())
                    for (i in mSelectDevices){
                        if (data.name==i.name) {
                            result=true
                            break
                        }
                    }
                isSelected=result
            }
        }

        inner class ViewHolder(view: View):Holder(view)
    }
}
