/*
 * Lists the installed plugins in a RecyclerView, with a switch on each row that turns that plugin
 * on or off. onViewCreated attaches an adapter over an empty list, then loadInstalledPlugins fills
 * it from PluginHelp and shows or hides the empty page. updateInstalledPluginList reruns that load
 * so outside callers can refresh the list. Flipping a switch saves the new state through
 * PluginHelp, keyed by the plugin's effect.
 */
package com.zendarel.sharkbrowser.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.kyleduo.switchbutton.SwitchButton
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.manager.AdBlockManager
import com.zendarel.sharkbrowser.pluginmanagement.PluginData
import com.zendarel.sharkbrowser.pluginmanagement.PluginEnum
import com.zendarel.sharkbrowser.pluginmanagement.PluginHelp

class PluginInstalledFragment : Fragment() {

    companion object {
        inline fun newInstance() = PluginInstalledFragment()
    }
    private var sAdapter: InstalledPluginAdapter? = null


    /**
     * Returns early when the fragment has no context. It clears the adapter before adding, so
     * repeated calls replace the rows rather than duplicating them.
     */
    private fun loadInstalledPlugins() {
        if (context == null)
            return
        val datas = PluginHelp.getInstalledPlugins()
        sAdapter?.clear()
        // A null or empty result shows the empty page. Any other result hides it.
        if (!datas.isNullOrEmpty()) {
            sAdapter?.addNewDatas(datas)
            requireView().findViewById<LinearLayout>(R.id.emptyPage).visibility = View.GONE
        } else
            requireView().findViewById<LinearLayout>(R.id.emptyPage).visibility = View.VISIBLE
        // Runs in both branches, so an emptied list is redrawn as well as a filled one.
        sAdapter?.notifyDataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_plugin_installed_list, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val installedPluginList = requireView().findViewById<RecyclerView>(R.id.installedPluginList)
        // The adapter exists before the first load. If the list view is missing, sAdapter stays
        // null, the safe calls skip the data, and only the empty page is updated.
        installedPluginList?.apply {
            val mData = ArrayList<PluginData>()
            sAdapter = InstalledPluginAdapter(this.context,mData)
            adapter = sAdapter
        }
        loadInstalledPlugins()
        requireView().findViewById<ConstraintLayout>(R.id.stepJsExtend)?.setOnClickListener {
            activity?.let {
                // Adds JsExtendFragment into pluginLayoutRoot under JsExtendFragment.getTag().
                it.addFragment(R.id.pluginLayoutRoot,JsExtendFragment(),JsExtendFragment.getTag(),false)

            }
        }
    }


    fun updateInstalledPluginList(){
        loadInstalledPlugins()
    }

    /**
     * Binds each PluginData to a row showing its name and a switch.
     */
    class InstalledPluginAdapter(mContext: Context, mDatas: MutableList<PluginData>) : CommonRecyclerAdapter<PluginData>(mContext, mDatas) {

        override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val view = mInflater!!.inflate(R.layout.fragment_plugin_item_installed, parent, false)
            return ViewHolder(view)
        }

        inner class ViewHolder(view: View) : Holder(view) {
        }

        override fun onBind(holder: RecyclerView.ViewHolder?, realPosition: Int, data: PluginData) {
            if (holder?.itemView == null)
                return
            // The old listener is removed before isChecked is set. Otherwise binding a recycled
            // row would fire the previous row's listener and save this row's state under that
            // plugin's effect.
            holder.itemView.findViewById<SwitchButton>(R.id.pluginButton).setOnCheckedChangeListener(null)
            holder.itemView.findViewById<SwitchButton>(R.id.pluginButton).isChecked =PluginHelp.pluginIsEnable(data.effect)
            holder.itemView.findViewById<TextView>(R.id.pluginName).text=data.name
            holder.itemView.findViewById<SwitchButton>(R.id.pluginButton).setOnCheckedChangeListener(PluginCheckedListener(data))

        }
        /**
         * Each bound row gets its own listener that holds that row's data. The ad-blocker plugin
         * also switches AdBlockManager, in addition to the PluginHelp record.
         */
        private class PluginCheckedListener(val data: PluginData):CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                PluginHelp.updateInstallPluginEnable(isChecked, data.effect)
                if (data.effect == PluginEnum.ADBLOCKER.model) {
                    AdBlockManager.setEnable(SharkApp.instance, isChecked)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
