/*
 * Shows a per-site settings screen for the host of the given URL, with rows for the user agent, an
 * ad-filter whitelist switch and a JS-disable switch. initFragment builds a list of
 * WebSettingFuntion entries and inflates one row for each through createWebSettingItem, which
 * attaches a listener based on the row's name. Each change reads the JSON map stored under
 * "key_web_setting" through getLastSaveSetting. It then adds or updates the WebSetting for
 * mUrlHost, writes the map back and calls KingWebHelper.initOnAsync. The callback passed in runs
 * when the fragment is destroyed.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.kyleduo.switchbutton.SwitchButton
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.WebSetting
import com.zendarel.sharkbrowser.data.emus.WebUA
import com.calsavik.ext.dpToPx
import com.zendarel.sharkbrowser.ext.forEachChild
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.ext.statusBarHeight
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.webwidget.KingWebHelper
import com.calsavik.base.util.GsonHolder

import java.net.URI

class WebSettingFragment(private val url: String, private val callback: () -> Unit) :
    BaseFragment() {

    private val functions = mutableListOf<WebSettingFuntion>()
    /**
     * The host after KingWebHelper.removeHostWwwAndM, or an empty string when the URI has no host,
     * is the key shared by all three setters. A malformed url makes URI throw while the fragment
     * is being constructed.
     */
    private val mUrlHost = KingWebHelper.removeHostWwwAndM(URI(url).host ?: "")

    override fun setLayoutId(): Int = R.layout.fragment_web_setting

    override fun initFragment() {
        requireView().findViewById<TextView>(R.id.webSettingFinish).setOnClickListener {
            removeFragmentFromActivity(this)
        }
        requireView().findViewById<ImageView>(R.id.jsExtendBack).setOnClickListener {
            removeFragmentFromActivity(this)
        }

        // The UA row shows the current UA as its description and has canCheck false, so it keeps
        // its arrow and opens a dialog instead of showing a switch.
        functions.add(
            WebSettingFuntion(
                getString(R.string.web_setting_ua),
                KingWebHelper.getWebUAFromUserSetting(url),
                false
            )
        )
        functions.add(
            WebSettingFuntion(
                getString(R.string.web_setting_ad),
                "不拦截该站点的广告，将该站点加入白名单",
                true
            )
        )
        functions.add(
            WebSettingFuntion(
                getString(R.string.web_setting_js),
                "在该域名下禁用JS",
                true
            )
        )

        requireView().findViewById<FrameLayout>(R.id.webSettingFragment).apply {
            // Top padding is 1.5 times the status bar height, so a 24px bar gives 36px. context!!
            // throws if the fragment is not attached.
            val height = (statusBarHeight(this@WebSettingFragment.context!!) * 1.5).toInt()
            setPadding(0, height, 0, dpToPx(10f))
        }

        requireView().findViewById<TextView>(R.id.webSettingHost).apply {
            text = mUrlHost
        }

        // Rows are added in list order: UA, then ad filtering, then JS.
        functions.forEach {
            val function = createWebSettingItem(it.name, it.describe, it.canCheck)
            requireView().findViewById<LinearLayout>(R.id.webSettingItemContainer)
                .addView(function)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy, so the caller is notified only once the fragment is torn
        // down.
        callback()
    }

    private fun createWebSettingItem(name: String, describe: String, canCheck: Boolean): View {
        val uaSetting = View.inflate(context, R.layout.item_web_setting, null)
        uaSetting.findViewById<TextView>(R.id.functionName).apply {
            text = name
        }
        uaSetting.findViewById<TextView>(R.id.webSettingDescribe).apply {
            text = describe
        }

        // Rows are matched by their displayed name against string resources, so a name that
        // matches none gets no listener.
        when (name) {
            getString(R.string.web_setting_ua) -> {
                uaSetting.setOnClickListener {
                    showUASelectDialog(uaSetting)
                }
            }
            getString(R.string.web_setting_ad) -> {
                uaSetting.findViewById<SwitchButton>(R.id.webSettingSwitchBtn).apply {
                    // The switch shows the inverse of the ad-block setting, so on means the site
                    // is whitelisted. It is set before the listener is attached, so this initial
                    // state is not saved.
                    isChecked = !KingWebHelper.adBlockEnableForUserSetting(url)
                }
                uaSetting.findViewById<SwitchButton>(R.id.webSettingSwitchBtn)
                    .setOnCheckedChangeListener { _, isChecked ->
                        setWebAdBlock(isChecked)
                        KingWebHelper.initOnAsync()
                    }
            }
            getString(R.string.web_setting_js) -> {
                uaSetting.findViewById<SwitchButton>(R.id.webSettingSwitchBtn).apply {
                    // As with ads, on means JS is disabled for this host, and the initial state is
                    // set before the listener exists.
                    isChecked = !KingWebHelper.jsExtendEnableForUserSetting(url)
                }
                uaSetting.findViewById<SwitchButton>(R.id.webSettingSwitchBtn)
                    .setOnCheckedChangeListener { _, isChecked ->
                        setWebJsEnable(isChecked)
                        KingWebHelper.initOnAsync()
                    }
            }
        }

        // Non-checkable rows return here with the default layout, with the arrow visible and the
        // switch left as inflated.
        if (!canCheck) return uaSetting

        uaSetting.findViewById<ImageView>(R.id.webSettingStep).apply {
            visibility = View.GONE
        }
        uaSetting.findViewById<SwitchButton>(R.id.webSettingSwitchBtn).apply {
            visibility = View.VISIBLE
        }
        // Only switch rows get explicit full-width, wrap-content layout params.
        uaSetting.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return uaSetting
    }

    private fun showUASelectDialog(itemView: View) {
        val dialog = Dialog(context!!, R.style.commonDialog).apply {
            setContentView(R.layout.dialog_web_setting_ua)
            window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
            setCancelable(true)
        }
        val radioGroup = dialog.findViewById<RadioGroup>(R.id.uaSelectRadioGroup)
        val currentUa = KingWebHelper.getWebUAFromUserSetting(url)
        forEachChild(radioGroup) {
            val radioButton = (it as RadioButton)
            // A button is checked only if its text equals the stored UA exactly, so with no match
            // none is checked.
            radioButton.isChecked = radioButton.text == currentUa
        }
        // The listener is attached after the presetting above, so opening the dialog saves
        // nothing. A pick saves the UA, updates the row text and closes the dialog.
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            val radioButton = radioGroup.findViewById<RadioButton>(checkedId)
            val selectedUa = radioButton.text.toString()
            setWebUA(selectedUa)
            itemView.findViewById<TextView>(R.id.webSettingDescribe).text = selectedUa
            dialog.dismiss()
            KingWebHelper.initOnAsync()
        }
        dialog.show()
    }

    /**
     * 设置指定网站ua
     *
     * @param ua ua
     */
    private fun setWebUA(ua: String) {
        val map = getLastSaveSetting()
        // A host with no saved entry gets a new WebSetting with the chosen UA and both Boolean
        // flags true.
        if (map.isEmpty() || !map.keys.contains(mUrlHost)) {
            //原来不存在该网站的存储，新增
            map[mUrlHost] = WebSetting(ua, true, true)
        } else {
            //更新原来的ua
            map[mUrlHost]?.ua = ua
        }
        GsonHolder.gson?.toJson(map)?.let {
            SettingsManager.put("key_web_setting", it)
        }
    }

    /**
     * 设置指定网站adBlock
     *
     * @param enable 是否不拦截该站点的广告
     */
    private fun setWebAdBlock(enable: Boolean) {
        val map = getLastSaveSetting()

        if (map.isEmpty() || !map.keys.contains(mUrlHost)) {
            //原来没有对这个网站进行存储，新增
            map[mUrlHost] = WebSetting(WebUA.Android.showName, !enable, true)
        } else {
            //更新原来的广告拦截设置
            map[mUrlHost]?.adBlock = !enable
        }
        GsonHolder.gson?.toJson(map)?.let {
            SettingsManager.put("key_web_setting", it)
        }
    }

    /**
     * 设置指定网站jsBlock
     *
     * @param enable 是否拦截js
     */
    private fun setWebJsEnable(enable: Boolean) {
        val map = getLastSaveSetting()

        if (map.isEmpty() || !map.keys.contains(mUrlHost)) {
            //原来没有对这个网站进行存储，新增
            map[mUrlHost] = WebSetting(WebUA.Android.showName, true, !enable)
        } else {
            //更新原来的js设置
            map[mUrlHost]?.jsEnable = !enable
        }
        GsonHolder.gson?.toJson(map)?.let {
            SettingsManager.put("key_web_setting", it)
        }
    }

    /**
     * Returns a fresh empty map when Gson is null or parsing yields null, so the callers can
     * always write into the result.
     */
    private fun getLastSaveSetting(): MutableMap<String, WebSetting> {
        val lastSetting = SettingsManager.getString("key_web_setting")
        return GsonHolder.gson?.fromJson(lastSetting, WebSettingMapType().type)
            ?: mutableMapOf()
    }

    /**
     * Holds one row's title, description and whether it shows a switch (true) or an arrow (false).
     */
    private data class WebSettingFuntion(
        var name: String, //名字
        var describe: String, //描述
        var canCheck: Boolean //能否选中
    )

    /**
     * A TypeToken subclass that keeps the generic map type, so Gson can deserialize into a map of
     * String to WebSetting.
     */
    private class WebSettingMapType : TypeToken<MutableMap<String, WebSetting>>()
}
