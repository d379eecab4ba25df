package com.zendarel.sharkbrowser.adapter.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Fragment pager whose pages are tagged by their fragment, not by [baseId] and position: an adapter
 * made anew over the same fragments ([nextId]) then attaches again the ones the manager holds,
 * where a new tag would add an added fragment a second time, which the manager refuses.
 */
class McFragmentPagerAdapter(
    fm: FragmentManager,
    private val fragments: MutableList<Fragment>,
    private val titles: List<String>,
    private var baseId: Long
) : FragmentPagerAdapter(fm, BEHAVIOR_SET_USER_VISIBLE_HINT) {

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getItemId(position: Int): Long = System.identityHashCode(fragments[position]).toLong()

    override fun getPageTitle(position: Int): CharSequence = titles.getOrElse(position) { "" }

    override fun getItemPosition(obj: Any): Int = fragments.indexOf(obj).takeIf { it >= 0 } ?: POSITION_NONE

    fun addFragment(fragment: Fragment?) {
        if (fragment != null && fragment !in fragments) fragments.add(fragment)
        notifyDataSetChanged()
    }

    /** Moves this adapter to a new id range. */
    fun changeId() {
        baseId = nextId()
    }

    companion object {
        private const val ID_STEP = 100L
        private var lastId = 0L

        fun currentId() = lastId

        fun nextId(): Long {
            lastId += ID_STEP
            return lastId
        }
    }
}
