/*
 * Shows WebAdManagerView for ad-block settings in one of three modes: default, site whitelist, or
 * a single site. The launcher functions create the fragment, write the mode (and, for a site, the
 * site) into its arguments, and add it to a container in the activity. Once the view exists,
 * initFragment reads the mode and sets the title, back row and the content WebAdManagerView shows.
 * launchSite also registers a callback that runs when the fragment is destroyed.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.core.view.isVisible
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.module.WebAdManagerView

/** 显示广告屏蔽
 */

class SiteAdFragment : BaseFragment() {

    companion object {

        /**
         * These values are stored under KEY_SHOW_TYPE. Any other value matches no branch in
         * initFragment, so the layout stays as inflated.
         */
        const val MODE_DEFAULT = 1 //默认模式
        const val MODE_WHITELIST = 2 //网站白名单
        const val MODE_SITE = 3 //某个网站

        //网站
        const val KEY_AD_SITE = "key_ad_site"
        const val KEY_SHOW_TYPE = "key_show_type"

        /**
         * Declared in the companion so the launchers can set the private showType before the
         * fragment is added.
         */
        private fun SiteAdFragment.setShowType(type: Int) {
            showType = type
        }

        fun launchDefault(
            activity: Activity,
            @IdRes id: Int,
            animationEnable: Boolean = true
        ) {
            val fragment = SiteAdFragment()
            fragment.setShowType(MODE_DEFAULT)
            fragment.setAnimationEnable(animationEnable)
            activity.addFragment(id, fragment)
        }

        fun launchWhitelist(
            activity: Activity,
            @IdRes id: Int,
            animationEnable: Boolean = true
        ) {
            val fragment = SiteAdFragment()
            fragment.setShowType(MODE_WHITELIST)
            fragment.setAnimationEnable(animationEnable)
            activity.addFragment(id, fragment)
        }

        /**
         * The site bundle is assigned before setShowType. setShowType adds to the existing
         * arguments, so the bundle keeps both keys. In the reverse order, assigning the bundle
         * would drop the mode.
         */
        fun launchSite(activity: Activity, site: String,@IdRes id: Int,callback:(()->Unit)) {
            val fragment = SiteAdFragment()
            val bundle = Bundle()
            bundle.putString(KEY_AD_SITE, site)
            fragment.arguments = bundle
            fragment.setShowType(MODE_SITE)
            fragment.setOnExitLisenter(callback)
            activity.addFragment(id, fragment)
        }
    }

    /**
     * Only the launchers change this, so a fragment created directly shows the default mode. It is
     * kept in the arguments, so a fragment the system recreates shows the same mode.
     */
    private var showType: Int
        get() = arguments?.getInt(KEY_SHOW_TYPE, MODE_DEFAULT) ?: MODE_DEFAULT
        set(value) {
            // Reuses any existing bundle, so a site stored earlier is kept.
            arguments = (arguments ?: Bundle()).apply { putInt(KEY_SHOW_TYPE, value) }
        }

    override fun setLayoutId(): Int {
        return R.layout.fragment_site_ad
    }

    override fun initFragment() {
        // The complete button is hidden in every mode.
        requireView().findViewById<TextView>(R.id.webAdManagerComplete).isVisible = false

        requireView().findViewById<LinearLayout>(R.id.webAdBackList).setOnClickListener {
            removeFragmentFromActivity()
        }

        // Whenever WebAdManagerView passes a string, the back row is shown and the title becomes
        // that string.
        requireView().findViewById<WebAdManagerView>(R.id.webAdManagerView)
            .setListener { s ->
                requireView().findViewById<LinearLayout>(R.id.webAdBackList).isVisible = true
                requireView().findViewById<TextView>(R.id.webAdManagerTitle).text = s
            }

        when (showType) {
            MODE_DEFAULT -> {
                requireView().findViewById<LinearLayout>(R.id.webAdBackList).isVisible = true
            }
            MODE_WHITELIST -> {
                requireView().findViewById<TextView>(R.id.webAdManagerTitle).text = "网站白名单"
                requireView().findViewById<LinearLayout>(R.id.webAdBackList).isVisible = true
                requireView().findViewById<WebAdManagerView>(R.id.webAdManagerView)
                    .showWhitelist()
            }
            MODE_SITE -> {
                // If no site was stored, nothing is shown in the view for this mode.
                arguments?.getString(KEY_AD_SITE)?.let {
                    requireView().findViewById<WebAdManagerView>(R.id.webAdManagerView)
                        .showSite(it)
                }

            }
        }
    }
    /**
     * Held only in memory, unlike showType, so a fragment the system recreates starts without it.
     */
    private var mCallback:(()-> Unit)?=null
    override fun onDestroy() {
        // Runs before super.onDestroy, so the launchSite caller is told each time this instance is
        // destroyed.
        mCallback?.invoke()
        super.onDestroy()
    }
    /**
     * Replaces any callback set earlier.
     */
    fun setOnExitLisenter(callback: () -> Unit){
        mCallback=callback
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
