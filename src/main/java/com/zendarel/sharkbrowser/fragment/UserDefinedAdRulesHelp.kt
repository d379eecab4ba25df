/*
 * Help screen for user-defined ad blocking rules. Its back button removes the fragment, and a link
 * opens UserDefinedAdRulesHelpWebPage.
 */
package com.zendarel.sharkbrowser.fragment

import android.widget.ImageView
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment

class UserDefinedAdRulesHelp : BaseFragment() {
    override fun setLayoutId(): Int = R.layout.fragment_user_defined_ad_rules_help

    override fun initFragment() {
        requireView().findViewById<ImageView>(R.id.user_defined_ad_rules_help_back)
            .setOnClickListener { removeFragmentFromActivity(this@UserDefinedAdRulesHelp) }
        requireView().findViewById<TextView>(R.id.ad_block_plus_document).setOnClickListener {
            // Added over the activity's whole content area, android.R.id.content, rather than
            // inside this fragment's own layout.
            activity?.addFragment(
                android.R.id.content,
                UserDefinedAdRulesHelpWebPage()
            )
        }
    }
}
