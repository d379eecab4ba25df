/*
 * Binds each MenuBean into an item_home_menu row. The label, the icon, a red dot for notify and
 * the selected flag all come from the bean, and the enabled flag is applied to the row, icon and
 * label. The entry whose text is R.string.checkua is relabelled at bind time from
 * SettingsManager's current user agent, so it offers the opposite mode to the one in use.
 */
package com.zendarel.sharkbrowser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.MenuBean

class HomeMenuAdapter(
    val mContext: Context,
    mDatas: MutableList<MenuBean>
) :
    CommonRecyclerAdapter<MenuBean>(mContext, mDatas) {


    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // mInflater comes from CommonRecyclerAdapter and is asserted non-null; false leaves
        // attaching the view to the RecyclerView.
        val view: View = mInflater!!.inflate(R.layout.item_home_menu, parent, false)

        return ViewHolder(view)
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: MenuBean) {
        viewHolder?.itemView?.findViewById<TextView>(R.id.menuText)
            ?.setText(mContext.resources.getString(data.text))
        viewHolder?.itemView?.findViewById<ImageView>(R.id.menuImage)
            ?.setImageResource(data.drawableResId)
        // Visibility is set both ways on every bind, so a recycled row never keeps another item's
        // dot.
        viewHolder?.itemView?.findViewById<ImageView>(R.id.redDot)?.visibility = if (data.notify) {
            View.VISIBLE
        } else {
            View.GONE
        }
        //select state
        viewHolder?.itemView?.setSelected(data.checked)
        //menu enable(can click or not)
        viewHolder?.itemView?.setEnabled(data.enable)
        viewHolder?.itemView?.findViewById<ImageView>(R.id.menuImage)?.setEnabled(data.enable)
        viewHolder?.itemView?.findViewById<TextView>(R.id.menuText)?.setEnabled(data.enable)
        // Runs after the generic label and icon, so it overrides them. An exact match on the
        // hard-coded desktop string offers mobile mode with the Android icon. Any other value
        // offers desktop mode with the PC icon.
        if (data.text == R.string.checkua) {
            //菜单显示与当前UA相反的一端
            when (SettingsManager.getUserAgent()) {
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36" -> {
                    viewHolder?.itemView?.findViewById<TextView>(R.id.menuText)
                        ?.setText("移动端")
                    viewHolder?.itemView?.findViewById<ImageView>(R.id.menuImage)
                        ?.setImageResource(R.drawable.menu_btn_ua_android)
                }
                else -> {
                    viewHolder?.itemView?.findViewById<TextView>(R.id.menuText)
                        ?.setText("电脑端")
                    viewHolder?.itemView?.findViewById<ImageView>(R.id.menuImage)
                        ?.setImageResource(R.drawable.menu_btn_ua_pc)
                }
            }
        }
    }

    inner class ViewHolder(view: View) : Holder(view)
}
