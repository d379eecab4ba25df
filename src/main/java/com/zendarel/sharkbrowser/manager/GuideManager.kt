/*
 * Shows one-time onboarding overlays that dim an activity and highlight a target view. Each one is
 * gated on a boolean setting named by a string key, read with default true and written false once
 * used. Most entry points build a GuideBuilder with the same alpha, auto-dismiss, padding and
 * corner values, attach a Component, and show it on the activity. The target-view variants defer
 * this with post or postDelayed so the view is ready first. GuideComponent inflates a layout
 * resource, while GuideViewComponent hands back an existing view.
 */
package com.zendarel.sharkbrowser.manager

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.binioter.guideview.Component
import com.binioter.guideview.Guide
import com.binioter.guideview.GuideBuilder
import com.zendarel.sharkbrowser.R
import com.calsavik.ext.logTagged

object GuideManager {

    const val KEY_NOTIFY_FILEMANAGER = "key_notify_fileManager"
    const val KEY_NOTIFY_TRANSMISSION = "key_notify_transmission"

    /**
     * Clears the flag for key, so isShowGuideNotify and the keyed show methods skip this guide
     * from then on.
     */
    fun setGuideNotifyShowed(key: String) {
        SettingsManager.put(key, false)
    }

    /**
     * Returns true until setGuideNotifyShowed or a show method has written false, because a
     * missing value reads as true.
     */
    fun isShowGuideNotify(key: String) = SettingsManager.getBoolean(key, true)

    fun showGuide(activity: Activity, targView: View, key: String, component: Component) {
        logTagged("showGuide", "visibility:${targView.visibility}")
        // The flag is cleared before the delayed show runs, so the guide counts as used even if
        // the activity goes away within the 200 ms wait.
        if (!SettingsManager.getBoolean(key, true)) return
        SettingsManager.put(key, false)
        // Waiting 200 ms gives the target view time to be laid out before the highlight reads it.
        targView.postDelayed({
            val builder = GuideBuilder().apply {
                setTargetView(targView)
                setAlpha(50)
                setAutoDismiss(true)
                setHighTargetPadding(10)
                setHighTargetCorner(10)
            }

            builder.setOnVisibilityChangedListener(object : GuideBuilder.OnVisibilityChangedListener {
                override fun onShown() {
                }

                override fun onDismiss() {

                }
            })

            builder.addComponent(component)
            val guide = builder.createGuide()
            guide.show(activity)
        }, 200)
    }

    /**
     * Holds only the guides built by showFloatButtonGuide and the target-less showGuide, so
     * dismissGuideView cannot close guides from the other methods.
     */
    private var currentGuide: Guide? = null

    /**
     * No setting is checked here, so this guide appears on every call, and it forces the target
     * visible first.
     */
    fun showFloatButtonGuide(activity: Activity, targView: View, component: Component) {
        logTagged("showGuide", "visibility:${targView.visibility}")
        if(targView.visibility != View.VISIBLE) targView.visibility = View.VISIBLE
        // Building inside post lets the visibility change apply before the guide reads the target.
        targView.post {
            val builder = GuideBuilder().apply {
                setTargetView(targView)
                setAlpha(50)
                setAutoDismiss(true)
                setHighTargetPadding(10)
                setHighTargetCorner(10)
            }

            builder.setOnVisibilityChangedListener(object : GuideBuilder.OnVisibilityChangedListener {
                override fun onShown() {
                }

                override fun onDismiss() {

                }
            })

            builder.addComponent(component)
            currentGuide = builder.createGuide()
            currentGuide?.show(activity)
        }
    }

    /**
     * No target view is set, so nothing is highlighted. The flag is cleared only in onShown, so a
     * guide that never appears is offered again next time.
     */
    fun showGuide(activity: Activity, key: String, component: Component) {
        if (!SettingsManager.getBoolean(key, true)) return
        val builder = GuideBuilder().apply {
            setAlpha(50)
            setAutoDismiss(true)
            setHighTargetPadding(10)
            setHighTargetCorner(10)
        }.setOnVisibilityChangedListener(object : GuideBuilder.OnVisibilityChangedListener {
            override fun onShown() {
                SettingsManager.put(key, false)
            }

            override fun onDismiss() {

            }

        })

        builder.addComponent(component)
        currentGuide = builder.createGuide()
        currentGuide?.show(activity)
    }

    /**
     * Bypasses GuideBuilder and lays the given view over the whole content area. callback runs at
     * once when the key is already used, or otherwise when the overlay is tapped away.
     */
    fun showBottomMenuGuide(activity: Activity, key: String, view: View, callback: () -> Unit) {
        if (!SettingsManager.getBoolean(key, true)){
            callback.invoke()
            return
        }
        SettingsManager.put(key, false)
        val group = activity.findViewById<View>(android.R.id.content) as ViewGroup

        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        view.setOnClickListener {
            // The parent check turns taps after removal into no-ops, so callback runs once per
            // overlay.
            if (view.parent != null) {
                group.removeView(view)
                callback.invoke()
            }
        }
        group.addView(view, params)
    }

    /**
     * Nulling the reference after dismiss makes a repeat call do nothing.
     */
    fun dismissGuideView() {
        if (currentGuide != null) {
            currentGuide?.dismiss()
            currentGuide = null
        }
    }

    /**
     * Gated by SettingsManager's finish-guide flag instead of a key. callback runs at once when
     * that flag is set, or otherwise after this guide is dismissed.
     */
    fun homeScreenGuide(targView: View, activity: Activity, callback: () -> Unit) {
        if (SettingsManager.isFinishGuide()){
            callback.invoke()
            return
        }
        targView.postDelayed({
            GuideBuilder().apply {
                setTargetView(targView)
                setAlpha(50)
                setAutoDismiss(true)
                setOutsideTouchable(true)
                setOnVisibilityChangedListener(object : GuideBuilder.OnVisibilityChangedListener {
                    override fun onShown() {
                        // Marking the guide finished when it is shown, not when it is dismissed,
                        // keeps it from returning even if the app closes while it is open.
                        SettingsManager.setFinishGuide(true)
                    }

                    override fun onDismiss() {
                        callback.invoke()
                    }
                })
                addComponent(GuideComponent(R.layout.dialog_guide, 5, 0, 0, 48))
            }.createGuide().show(activity)
        },200)
    }

    /**
     * Inflates viewId with no parent on every getView call, and returns the other constructor
     * values unchanged from the getters.
     */
    class GuideComponent(private val viewId: Int, private val fitPosition: Int,
                         private val xOffset: Int, private val yOffset: Int,
                         private val anchorType: Int
    ) : Component {

        override fun getView(inflater: LayoutInflater): View {
            return inflater.inflate(viewId, null)
        }

        override fun getXOffset() = xOffset

        override fun getYOffset() = yOffset

        override fun getAnchor() = anchorType

        override fun getFitPosition() = fitPosition
    }

    /**
     * Returns the same View instance on every getView call, so one instance should not be shared
     * by two guides showing at once.
     */
    class GuideViewComponent(private val view: View, private val fitPosition: Int,
                             private val xOffset: Int, private val yOffset: Int,
                             private val anchorType: Int
    ) : Component {

        override fun getView(inflater: LayoutInflater): View {
            return view
        }

        override fun getXOffset() = xOffset

        override fun getYOffset() = yOffset

        override fun getAnchor() = anchorType

        override fun getFitPosition() = fitPosition
    }
}
