package com.zendarel.sharkbrowser.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.fragment.CheckUaFragment

/**
 * The browser identifier (user agent) settings screen: it shows [CheckUaFragment] and closes
 * with it.
 */
class CheckUaActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                if (f is CheckUaFragment && !isChangingConfigurations) finish()
            }
        }, false)
        if (savedInstanceState == null) {
            addFragment(android.R.id.content, CheckUaFragment(), withAnim = false, addToBackStack = false)
        }
    }
}
