/*
 * First step of the account log-out flow. It shows the stored user's icon and an agreement check
 * box that gates the next-step button. Ticking the box marks the button selected and hides the
 * warning icon. Pressing next while unticked reveals that icon, and while ticked adds
 * LogOutAccountConfirm over android.R.id.content. A separate link opens the log-out agreement page
 * in H5Activity, passing its address and title as the "url" and "title" extras.
 */
package com.zendarel.sharkbrowser.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.H5Activity
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.loadImage
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.SettingsManager

class LogOutAccountWitthAgreementFragment : BaseFragment() {
    override fun initFragment() {
        this.requireView().findViewById<ImageView>(R.id.ulwa_back).setOnClickListener {
            this@LogOutAccountWitthAgreementFragment.removeFragmentFromActivity()
        }

        val userInfo = SettingsManager.userData

        userInfo?.let {
            val mHeaderIcon = this.requireView().findViewById<ImageView>(R.id.headerIcon)

            mHeaderIcon.loadImage(it.iconUrl, true)
        }

        // Starts unselected until the check box listener below changes it, since that listener
        // fires only on a change.
        this.requireView().findViewById<TextView>(R.id.logOutAccount_nextStep).apply {
            isSelected =false
        }

        this.requireView().findViewById<TextView>(R.id.logOutAccount_nextStep).setOnClickListener {
            // The decision reads the box at click time, not the button's selected state.
            val isChecked = this.requireView().findViewById<CheckBox>(R.id.agreeCheckBox).isChecked
            if(!isChecked){
                this.requireView()
                        .findViewById<ImageView>(R.id.user_agreement_tip)
                        .visibility = View.VISIBLE
            }else{
                // With a null activity (detached fragment) the click adds nothing.
                activity?.addFragment(android.R.id.content, LogOutAccountConfirm())
            }
        }

        this.requireView().findViewById<CheckBox>(R.id.agreeCheckBox).setOnCheckedChangeListener { buttonView, isChecked ->
            this.requireView().findViewById<TextView>(R.id.logOutAccount_nextStep).apply {
                isSelected =isChecked
            }
            // Unticking leaves the tip hidden. It reappears only when next is pressed while the
            // box is unticked.
            if(isChecked){
                this.requireView().findViewById<ImageView>(R.id.user_agreement_tip).visibility = View.INVISIBLE
            }
        }

        this.requireView().findViewById<TextView>(R.id.logoutAgreement).setOnClickListener {
            val extras = Bundle().apply {
                putString("url", "http://app.example/AppTime/SharkUserCancelGuide")
                putString("title", "注销协议")
            }
            // When context is null, the safe call skips startActivity and the click does nothing.
            context?.startActivity(Intent(context, H5Activity::class.java).putExtras(extras))
        }

    }


    override fun setLayoutId(): Int = R.layout.fragment_user_logout_with_ag

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
