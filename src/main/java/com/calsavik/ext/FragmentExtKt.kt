/*
 * Extension helpers that run fragment transactions on the activity's supportFragmentManager or on
 * a fragment's childFragmentManager, covering adding, replacing, showing, removing and popping.
 * The Activity versions cast the receiver to FragmentActivity, so a plain Activity throws
 * ClassCastException.
 */
package com.calsavik.ext

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import com.calsavik.base.R

/**
 * Returns true when the back stack is empty and nothing was popped, so the caller can handle the
 * back press itself. Otherwise it schedules an asynchronous pop and returns false.
 */
fun Activity.popFragment(): Boolean {
    val manager = (this as FragmentActivity).supportFragmentManager
    if (manager.backStackEntryCount == 0) {
        return true
    }
    manager.popBackStack()
    return false
}

fun Activity.popFragmentByTag(tag: String):Boolean {
    val manager = (this as FragmentActivity).supportFragmentManager
    var isHave = false
    val fragment = manager.findFragmentByTag(tag)
    // Runs only when a fragment currently carries tag. addFragment uses the same string as the
    // back stack name, so popBackStack(tag, 0) pops the entries above that one and the following
    // pop removes it as well.
    fragment?.run {
        manager.popBackStack(tag, 0)
        manager.popBackStack()
        isHave = true
    }
    return isHave
}

fun Activity.findFragmentByTag(tag: String): Fragment? {
    val manager = (this as FragmentActivity).supportFragmentManager
    return manager.findFragmentByTag(tag)
}

fun Fragment.popFragment() {
    this.activity?.supportFragmentManager?.popBackStack()
}

fun Fragment.popBackStackImmediate() {
    this.activity?.supportFragmentManager?.popBackStackImmediate()
}

/**
 * The fragment must belong to this fragment's childFragmentManager.
 */
fun Fragment.showFragment(fragment: Fragment) {
    val transaction = this.childFragmentManager.beginTransaction()
    transaction.show(fragment)
    transaction.commit()
}

/**
 * An empty tag gives neither a back stack name nor a fragment tag, so popFragmentByTag cannot find
 * the fragment. commitAllowingStateLoss lets the add go through after state is saved, at the cost
 * of losing it on restore.
 */
fun Activity.addFragment(id: Int, fragment: Fragment, tag: String = "", animate: Boolean = true) {
    val manager = (this as FragmentActivity).supportFragmentManager
    val transaction = manager.beginTransaction()
    if (animate) {
        transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_out)
    }
    transaction.addToBackStack(if (tag.isEmpty()) null else tag)
    if (tag.isEmpty()) {
        transaction.add(id, fragment)
    } else {
        transaction.add(id, fragment, tag)
    }
    transaction.commitAllowingStateLoss()
}

fun Activity.replaceFragment(id: Int, fragment: Fragment) {
    val manager = (this as FragmentActivity).supportFragmentManager
    val transaction = manager.beginTransaction()
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
    transaction.addToBackStack(null)
    transaction.setCustomAnimations(R.anim.anim_fade_in,R.anim.anim_fade_out)
    transaction.replace(id, fragment)
    // A plain commit throws if the activity has already saved its state.
    transaction.commit()
}

/**
 * A null context, or one that is not a FragmentActivity, makes the cast throw.
 */
fun addFragmentSafely(context: Context?, id: Int, fragment: Fragment) {
    val manager = (context as FragmentActivity).supportFragmentManager
    val transaction = manager.beginTransaction()
    transaction.addToBackStack(null)
    transaction.add(id, fragment)
    transaction.commitAllowingStateLoss()
}

fun Activity.removeFragment(fragment: Fragment) {
    val manager = (this as FragmentActivity).supportFragmentManager
    manager.beginTransaction()
        .remove(fragment)
        .commit()
}

fun Fragment.removeFragment(fragment: Fragment) {
    val manager = this.childFragmentManager
    manager.beginTransaction()
        .remove(fragment)
        .commit()

}
