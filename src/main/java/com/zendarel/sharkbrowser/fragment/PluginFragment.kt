/*
 * Shows a list of plugins fetched from the server and lets the user install or uninstall each one
 * by tapping it. onViewCreated builds the tap listener and an adapter over an empty list, then
 * requests the list; the reply is parsed on a background thread and handed to the adapter on the
 * UI thread. A tap looks the item up among PluginHelp's installed plugins by effect, then runs
 * QigsawInstaller to uninstall or install it while a status overlay shows progress. On success
 * PluginHelp is updated, the adapter is refreshed and a hosting PluginActivity reloads its
 * installed list.
 */
package com.zendarel.sharkbrowser.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.PluginActivity
import com.zendarel.sharkbrowser.adapter.MyPluginRecyclerViewAdapter
import com.zendarel.sharkbrowser.api.AppApiService
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.ext.getVersionName
import com.zendarel.sharkbrowser.ext.observeData
import com.zendarel.sharkbrowser.manager.AdBlockManager
import com.zendarel.sharkbrowser.manager.ChannelHelper
import com.zendarel.sharkbrowser.manager.JieBaSegmenterManager
import com.zendarel.sharkbrowser.pluginmanagement.PluginData
import com.zendarel.sharkbrowser.pluginmanagement.PluginEnum
import com.zendarel.sharkbrowser.pluginmanagement.PluginHelp
import com.calsavik.base.GAManager
import com.calsavik.base.download.ApiResultCode
import com.calsavik.base.download.CommonObserver
import com.calsavik.base.download.RetrofitUtil
import com.calsavik.base.util.GsonHolder
import com.calsavik.ext.logTagged
import com.calsavik.ext.logVerbose
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import unnamed.QigsawInstaller

/**
 * 插件中心Fragment
 */
class PluginFragment : Fragment() {

    /**
     * Assigned in onViewCreated and cleared in onDetach; the adapter receives this reference at
     * construction.
     */
    private var listener: OnListFragmentInteractionListener? = null
    private var sAdapter: MyPluginRecyclerViewAdapter? = null

    /**
     * Starts empty when handed to the adapter; server results reach the adapter through
     * setPluginList, not through this field.
     */
    private var mPluginList: MutableList<PluginData> = ArrayList()


    companion object {
        @JvmStatic
        fun newInstance(): PluginFragment = PluginFragment()


        private const val ARG_PLUGIN_PAGE_KEY = "arg_plugin_page"
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_plugin_list, container, false)
    }


    override fun onDetach() {
        super.onDetach()
        // Drops the listener reference once the fragment leaves its activity.
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listener = object : OnListFragmentInteractionListener {
            override fun onListFragmentInteraction(item: PluginData) {
                val effect = item.effect
                // Decides the branch: it becomes true only when some installed plugin has the same
                // effect as the tapped item, so tapping an installed plugin uninstalls it and
                // tapping any other item installs it.
                var installed = false
                //已安装的插件
                val userPlugins = PluginHelp.getInstalledPlugins()
                if (!userPlugins.isNullOrEmpty()) {
                    val userPlugin = userPlugins.find { userPlugin ->
                        userPlugin.effect == item.effect
                    }
                    if (userPlugin != null) {
                        installed = true
                    }
                }
                if (installed) {
                    //卸载插件
                    logVerbose(this, "PluginFragment 卸载：$effect")
                    showInstallState(true, "插件正在卸载中...")
                    // The callback reports success as a Boolean; on success PluginHelp marks the
                    // item uninstalled before the adapter refreshes its installed state and
                    // redraws.
                    QigsawInstaller().unInstallPlugin(context, effect) { result ->
                        if (result) {
                            showInstallState(false, "插件卸载成功")
                            PluginHelp.updateInstallPlugin(false, item)

                            sAdapter?.refreshInstalledState()
                            sAdapter?.notifyDataSetChanged()
                            // Only a PluginActivity host is told to reload its installed list; any
                            // other host is left alone.
                            if (activity is PluginActivity) {
                                (activity as PluginActivity).updateInstalledPluginList()
                            }
                        } else {
                            showInstallState(false, "插件卸载失败")
                        }
                    }
                } else {
                    logVerbose(this, "PluginFragment 安装：$effect")
                    //安装插件
                    showInstallState(true, "插件正在安装中...")
                    // Mirrors the uninstall path; on success, the ad blocker and word segmenter
                    // plugins also get their managers initialized with the application instance.
                    QigsawInstaller().startInstallPlugin(context, effect) { result ->
                        if (result) {
                            showInstallState(false, "插件安装成功")
                            PluginHelp.updateInstallPlugin(true, item)
                            sAdapter?.refreshInstalledState()
                            sAdapter?.notifyDataSetChanged()
                            if (activity is PluginActivity) {
                                (activity as PluginActivity).updateInstalledPluginList()
                            }
                            //防盗广告需要初始化一下
                            if (effect == PluginEnum.ADBLOCKER.model) {
                                AdBlockManager.init(SharkApp.instance)
                            }
                            //结巴分词需要初始化一下
                            if (effect == PluginEnum.JIEBA.model) {
                                JieBaSegmenterManager.init(SharkApp.instance)
                            }
                        } else {
                            showInstallState(false, "插件安装失败")
                        }
                    }
                    // The analytics event is sent as soon as the install starts, before its result
                    // is known, and only on the install path.
                    GAManager.Builder().setCategory("点击插件列表的安装按钮")
                        .setAction("插件中心").setLabel(item.name).submit()
                }
            }
        }
        // Set the adapter
        view.findViewById<RecyclerView>(R.id.list)?.apply {
            layoutManager = LinearLayoutManager(context)
            // The adapter takes the listener built above, so that assignment has to run before
            // this block.
            sAdapter = MyPluginRecyclerViewAdapter(mPluginList, listener)
            this.adapter = sAdapter
        }
        //初次请求一次
        requestPluginList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun parsePluginData(retString: String) {
        // Skips parsing when the fragment is not attached.
        if (context == null) {
            return
        }
        doAsync {
            val obj = JSONObject(retString)
            val code = obj.opt("code")
            // Only a response whose code equals ApiResultCode.successCode is parsed; any other
            // code, or a missing or empty data list, leaves the adapter unchanged.
            if (code == ApiResultCode.successCode) {
                val data = obj.optString("data")
                // The anonymous TypeToken subclass keeps the generic List<PluginData> type, so
                // Gson builds PluginData elements rather than plain maps.
                val userListType = object : TypeToken<List<PluginData>>() {}.type
                if (userListType != null) {
                    val gson = GsonHolder.gson
                    val pluginData: List<PluginData>? = gson?.fromJson(data, userListType)
                    if (!pluginData.isNullOrEmpty()) {
                        // The list swap and redraw are posted to the UI thread; parsing stays on
                        // the background thread.
                        uiThread {
                            sAdapter?.setPluginList(pluginData.toMutableList())
                            sAdapter?.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    /**
     * 请求插件服务端列表数据
     */
    private fun requestPluginList() {
        // The request sends the package name as app id, the channel and the version name, plus a
        // fixed 1 for appNameEn and a page size of 20.
        val api = RetrofitUtil.getRetrofit().create(AppApiService::class.java)
        val appId = SharkApp.instance.packageName
        val channel = ChannelHelper.channel
        val versionName = SharkApp.instance.getVersionName()
        val appNameEn = 1
        val pageSize = 20
        observeData(api.getPluginList(appId, channel, versionName, appNameEn, pageSize), object : CommonObserver() {
            // Failures are only logged; the list keeps whatever it showed before.
            override fun onFailure(status: String, msg: String) {
                "requestPluginList".logTagged(msg)
            }

            override fun onSuccess(retString: String) {
                "requestPluginList".logTagged(retString)
                parsePluginData(retString)
            }
        })
    }

    private fun showInstallState(show: Boolean, stateText: String) {
        // Does nothing when the fragment is detached, since install callbacks can arrive after the
        // user leaves.
        if (context == null || activity == null) {
            return
        }
        // 显示插件安装弹窗状态
        view?.findViewById<TextView>(R.id.installStateText)?.text = stateText
        // With show true the overlay appears at once; with false it is hidden after 1000 ms, so
        // the result text just set stays readable for about a second.
        if (show) {
            view?.findViewById<FrameLayout>(R.id.installState)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<FrameLayout>(R.id.installState)?.postDelayed({
                view?.findViewById<FrameLayout>(R.id.installState)?.visibility = View.GONE
            }, 1000L)
        }
    }

    /**
     * Called by the adapter with the tapped plugin; this fragment's own implementation is built in
     * onViewCreated.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: PluginData)
    }


}
