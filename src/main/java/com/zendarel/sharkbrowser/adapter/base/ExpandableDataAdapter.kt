/*
 * Serves an expandable list from a fixed list of ExpandData, indexing by group and then by child.
 * The two abstract create methods build the views, and getGroupView and getChildView pass their
 * calls straight to them.
 */
package com.zendarel.sharkbrowser.adapter.base

import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter

/** Expandable-list adapter over [ExpandData] groups; subclasses make the views. */
abstract class ExpandableDataAdapter(private val datas: List<ExpandData>) : BaseExpandableListAdapter() {

    abstract fun createGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View?

    abstract fun createChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View?

    override fun getGroupCount() = datas.size

    /**
     * A group position outside the list throws IndexOutOfBoundsException.
     */
    override fun getChildrenCount(groupPosition: Int) = datas[groupPosition].children.size

    override fun getGroup(groupPosition: Int): Any? = datas[groupPosition].group

    override fun getChild(groupPosition: Int, childPosition: Int): Any? = datas[groupPosition].children[childPosition]

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    /**
     * Child ids are only positions within a group and repeat across groups, so hasStableIds
     * reports false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun hasStableIds() = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View? =
        createGroupView(groupPosition, isExpanded, convertView, parent)

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View? =
        createChildView(groupPosition, childPosition, isLastChild, convertView, parent)
}
