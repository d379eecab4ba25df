/*
 * Shows the ad manager as a panel over the activity and routes each of its entries to another
 * screen. initFragment wires every tap target after the view exists. The block and white lists
 * load into this panel's webad_manager_container, while the filter libraries and user rules are
 * added over the whole activity content. Tapping the backdrop or the complete button removes the
 * panel, which slides up on entry and down on exit.
 */
package com.zendarel.sharkbrowser.fragment

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment

class AdManagerFragment : BaseFragment() {

    override fun setLayoutId(): Int = R.layout.dialog_webad_manager

    override fun initFragment() {

        //fragment自身布局区遮罩关闭
        requireView().findViewById<FrameLayout>(R.id.webad_manager_layout).setOnClickListener {
            removeFragmentFromActivity(this)
        }
        //关闭按钮
        requireView().findViewById<TextView>(R.id.webAdManagerComplete).setOnClickListener {
            removeFragmentFromActivity(this)
        }
        // Tapping the back entry resets the header to the ad tag title and then hides the entry
        // itself, so it can be tapped only once until the view is rebuilt.
        requireView().findViewById<LinearLayout>(R.id.webAdBackList).setOnClickListener {
            val titleTv: TextView = requireView().findViewById(R.id.webAdManagerTitle)
            titleTv.text = requireContext().resources.getString(R.string.webAdTag)
            val backListTv: LinearLayout = requireView().findViewById(R.id.webAdBackList)
            backListTv.visibility = View.GONE
        }
        // These listeners are singleton objects with no link to this fragment, so they look up the
        // foreground activity through SharkApp; if that is null, the tap does nothing.
        requireView().findViewById<FrameLayout>(R.id.ad_manager_block_list)
            .setOnClickListener(BlockListClickListener)
        requireView().findViewById<FrameLayout>(R.id.ad_manager_white_list)
            .setOnClickListener(WhiteListClickListener)
        // android.R.id.content is the activity's root content view, so these screens cover the
        // whole activity rather than sitting inside the panel container.
        requireView().findViewById<FrameLayout>(R.id.ad_manager_libraries).setOnClickListener {
            addFragment(requireActivity(), android.R.id.content, AdBlockLibraysFragment())
        }
        requireView().findViewById<FrameLayout>(R.id.ad_manager_user_rules).setOnClickListener {
            addFragment(requireActivity(), android.R.id.content, UserDefinedAdRules())
        }

    }

    /**
     * This ignores nextAnim and always picks the panel's own slide-up or slide-down animation from
     * the enter flag.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation {
        return if (enter) {
            AnimationUtils.loadAnimation(requireActivity(), R.anim.enter_down2up)
        } else {
            AnimationUtils.loadAnimation(requireActivity(), R.anim.exit_up2down)
        }
    }

    /**
     * Opens the default site list in the panel container, with the same false flag that
     * WhiteListClickListener passes.
     */
    object BlockListClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            SharkApp.currentActivity()?.let {
                SiteAdFragment.launchDefault(it, R.id.webad_manager_container, false)
            }
        }
    }

    /**
     * This uses the same container as BlockListClickListener but opens the white list.
     */
    object WhiteListClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            SharkApp.currentActivity()?.let {
                SiteAdFragment.launchWhitelist(it, R.id.webad_manager_container, false)
            }
        }
    }

    private var destroyCallback: (() -> Unit)? = null
    override fun onDestroy() {
        destroyCallback?.invoke()
        super.onDestroy()
    }
}
