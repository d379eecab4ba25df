package com.zendarel.sharkbrowser.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.loadImage
import com.zendarel.sharkbrowser.fragment.PluginFragment.OnListFragmentInteractionListener
import com.zendarel.sharkbrowser.pluginmanagement.PluginData
import com.zendarel.sharkbrowser.pluginmanagement.PluginHelp

/**
 * The plugin centre's list: each plugin with its icon, name and an install or uninstall button
 * (by whether an installed plugin has the same effect); the button goes to the [listener].
 */
class MyPluginRecyclerViewAdapter(
    private var mValues: MutableList<PluginData>,
    private val listener: OnListFragmentInteractionListener?
) : RecyclerView.Adapter<MyPluginRecyclerViewAdapter.ViewHolder>() {

    private var installedEffects = installedEffects()

    private fun installedEffects() = PluginHelp.getInstalledPlugins().orEmpty().map { it.effect }

    fun setPluginList(list: MutableList<PluginData>) {
        mValues = list
    }

    fun refreshInstalledState() {
        installedEffects = installedEffects()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_plugin, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.icon.loadImage(item.icon)
        holder.name.text = item.name
        holder.install.setText(if (item.effect in installedEffects) R.string.pluginUninstall else R.string.pluginInstall)
        holder.install.setOnClickListener { listener?.onListFragmentInteraction(item) }
    }

    override fun getItemCount() = mValues.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.pluginIcon)
        val name: TextView = view.findViewById(R.id.pluginName)
        val install: TextView = view.findViewById(R.id.pluginInstall)
    }
}
