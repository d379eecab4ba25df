package com.zendarel.sharkbrowser.adapter.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pager of a fixed fragment list; titles come from the matching title list (empty when missing).
 */
class CommonFragmentPagerAdapter(
    fm: FragmentManager?,
    private val fragments: List<Fragment>,
    private val titles: List<String>,
    behavior: Int = BEHAVIOR_SET_USER_VISIBLE_HINT
) : FragmentPagerAdapter(fm!!, behavior) {

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles.getOrElse(position) { "" }
}
