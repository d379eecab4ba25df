/*
 * Shows the saved mobile user agent, the saved PC user agent and which of the two is in use, and
 * lets the user change each one. The two user agent rows open editor fragments over the activity
 * content. The third row opens CheckUaDialog, and its choice goes out on RxBus as a CheckUaEvent.
 * updateIdentifyingViews refills all three labels. It runs when the view is set up, after each
 * dialog choice, and on each back-stack change while the listener added in initFragment is
 * registered. onDestroyView removes that listener.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.event.CheckUaEvent
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.CheckUaDialog
import com.calsavik.base.util.RxBus

class CheckUaFragment : BaseFragment() {

    /**
     * Kept in a field so that onDestroyView can remove the same instance. When an editor fragment
     * is popped, the labels refresh to show the value that was just saved.
     */
    private val backStackListener =
            FragmentManager.OnBackStackChangedListener { updateIdentifyingViews() }

    override fun initFragment() {
        marginStatusBarHeight()
        //移动版浏览器标识
        requireView().findViewById<View>(R.id.browserIdentifying_mobile)
                .findViewById<TextView>(R.id.key)
                .text = "移动版浏览器标识"
        // The gray second line of each row is hidden by default, so it must be made visible here
        // before updateIdentifyingViews writes into it.
        requireView().findViewById<View>(R.id.browserIdentifying_mobile)
                .findViewById<TextView>(R.id.grayNameCode).apply {
                    visibility = View.VISIBLE
                }
        //PC版浏览器标识
        requireView().findViewById<View>(R.id.browserIdentifying_pc)
                .findViewById<TextView>(R.id.key)
                .text = "电脑版浏览器标识"
        requireView().findViewById<View>(R.id.browserIdentifying_pc)
                .findViewById<TextView>(R.id.grayNameCode).apply {
                    visibility = View.VISIBLE
                }
        requireView().findViewById<View>(R.id.browserIdentifying_selecte)
                .findViewById<TextView>(R.id.key)
                .text = "切换UA标识"
        requireView().findViewById<View>(R.id.browserIdentifying_selecte)
                .findViewById<TextView>(R.id.grayNameCode).apply {
                    visibility = View.VISIBLE
                }
        // Fills the labels once at setup. Later updates come only from the back-stack listener and
        // the dialog callbacks.
        updateIdentifyingViews()
        // The editor is added over android.R.id.content. If the fragment has no activity, the tap
        // does nothing.
        requireView().findViewById<View>(R.id.browserIdentifying_mobile).setOnClickListener({
            activity?.apply {
                addFragment(this, android.R.id.content, BrowserIdentifyingSettingFragment())
            }
        })
        requireView().findViewById<View>(R.id.browserIdentifying_pc).setOnClickListener({
            activity?.apply {
                addFragment(this, android.R.id.content, BrowserUaPcSettingFragment())
            }
        })

        // activity!! throws if the fragment is no longer attached when the row is tapped.
        requireView().findViewById<View>(R.id.browserIdentifying_selecte).setOnClickListener({
            //切换UA标识
            CheckUaDialog(activity!!, true)
                    .apply {
                        show()
                        setBtnClickCallback(object :
                                CheckUaDialog.BtnClickCallback {
                            // Both callbacks refresh the labels before posting, so this screen
                            // matches the new setting before other subscribers react. This one
                            // posts CheckUaEvent(true), and the other posts the event built with
                            // its default argument.
                            override fun onCheckUaAddHeadClick(dialog: Dialog) {
                                updateIdentifyingViews()
                                RxBus.post(CheckUaEvent(true))
                            }

                            override fun onCheckUaClick(dialog: Dialog) {
                                updateIdentifyingViews()
                                RxBus.post(CheckUaEvent())
                            }
                        })
                    }
        })


        requireView().findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationOnClickListener {
                removeFragmentFromActivity(this@CheckUaFragment)
            }
        }
        (context as? FragmentActivity)?.supportFragmentManager
                ?.apply {
                    // The listener is registered only when the context is a FragmentActivity.
                    // Otherwise the labels refresh only through the dialog callbacks.
                    addOnBackStackChangedListener(backStackListener)
                }
    }

    private fun updateIdentifyingViews() {
        // The mobile default is an empty string, so with nothing saved the row shows whatever
        // SettingsManager.format returns for it.
        val ua = SettingsManager.getValue("key_ua_setting_mb_identify", "")
        val uformat=SettingsManager.format(ua)
        requireView().findViewById<View>(R.id.browserIdentifying_mobile)
                .findViewById<TextView>(R.id.grayNameCode)
                .setText(uformat)

        // When nothing is saved, this desktop Linux Chrome user agent is both the default shown
        // and the value that is formatted.
        val uapc = SettingsManager.getValue("key_ua_setting_pc_identify",
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
        val uformatpc=SettingsManager.format(uapc)
        requireView().findViewById<View>(R.id.browserIdentifying_pc)
                .findViewById<TextView>(R.id.grayNameCode)
                .setText(uformatpc)

        // A stored true gives the label "当前电脑版" and false gives "当前移动版"; the flag is false when it
        // was never saved.
        val userAgentPC =
                SettingsManager.getValue("curuserAgentPC", false)
        requireView().findViewById<View>(R.id.browserIdentifying_selecte)
                .findViewById<TextView>(R.id.grayNameCode)
                .text = StringBuilder("当前").append(
                    if (userAgentPC) {
                        "电脑版"
                    } else {
                        "移动版"
                    }).toString()
    }

    override fun setLayoutId(): Int {
        return  R.layout.activity_ua_check
    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.supportFragmentManager
                ?.apply {
                    // Removing the listener stops later back-stack changes from calling
                    // requireView after the view is gone, where it would throw
                    // IllegalStateException.
                    removeOnBackStackChangedListener(backStackListener)
                }
    }
}
