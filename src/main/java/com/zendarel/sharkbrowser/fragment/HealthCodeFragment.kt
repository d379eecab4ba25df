/*
 * Lets the user pick a city's health code from a list bundled in the HealthCode.json asset, saves
 * the choice as JSON under "key_health_code" in SettingsManager, and then pins or refreshes the
 * SearchAppWidget. The companion entry points either open the saved code's alipayurl through
 * ACTION_VIEW or add this fragment over android.R.id.content. initFragment wires the select, back,
 * confirm and ok views, then initHealthCodeCity loads the saved or remotely requested city and
 * fills the adapter. The fragment and its adapter share mSelectCity, which a row click and the
 * follow-up network request both overwrite.
 */
package com.zendarel.sharkbrowser.fragment

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.api.AppApi
import com.zendarel.sharkbrowser.data.HealthCodeData
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.click
import com.zendarel.sharkbrowser.ext.hide
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.ext.show
import com.zendarel.sharkbrowser.ext.toJson
import com.zendarel.sharkbrowser.ext.translateAnim
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.SearchAppWidget
import com.calsavik.base.util.GsonHolder
import kotlinx.android.synthetic.main.fragment_health_code.*
import kotlinx.android.synthetic.main.item_health_code_city.view.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.calsavik.ext.logError

/**
 * Delegates CoroutineScope to MainScope, so every launch here starts on the main thread and is
 * stopped by cancel() in onDestroy.
 */
class HealthCodeFragment : BaseFragment(), CoroutineScope by MainScope() {

    companion object {
        /**
         * When true in the arguments, the fragment opens straight into the city list, and back
         * then closes the whole fragment instead of returning to the select layout.
         */
        const val KEY_OPEN_TYPE = "key_open_type"
        /*已有搜索小组件时直接打开已保存的健康码，否则打开城市选择页*/
        fun showHealthCodeEntry(activity: FragmentActivity) {
            val appWidgetManager = AppWidgetManager.getInstance(activity)
            // Ids of SearchAppWidget instances already placed; a non-empty array means at least
            // one widget exists.
            val ids = appWidgetManager.getAppWidgetIds(
                ComponentName(
                    activity.packageName,
                    SearchAppWidget::class.java.name
                )
            );
            if (ids.isNotEmpty()) {
                //已有健康码小部件
                openSavedHealthCode(activity)
            } else {
                //没有健康码小组件，需要选择城市或区县
                val fragment: Fragment = HealthCodeFragment()
                // No arguments are set, so initFragment opens the select layout; with no back
                // stack entry, closing is done by removeFragmentFromActivity in the click
                // handlers.
                activity.addFragment(android.R.id.content, fragment, addToBackStack = false)
            }
        }

        /**
         * A null activity shows nothing.
         */
        fun showCityList(activity: FragmentActivity?){
            val fragmentCity : Fragment = HealthCodeFragment()
            val cityArgs = Bundle()
            cityArgs.putBoolean(KEY_OPEN_TYPE,true)
            fragmentCity.arguments = cityArgs
            activity?.addFragment(android.R.id.content, fragmentCity, addToBackStack = false)
        }

        private fun openSavedHealthCode(activity: FragmentActivity?) {
            //依据市/区县打开二维码
            val healthCodeCityInfo = SettingsManager.getString("key_health_code")
            // An empty string means no city has been saved yet; otherwise the stored JSON is
            // parsed, and gson!! throws if GsonHolder holds no instance.
            if (healthCodeCityInfo.length > 0) {
                val healthCodeCity =
                    GsonHolder.gson!!.fromJson(healthCodeCityInfo, HealthCodeData::class.java)
                val openUrl = healthCodeCity.alipayurl
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(openUrl))//跳转地址
                activity?.startActivity(intent)
            }else {
                //没有城市信息，打开自己的城市列表
                val fragment: Fragment = HealthCodeFragment()
                activity?.addFragment(android.R.id.content, fragment, addToBackStack = false)
            }
        }
    }

    /**
     * Current choice, matched by healthname against list rows to place the check mark; written by
     * the loader, row clicks and the network refresh.
     */
    private var mSelectCity: HealthCodeData? = null
    override fun initFragment() {
        // Missing arguments count as false, which opens the select layout.
        val isOpenSelectLayout = arguments?.getBoolean(KEY_OPEN_TYPE,false) ?: false
        if(isOpenSelectLayout){
            healthCodeCityListLayout.show()
            healthCodeCityListLayout.translateAnim(0f, 0f, 1f, 0f, 350L)
        }else{
            selectHealthCode.show()
            selectHealthCode.translateAnim(0f, 0f, 1f, 0f, 350L)
        }
        healthCodeSelectView.click {
            healthCodeCityListLayout.show()
            healthCodeCityListLayout.translateAnim(0f, 0f, 1f, 0f, 350L)
        }
        // If the list was the first screen, there is nothing behind it, so the fragment is
        // removed; otherwise the list slides out and the select layout is left visible.
        healthCodeCityListBack.click {
            if(isOpenSelectLayout){
                removeFragmentFromActivity()
            }else{
                healthCodeCityListLayout.translateAnim(0f, 0f, 0f, 1f, 250L)
                healthCodeCityListLayout.hide()
            }
        }
        // Saves only when a city is selected, but the add-widget guide is shown either way.
        healthCodeConfirm.click {
            mSelectCity?.let {
                SettingsManager.put("key_health_code", it.toJson())
            }
            healthCodeAddGuide.show()
            // post delays the animation until after the current message, so it starts once show()
            // has taken effect.
            healthCodeAddGuide.post {
                healthCodeAddGuide.translateAnim(0f, 0f, 1f, 0f, 250L)
            }
        }
        healthCodeOk.click {
            /**
             * 是否已有绿码小部件，有的话更新，无的话添加
             */
            val context = requireContext()
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(
                ComponentName(
                    context.packageName,
                    SearchAppWidget::class.java.name
                )
            );
            // Pinning needs API 26 or higher; below that, with no widget, nothing is added, and
            // the loop below does nothing because ids is empty.
            if (ids.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appWidgetManager.requestPinAppWidget(
                    ComponentName(
                        context.packageName,
                        SearchAppWidget::class.java.name
                    ), null, null
                )
            }

            // updateAppWidgetOptions makes the provider receive an options-changed callback
            // carrying "key_update", so each existing widget can refresh from the saved city.
            for (appWidgetId in ids) {
                val options = Bundle()
                options.putBoolean("key_update", true)
                AppWidgetManager.getInstance(activity)
                    .updateAppWidgetOptions(appWidgetId, options)
            }

            removeFragmentFromActivity()
        }
        initHealthCodeCity()
    }

    /**
     * Returning null turns off transaction animations; the layouts animate themselves with
     * translateAnim.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    override fun setLayoutId() = R.layout.fragment_health_code

    private fun initHealthCodeCity() {
        val context = requireContext()
        val healthCodeAdapter = HealthCodeCityAdapter(context, mutableListOf())
        healthCodeCityList.adapter = healthCodeAdapter
        // GlobalScope.coroutineContext is an empty context, so this coroutine still runs on the
        // main dispatcher as a child of this fragment's MainScope and is cancelled with it; the
        // handler only logs failures.
        launch(CoroutineExceptionHandler { _, exception ->
            logError("initHealthCodeCity error", exception.message.toString())
        } + GlobalScope.coroutineContext) {
            val lastHealthCode = SettingsManager.getString("key_health_code")
            // A saved city wins; only when nothing is saved is a city requested from AppApi, and a
            // null result leaves the label unchanged.
            mSelectCity = if (lastHealthCode.isNotEmpty()) {
                withContext(Dispatchers.IO) {
                    GsonHolder.gson!!.fromJson(lastHealthCode, HealthCodeData::class.java)
                }
            } else {
                AppApi.requestHealthCode()
            }
            mSelectCity?.let {
                currentHealthName.text = it.healthname
            }

            // The asset is read and parsed off the main thread; if GsonHolder has no Gson the
            // result is null and no rows are added.
            val healthCodeList = withContext(Dispatchers.IO) {
                val res = context.assets.open("HealthCode.json").buffered().reader().use { it.readText() }
                GsonHolder.gson?.fromJson<List<HealthCodeData>>(
                    res,
                    object : TypeToken<List<HealthCodeData>>() {}.type
                )
            }
            healthCodeList?.toMutableList()?.let {
                // Rows are added after mSelectCity is set, so the first bind already marks the
                // saved city.
                healthCodeAdapter.addMoreDatas(it)
            }
        }
    }

    inner class HealthCodeCityAdapter(context: Context, datas: MutableList<HealthCodeData>) :
        CommonRecyclerAdapter<HealthCodeData>(context, datas) {
        /**
         * Position of the row that last showed the check mark; it starts at 0 and is updated both
         * when a row binds as selected and when a row is clicked.
         */
        private var mLastSelectPosition = 0
        override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            return Holder(layoutInflater!!.inflate(R.layout.item_health_code_city, parent, false))
        }

        override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: HealthCodeData) {
            val itemView = viewHolder?.itemView ?: return
            itemView.healthCodeCity.text = data.healthname
            // Rows compare by healthname only, so any row whose name equals the selection shows
            // the check.
            if (data.healthname == mSelectCity?.healthname) {
                itemView.healthCodeSelect.visibility = View.VISIBLE
                mLastSelectPosition = realPosition
            } else {
                itemView.healthCodeSelect.visibility = View.GONE
            }

            // Set again on every bind, so the listener always holds the data and realPosition of
            // the row it is now showing.
            itemView.setOnClickListener {
                itemView.healthCodeSelect.visibility =
                    View.VISIBLE
                currentHealthName.text =
                    data.healthname
                mSelectCity = data
                // Example: row 1 is marked and row 3 is tapped; notifyItemChanged(1) rebinds row 1
                // against the new mSelectCity so its check hides, then mLastSelectPosition becomes
                // 3.
                notifyItemChanged(mLastSelectPosition)
                mLastSelectPosition = realPosition

                // Saved right away from the list data; getSelectCityHealthCode may replace it
                // later with the network result.
                SettingsManager.put(
                    "key_health_code",
                    data.toJson()
                )

                // launch does not wait, so the widgets below are told to update before the network
                // result has arrived.
                getSelectCityHealthCode(data.healthname)
                // activity!! throws if the fragment is no longer attached when the row is clicked.
                var widgetManager = AppWidgetManager.getInstance(activity)
                var ids = widgetManager.getAppWidgetIds(
                    ComponentName(
                        activity!!.packageName,
                        SearchAppWidget::class.java.name
                    )
                )

                for (appWidgetId in ids) {
                    val options = Bundle()
                    options.putBoolean("key_update", true)
                    AppWidgetManager.getInstance(activity)
                        .updateAppWidgetOptions(appWidgetId, options)
                }
            }

        }

        private fun getSelectCityHealthCode(healthname: String) {
            launch(
                CoroutineExceptionHandler { _, exception ->
                    logError("getSelectCityHealthCode error", exception.message.toString())
                } + GlobalScope.coroutineContext
            ) {
                //网络加载当前城市健康码
                val res = AppApi.requestCityHealthCode(healthname)
                // The name check drops a reply for a city that is no longer selected, so a slow
                // response to an earlier tap cannot overwrite a later choice.
                if (res != null && mSelectCity?.healthname == healthname) {
                    mSelectCity = res
                    SettingsManager.put(
                        "key_health_code",
                        res.toJson()
                    )
                }
            }
        }
    }

}
