/*
 * Extension functions that wrap FragmentManager transactions so activities and fragments can add,
 * replace, show, hide, remove and pop fragments in one call. Activity receivers are cast to
 * FragmentActivity and use its supportFragmentManager, so the cast throws ClassCastException for
 * any other activity. Fragment receivers use either their activity's manager, reached through
 * null-safe calls, or their own childFragmentManager. addFragment names each back-stack entry
 * after the fragment's class simple name, which the name-based pop helpers can later match. The
 * @JvmName top-level wrappers give Java callers plain static entry points.
 */
package com.zendarel.sharkbrowser.ext

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.zendarel.sharkbrowser.R

///
/// Activity
///

fun Activity.popFragment(): Boolean {
    //1. 获取支持库里Fragment管理者 FragmentManager
    val supportFragmentManager = (this as FragmentActivity).supportFragmentManager
    // Returns true when the back stack is empty, telling the caller nothing was popped; otherwise
    // it schedules an asynchronous pop and returns false.
    return if (supportFragmentManager.backStackEntryCount == 0) {
        //当FragmentManager 中退回栈中没有frament时返回true
        true
    } else {
        //否则就退出fragment
        supportFragmentManager.popBackStack()
        false
    }

}

/**
 * 通过tag退出fragment
 */
fun Activity.popFragmentByTag(tag: String): Boolean {
    //1. 获取支持库里Fragment管理者 FragmentManager
    val supportFragmentManager = (this as FragmentActivity).supportFragmentManager
    // With no fragment under this tag, the back stack is untouched and false is returned;
    // otherwise both pops are only scheduled, and true is returned at once.
    val findFragmentByTag = supportFragmentManager.findFragmentByTag(tag)
    return findFragmentByTag?.let {
        // The name is the found fragment's class simple name, as addFragment gives it; flag 0 pops
        // entries above that named entry but keeps it, and the next line then schedules popping
        // the top entry.
        supportFragmentManager.popBackStack(it.javaClass.simpleName, 0)
        supportFragmentManager.popBackStack()
        true
    } ?: run {
        false
    }

}

/**
 * If the fragment has no activity, each ?. call short-circuits and nothing is committed; commit
 * throws IllegalStateException if the activity's state is already saved.
 */
fun Fragment.popFragment() {
    val supportFragmentManager = activity?.supportFragmentManager
    val transition = supportFragmentManager?.beginTransaction()
    transition?.remove(this)
    transition?.commit()
}


/**
 * Returns null when no fragment in the activity's manager carries the tag.
 */
fun Activity.findFragmentByTag(tag: String): Fragment? {
    val supportFragmentManager = (this as FragmentActivity).supportFragmentManager
    return supportFragmentManager.findFragmentByTag(tag)
}

/**
 * Pops the top entry synchronously, running pending transactions first; does nothing when the
 * fragment has no activity.
 */
fun Fragment.popBackStackImmediate() {
    val supportFragmentManager = activity?.supportFragmentManager

    supportFragmentManager?.popBackStackImmediate()
}

/**
 * 显示[fragment]
 */
fun Activity.showFragment(fragment: Fragment) {
    val supportFragmentManager = (this as FragmentActivity).supportFragmentManager
    val beginTransaction = supportFragmentManager.beginTransaction()
    // show only makes an already-added, hidden fragment visible; it does not add it.
    beginTransaction.apply {
        show(fragment)
        commit()
    }
}

/**
 * The fragment stays added while hidden, so showFragment can reveal it again.
 */
fun Fragment.hide() {
    val supportFragmentManager = activity?.supportFragmentManager
    val transition = supportFragmentManager?.beginTransaction()
    transition?.hide(this)
    transition?.commit()
}

fun Activity.removeFragment(fragment: Fragment) {
    val supportFragmentManager = (this as FragmentActivity).supportFragmentManager
    val transition = supportFragmentManager.beginTransaction()
    transition.apply {
        remove(fragment)
        commit()
    }
}

/**
 * POP_BACK_STACK_INCLUSIVE also pops the named entry, e.g. with entries A, B, C and name B, both C
 * and B are popped.
 */
fun Fragment.popBackStackImmediate(fragmentName: String) {
    val supportFragmentManager = activity?.supportFragmentManager
    supportFragmentManager?.popBackStackImmediate(fragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE)
}

/**
 * Uses the child manager, so fragment must be a child of this fragment rather than of the
 * activity.
 */
fun Fragment.showFragment(fragment: Fragment) {
    val childFragmentManager = childFragmentManager
    val beginTransaction = childFragmentManager.beginTransaction()
    beginTransaction.apply {
        show(fragment)
        commit()
    }
}

/**
 * 添加[fragment]
 */
fun Activity.addFragment(containerId: Int, fragment: Fragment, tag: String = "", withAnim: Boolean = true, addToBackStack: Boolean = true) {
    // Commits with commitAllowingStateLoss, so it does not throw after state is saved, but the
    // transaction can be lost if the activity is restored.
    val supportFragmentManager = (this as FragmentActivity).supportFragmentManager
    //开启事务
    val beginTransaction = supportFragmentManager.beginTransaction()
    //是否携带转场动画
    if (withAnim) {
        // Set before add, because setCustomAnimations applies only to operations queued after it.
        beginTransaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_out)
    }
    //加回退栈
    if (addToBackStack) beginTransaction.addToBackStack(fragment.javaClass.simpleName)
    // An empty tag, the default, adds the fragment untagged, so findFragmentByTag and
    // popFragmentByTag cannot find it later.
    if (tag.isEmpty())
        beginTransaction.add(containerId, fragment) //把fragment加到containerId上
    else
        beginTransaction.add(containerId, fragment, tag) //把fragment加到containerId上 并指定tag
    //提交
    beginTransaction.commitAllowingStateLoss()
}

/**
 * 替换[fragment]
 */
fun Activity.replaceFragment(containerId: Int, fragment: Fragment) {
    val supportFragmentManager = (this as FragmentActivity).supportFragmentManager
    val beginTransaction = supportFragmentManager.beginTransaction()
    beginTransaction.apply {
        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        // The unnamed entry lets Back undo the replace and restore the previous fragment.
        addToBackStack(null)
        // Set before replace so the fades apply to it.
        setCustomAnimations(R.anim.anim_fade_in, R.anim.anim_fade_out)
        replace(containerId, fragment)
        commit()
    }
}

fun Activity.hideFragment(fragment: Fragment) {
    val supportFragmentManager = (this as FragmentActivity).supportFragmentManager
    val beginTransaction = supportFragmentManager.beginTransaction()
    beginTransaction.apply {
        hide(fragment)
        commit()
    }

}

/**
 * Java-facing wrapper; addToBackStack stays at its default true.
 */
@JvmName("addFragmentTo")
fun addFragment(activity: Activity, containerId: Int, fragment: Fragment, tag: String = "", withAnim: Boolean = true) =
    activity.addFragment(containerId, fragment, tag, withAnim)

@JvmName("popFragmentOf")
fun popFragment(activity: Activity): Boolean = activity.popFragment()

/**
 * Removes [fragment], by default the receiver, from its activity.
 */
fun Fragment.removeFragmentFromActivity(fragment: Fragment = this) = fragment.popFragment()

/**
 * Java wrapper for the no-argument Fragment.popBackStackImmediate.
 */
@JvmName("popBackStackImmediateOf")
fun popBackStackImmediate(fragment: Fragment) = fragment.popBackStackImmediate()

///
/// Context
///
fun addFragmentFromContext(context: Context?, containerId: Int, fragment: Fragment) {
    // A null context, or one that is not a FragmentActivity, makes this cast throw.
    val supportFragmentManager = (context as FragmentActivity).supportFragmentManager
    val beginTransaction = supportFragmentManager.beginTransaction()
    beginTransaction.apply {
        // The entry is unnamed, so name-based pops cannot target it.
        addToBackStack(null)
        add(containerId, fragment)
        commitAllowingStateLoss()
    }

}


///
/// Fragment
///
fun Fragment.removeFragment(fragment: Fragment) {
    // Like Fragment.showFragment, this works on the child manager, so fragment must be this
    // fragment's child.
    val childFragmentManager = childFragmentManager
    val beginTransaction = childFragmentManager.beginTransaction()

    beginTransaction.apply {
        remove(fragment)
        commit()

    }

}
