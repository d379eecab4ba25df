/*
 * Shows the JavaScript plugins held in JsManager.mJsExtendList as a list and lets the user add,
 * enable or disable, edit and delete them. Each JsExtend is wrapped in a JsExtendData that carries
 * a selection flag used only by this screen. The adapter's editState decides what each row shows.
 * The header buttons switch between Edit and the Select all / Complete / Delete group. Switch
 * changes are saved with JsManager.updateJsExtendList(true, ...), deletions with
 * updateJsExtendList(false, ...), and updateList rebuilds the rows from JsManager.
 */
package com.zendarel.sharkbrowser.fragment

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.kyleduo.switchbutton.SwitchButton
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.data.JsExtend
import com.zendarel.sharkbrowser.dialog.AddJsExtendDialog
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.AdBlockManager
import com.zendarel.sharkbrowser.manager.JsManager

/**
 * 插件管理页面
 */
class JsExtendFragment : BaseFragment() {

    /**
     * getTag returns the simple class name, so it can serve as a stable tag string for this
     * fragment.
     */
    companion object {
        private val TAG = JsExtendFragment::class.java.simpleName
        fun getTag(): String {
            return TAG
        }
    }

    /**
     * Stays null until initFragment runs, which is why the click handlers reach it through safe
     * calls.
     */
    private var adapter: JsExtendAdapter?= null

    override fun setLayoutId(): Int {
        return R.layout.fragment_js_extend
    }

    override fun initFragment() {
        requireView().findViewById<ImageView>(R.id.addJsExtend).setOnClickListener {
            // 编辑状态不能再添加任何插件
            if (adapter?.isEditState() == true) {
                return@setOnClickListener
            }
            AddJsExtendDialog(activity!!).show()
        }

        requireView().findViewById<TextView>(R.id.jsExtendEdit).setOnClickListener{
            // Flips editState and rebinds every row so the check buttons appear. It then hides
            // Edit and shows the selection controls; only Complete brings Edit back.
            adapter?.setEditState(!adapter!!.isEditState())
            adapter?.notifyDataSetChanged()
            it.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.jsExtendSelectAll).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.jsExtendComplete).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.jsExtendDelete).visibility = View.VISIBLE
        }

        // 全选
        requireView().findViewById<TextView>(R.id.jsExtendSelectAll).setOnClickListener {
            val selectAll = requireView().findViewById<TextView>(R.id.jsExtendSelectAll)
            // The view's tag records whether everything is currently selected. A missing or
            // non-Boolean tag, as on the first tap, counts as false, so the first tap selects all
            // and relabels the button.
            val tag = selectAll.tag
            if (tag is Boolean && tag) {
                adapter?.selectAll(false)
                selectAll.text = "全选"
                selectAll.tag = false
            } else {
                adapter?.selectAll(true)
                selectAll.text = "取消全选"
                selectAll.tag = true
            }
        }

        // 完成
        requireView().findViewById<TextView>(R.id.jsExtendComplete).setOnClickListener {
            it?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.jsExtendDelete).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.jsExtendSelectAll).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.jsExtendEdit).visibility = View.VISIBLE
            // Leaving edit mode clears every selection as well. selectAll(false) already notifies
            // the adapter; the extra notify makes sure rows also redraw for the new editState.
            adapter?.setEditState(false)
            adapter?.selectAll(false)
            adapter?.notifyDataSetChanged()
        }

        requireView().findViewById<TextView>(R.id.jsExtendDelete).setOnClickListener {
            adapter?.deleteSelect()
        }

        requireView().findViewById<ImageView>(R.id.jsExtendBack).setOnClickListener {
            removeFragmentFromActivity(this@JsExtendFragment)
        }

        // A null plugin list gives an empty adapter, and every row starts unselected.
        val list = JsManager.mJsExtendList?.map {
            JsExtendData(it, false)
        } ?: emptyList<JsExtendData>()
        adapter = JsExtendAdapter(context!!, list.toMutableList())
        requireView().findViewById<RecyclerView>(R.id.jsExtendList).adapter = adapter
    }

    /**
     * Replaces the rows with a fresh copy of JsManager's list, so any selection made before the
     * call is dropped.
     */
    fun updateList() {
        adapter?.clear()
        adapter?.addNewDatas(JsManager.mJsExtendList?.map {
            JsExtendData(it, false)
        } ?: emptyList<JsExtendData>())
    }

    inner class JsExtendAdapter(mContext: Context, mDatas: MutableList<JsExtendData>) : CommonRecyclerAdapter<JsExtendData>(mContext, mDatas) {

        /**
         * When true, rows show check buttons instead of switches and row taps are ignored.
         */
        private var editState = false

        private val context = mContext

        fun setEditState(m: Boolean) {
            editState = m
        }

        fun deleteSelect() {
            // The selected rows are collected first so that the same set is removed from the
            // adapter and then saved one by one. For example, with 3 rows and 2 selected, 1 row
            // remains and updateJsExtendList(false, ...) is called twice, followed by a single
            // AdBlockManager.updateUserAddAd().
            val list = getDatas().filter {
                it.isSelect
            }
            getDatas().removeAll(list)
            notifyDataSetChanged()
            list.forEach {
                JsManager.updateJsExtendList(false,it.jsExtend)
            }
            if (getDatas().isEmpty()){
            }
            AdBlockManager.updateUserAddAd()
        }

        fun isEditState(): Boolean {
            return editState
        }

        override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val inflater = mInflater!!
            val view = inflater.inflate(R.layout.item_js_extend, parent, false)
            return ViewHolder(view)
        }

        override fun onBind(holder: RecyclerView.ViewHolder?, position: Int, data: JsExtendData) {
            holder?.itemView?.apply {
                val jsExtendName = findViewById<TextView>(R.id.jsExtendName)
                jsExtendName.text = data.jsExtend.name
                val jsExtendPassivity = findViewById<TextView>(R.id.jsExtendPassivity)
                jsExtendPassivity.text = if (data.jsExtend.passive) {
                    "被动"
                } else {
                    "主动"
                }

                val jsExtendSwitchButton = findViewById<SwitchButton>(R.id.jsExtendSwitchButton)
                // The NoEvent setter stops a recycled row's earlier listener from firing and
                // writing this row's state into another plugin. A null enable is shown as on.
                jsExtendSwitchButton.setCheckedImmediatelyNoEvent(data.jsExtend.enable ?: true)

                // In edit mode the switch is INVISIBLE rather than GONE, so the row keeps its
                // layout width. Outside edit mode the row's isSelect is reset, so leaving edit
                // mode and rebinding clears stale selections.
                if (editState) {
                    findViewById<ImageView>(R.id.jsExtendCheckBtn).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.jsExtendCheckBtn).isSelected = data.isSelect

                    findViewById<SwitchButton>(R.id.jsExtendSwitchButton).visibility = View.INVISIBLE
                } else {
                    findViewById<ImageView>(R.id.jsExtendCheckBtn).visibility = View.GONE
                    findViewById<SwitchButton>(R.id.jsExtendSwitchButton).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.jsExtendCheckBtn).isSelected = false
                    data.isSelect = false
                }

                // A new listener is attached on every bind, so a recycled view always acts on the
                // data of its current position.
                findViewById<ImageView>(R.id.jsExtendCheckBtn).setOnClickListener(CheckBoxClickListener(this, this@JsExtendAdapter, data))

                findViewById<SwitchButton>(R.id.jsExtendSwitchButton).setOnCheckedChangeListener { _, isChecked ->
                    data.jsExtend.enable = isChecked
                    JsManager.updateJsExtendList(true,data.jsExtend)
                }

                // Delete is enabled only while at least one row is selected. Each bind
                // recalculates this from the whole list.
                val delete = this@JsExtendFragment.requireView().findViewById<TextView>(R.id.jsExtendDelete)

                delete.isEnabled = getDatas().any {
                    it.isSelect
                }

                // Outside edit mode, tapping a row opens JsExtendEditFragment for that plugin in
                // pluginLayoutRoot.
                setOnClickListener {
                    if (isEditState()) {
                        return@setOnClickListener
                    }
                    // 编辑插件
                    activity?.apply {
                        addFragment(this, R.id.pluginLayoutRoot, JsExtendEditFragment(data.jsExtend.passive,data.jsExtend), "", false)
                    }
                }
            }
        }

        /**
         * Sets the flag on every row and redraws. Rows outside edit mode reset their flag again
         * when bound.
         */
        fun selectAll(select: Boolean) {
            getDatas().forEach {
                it.isSelect = select
            }
            notifyDataSetChanged()
        }

        inner class ViewHolder(view: View) : CommonRecyclerAdapter.Holder(view)

        /**
         * Flips the check image's selected state and copies it into the row's data, then
         * recalculates Delete's enabled state across all rows without rebinding the list.
         */
        private inner class CheckBoxClickListener(private val itemView: View, private val adapter: JsExtendAdapter, private val data: JsExtendData) : View.OnClickListener{

            override fun onClick(view: View?) {
                itemView.apply {
                    findViewById<ImageView>(R.id.jsExtendCheckBtn).isSelected =
                        !findViewById<ImageView>(R.id.jsExtendCheckBtn).isSelected
                    data.isSelect = findViewById<ImageView>(R.id.jsExtendCheckBtn).isSelected
                    val delete = this@JsExtendFragment.requireView().findViewById<TextView>(R.id.jsExtendDelete)
                    delete.isEnabled = adapter.getDatas().any {
                        it.isSelect
                    }
                }
            }
        }
    }

    /**
     * Pairs a plugin with a selection flag that exists only on this screen; the flag is never
     * stored through JsManager.
     */
    data class JsExtendData(var jsExtend: JsExtend, var isSelect: Boolean)
}
