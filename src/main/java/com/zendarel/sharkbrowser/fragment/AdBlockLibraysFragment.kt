/*
 * Shows five ad-block filter-list switches, saves each switch's state as it changes, and on
 * teardown passes the chosen lists to AdBlockManager when the choice differs from the saved one.
 * initFragment sets each switch from the ad blocker plugin state and stored settings before
 * attaching its listener, so the initial values are not written back. Each listener saves its own
 * flag and then rebuilds librays through updateUserSelectAdLibrays. onDestroy compares librays
 * with the string stored under key_user_select_ad_librays, starts an update in the background and
 * stores the new string.
 */
package com.zendarel.sharkbrowser.fragment

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.kyleduo.switchbutton.SwitchButton
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.AdBlockManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.webwidget.KingWebHelper
import com.zendarel.sharkbrowser.pluginmanagement.PluginEnum
import com.zendarel.sharkbrowser.pluginmanagement.PluginHelp
import com.zendarel.sharkbrowser.pluginmanagement.api.AdblockLibray
import org.jetbrains.anko.doAsync

class AdBlockLibraysFragment : BaseFragment() {

    override fun setLayoutId() = R.layout.fragment_adblock_librays

    /**
     * The checked libraries, filled from the switches once they are set and again on each change.
     * While the ad blocker plugin is off, it starts as the stored choice instead.
     */
    private var librays = ""

    companion object {
        /**
         * Joined to a row's label to form that row's stored flag key, for example
         * "adblocklibray_enableChinese". The AdBlock Plus row does not use it and reads
         * SettingsManager.isAdBlockEnabled() instead.
         */
        const val ENABLE_KEY_PREFIX = "adblocklibray_enable"
    }

    // Collects the checked libraries into a "|"-separated list
    private fun updateUserSelectAdLibrays() {
        val selectLibrays = StringBuilder()

        // Names are appended in this fixed order, which differs from the row order in
        // initFragment. This keeps the same set of choices producing the same string, so the
        // string comparison in onDestroy holds.
        requireView().findViewById<View>(R.id.adBlockLibrary_adblockplus).findViewById<SwitchButton>(R.id.switchBtn)
            .takeIf { it.isChecked }?.run {
                selectLibrays.append(AdblockLibray.ADPlus.name).append("|")
            }
        requireView().findViewById<View>(R.id.adBlockLibrary_Chinese).findViewById<SwitchButton>(R.id.switchBtn)
            .takeIf { it.isChecked }?.run {
                selectLibrays.append(AdblockLibray.Chinese.name).append("|")
            }
        requireView().findViewById<View>(R.id.adBlockLibrary_CJX_Annoyance).findViewById<SwitchButton>(R.id.switchBtn)
            .takeIf { it.isChecked }?.run {
                selectLibrays.append(AdblockLibray.CJX_ANNOYANCE.name).append("|")
            }
        requireView().findViewById<View>(R.id.adBlockLibrary_CJXlist).findViewById<SwitchButton>(R.id.switchBtn)
            .takeIf { it.isChecked }?.run {
                selectLibrays.append(AdblockLibray.CJXList.name).append("|")
            }
        requireView().findViewById<View>(R.id.adBlockLibrary_CF).findViewById<SwitchButton>(R.id.switchBtn)
            .takeIf { it.isChecked }?.run {
                selectLibrays.append(AdblockLibray.XINGGS.name).append("|")
            }
        // Drops the trailing separator. For example, AdBlock Plus and Chinese checked gives
        // "ADPlus|Chinese|", which becomes "ADPlus|Chinese". With no switch checked the result is
        // the empty string.
        if (selectLibrays.contains("|")) {
            librays = selectLibrays.substring(0, selectLibrays.length - 1)
        } else {
            librays = ""
        }
    }

    override fun initFragment() {
        requireView().findViewById<FrameLayout>(R.id.adblock_librays_title).setOnClickListener {
            removeFragmentFromActivity()
        }



        // Read once. While the plugin is off, every switch starts unchecked whatever its stored
        // flag says.
        var enable = PluginHelp.pluginIsEnable(PluginEnum.ADBLOCKER.model)

        // -- adblockplus --
        requireView().findViewById<View>(R.id.adBlockLibrary_adblockplus).apply {
            findViewById<TextView>(R.id.key)
                    .setText("AdBlock Plus")
            findViewById<TextView>(R.id.value).visibility = View.GONE
            findViewById<SwitchButton>(R.id.switchBtn).visibility = View.VISIBLE
            // Unlike the other rows, this switch also turns ad blocking on or off across the app.
            // It sets KingWebHelper, the stored setting and AdBlockManager together.
            findViewById<SwitchButton>(R.id.switchBtn).isChecked = (enable && SettingsManager.isAdBlockEnabled())
            findViewById<SwitchButton>(R.id.switchBtn).setOnCheckedChangeListener { _, isChecked ->
                KingWebHelper.isAutoBlockWebAd = isChecked
                SettingsManager.setAdBlockEnabled(isChecked)
                if (!isChecked) {
                    AdBlockManager.setEnable(SharkApp.instance,false)
                } else {
                    AdBlockManager.setEnable(SharkApp.instance,true)
                }
                // Runs after the flags are saved, so librays always matches the switches currently
                // showing.
                updateUserSelectAdLibrays()
            }
        }

        requireView().findViewById<View>(R.id.adBlockLibrary_Chinese).apply {
            findViewById<TextView>(R.id.key)
                    .setText("Chinese")
            findViewById<SwitchButton>(R.id.switchBtn).isChecked = (enable &&
                    SettingsManager.getBoolean("${ENABLE_KEY_PREFIX}Chinese", true))
            findViewById<TextView>(R.id.value).visibility = View.GONE
            findViewById<SwitchButton>(R.id.switchBtn).visibility = View.VISIBLE
            findViewById<SwitchButton>(R.id.switchBtn).setOnCheckedChangeListener {
                _, isChecked ->
                SettingsManager.put("${ENABLE_KEY_PREFIX}Chinese", isChecked)
                updateUserSelectAdLibrays()
            }
        }

        requireView().findViewById<View>(R.id.adBlockLibrary_CJXlist).apply {
            findViewById<TextView>(R.id.key)
                    .setText("CJXlist")
            findViewById<SwitchButton>(R.id.switchBtn).isChecked = (enable &&
                    SettingsManager.getBoolean("${ENABLE_KEY_PREFIX}CJXlist", true))
            findViewById<TextView>(R.id.value).visibility = View.GONE
            findViewById<SwitchButton>(R.id.switchBtn).visibility = View.VISIBLE
            findViewById<SwitchButton>(R.id.switchBtn).setOnCheckedChangeListener {
                _, isChecked ->
                SettingsManager.put("${ENABLE_KEY_PREFIX}CJXlist", isChecked)
                updateUserSelectAdLibrays()
            }
        }

        requireView().findViewById<View>(R.id.adBlockLibrary_CJX_Annoyance).apply {
            findViewById<TextView>(R.id.key)
                    .setText("CJX-Annoyance")
            findViewById<SwitchButton>(R.id.switchBtn).isChecked = (enable &&
                    SettingsManager.getBoolean("${ENABLE_KEY_PREFIX}CJX-Annoyance", true))
            findViewById<TextView>(R.id.value).visibility = View.GONE
            findViewById<SwitchButton>(R.id.switchBtn).visibility = View.VISIBLE
            findViewById<SwitchButton>(R.id.switchBtn).setOnCheckedChangeListener {
                _, isChecked ->
                SettingsManager.put("${ENABLE_KEY_PREFIX}CJX-Annoyance", isChecked)
                updateUserSelectAdLibrays()
            }
        }

        requireView().findViewById<View>(R.id.adBlockLibrary_CF).apply {
            findViewById<TextView>(R.id.key)
                    .setText("乘风规则")
            findViewById<SwitchButton>(R.id.switchBtn).isChecked = (enable &&
                    SettingsManager.getBoolean("${ENABLE_KEY_PREFIX}乘风规则", true))
            findViewById<TextView>(R.id.value).visibility = View.GONE
            findViewById<SwitchButton>(R.id.switchBtn).visibility = View.VISIBLE
            findViewById<SwitchButton>(R.id.switchBtn).setOnCheckedChangeListener {
                _, isChecked ->
                SettingsManager.put("${ENABLE_KEY_PREFIX}乘风规则", isChecked)
                updateUserSelectAdLibrays()
            }
        }
        // When the plugin is off, the switches all start unchecked and would give an empty list.
        // Taking the stored string instead means onDestroy sees no change unless the user toggles
        // a switch.
        if (enable) updateUserSelectAdLibrays() else librays = SettingsManager.getString("key_user_select_ad_librays")
    }

    override fun onDestroy() {
        val lastSelectedLibrays = SettingsManager.getString("key_user_select_ad_librays")

        // An empty librays is turned into an empty list on purpose, because splitting "" would
        // give a list holding one empty string.
        val curSlecteds = if (librays.isEmpty()) mutableListOf<String>()
            else librays.split("|")

        // First case: nothing stored yet, and fewer than all five lists are chosen. With the
        // plugin on and the defaults untouched, all five are checked, so nothing is updated or
        // saved. Second case: a stored string exists and the current one differs, which includes
        // unchecking every list.
        if ((lastSelectedLibrays.isEmpty() && curSlecteds.size < 5) ||
                (lastSelectedLibrays.isNotEmpty() && librays.toString() != lastSelectedLibrays)) {
            // The update runs off the main thread. The string below is stored at once and does not
            // wait for the update to finish.
            doAsync {
                AdBlockManager.update(SharkApp.instance,curSlecteds)
            }

            // Saved only inside this branch, so the next visit compares against the last list sent
            // to AdBlockManager.
            SettingsManager.put("key_user_select_ad_librays", librays.toString())
        }
        super.onDestroy()
    }

    /**
     * Adds nothing to the base teardown. The selection is handled in onDestroy from the librays
     * field, not from the views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
