/*
 * Shows the novel reader's settings screen and saves each choice as it is made: page mode, turning
 * pages with the volume keys, loading chapters in advance, and screen sleep time. The page mode
 * lives in mPageMode, survives recreation through the saved-state bundle, is saved by
 * setPageModeState and is reported to the PageModeListener passed to newInstance. Sleep options
 * are TextViews inside screenDormancySettingBox, and their tags identify them; highlighting
 * compares those tags with the stored choice. Timed options write the system screen-off timeout,
 * which needs permission to write system settings; without it, a dialog is shown first and then an
 * InvisibleFragment requests the permission.
 */
package com.zendarel.sharkbrowser.module.novelreader

import android.app.Activity
import android.app.Dialog
import android.provider.Settings
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.CommonDialog
import com.calsavik.base.util.permisson.InvisibleFragment
import kotlinx.android.synthetic.main.view_novel_moresetting.*

class NovelSettingFragment : BaseFragment(), View.OnClickListener {
    // Assigned only in newInstance. A fragment created any other way has no callback, so
    // calls to it are skipped.
    private lateinit var mCallBack: PageModeListener
    // Defaults to scrolling mode until newInstance or the saved state replaces it.
    private var mPageMode = PageMode.UPDOWN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // The mode is stored by ordinal, so reordering PageMode changes which mode is
            // restored; a missing key keeps the current value.
            mPageMode = PageMode.values()[it.getInt(KEY_PAGE_MODE, mPageMode.ordinal)]
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_PAGE_MODE, mPageMode.ordinal)
    }

    // Runs once the layout exists, because every view here is reached through the synthetic layout
    // properties.
    override fun initFragment() {

        ivBack.setOnClickListener(this)
        ivPageScroll.setOnClickListener(this)
        ivPageNormal.setOnClickListener(this)
        screenDormancyForSystem.setOnClickListener(this)
        screenDormancyForever.setOnClickListener(this)
        screenDormancyMinutes2.setOnClickListener(this)
        screenDormancyMinutes5.setOnClickListener(this)
        // The saved value is applied before the listener is attached, so this initial check does
        // not write the setting back.
        turnPageByVolumeKey.setChecked(SettingsManager.getBoolean("turnPageByVolumeKey"))
        turnPageByVolumeKey.setOnCheckedChangeListener(VolumeKeyListener)
        (activity as? BaseActivity)?.setOnKeyDown { keyCode, event ->
            when (keyCode) {
                // Returning true consumes Back so the activity does not also act on it; the
                // activity keeps this handler until onDestroy removes it.
                KeyEvent.KEYCODE_BACK -> {
                    removeFragmentFromActivity(this@NovelSettingFragment)
                    true
                }
                else -> false
            }
        }
        /*是否开启预先加载*/
        proLoadChapter.setChecked(SettingsManager.getBoolean("key_in_advance_load_chapter", true))
        // Loading in advance counts as on when it was never stored.
        proLoadChapter.setOnCheckedChangeListener(AdvanceLoadListener)

        // This is false below API 23, because the && skips canWrite there.
        var setPermission =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(context!!)
        val selectType = NovelHelp.getSelectScreenDormancySetting()
        // Without write permission, a stored choice other than "+" or "system" is not shown; the
        // system option is highlighted in its place.
        if(!setPermission && (selectType != "+" && selectType != "system")){
            screenDormancyForSystem.isSelected=true
        } else {
            // Every tagged TextView is selected exactly when its tag string equals the stored
            // choice; untagged children are left as they are.
            val group = screenDormancySettingBox
            val n = group.childCount - 1
            if (n >= 0) {
                var i = 0
                while (i <= n) {
                    val v = group.getChildAt(i)
                    if (v is TextView) {
                        if (v.getTag() != null) v.isSelected = v.getTag().toString() == NovelHelp.getSelectScreenDormancySetting()
                    }
                    ++i
                }
            }
        }
        // Besides highlighting, this saves the mode index every time the screen opens.
        setPageModeState()
    }

    override fun setLayoutId(): Int {
        return R.layout.view_novel_moresetting
    }

    // Any mode other than HORIZONTAL is shown and saved as UPDOWN.
    private fun setPageModeState() {
        ivPageNormal.isSelected = false
        ivPageScroll.isSelected = false
        if (mPageMode == PageMode.HORIZONTAL) {
            ivPageNormal.isSelected = true
            SettingsManager.setPageModeIndex(PageMode.HORIZONTAL.ordinal)
         } else {
            SettingsManager.setPageModeIndex(PageMode.UPDOWN.ordinal)
            ivPageScroll.isSelected = true
        }
    }

    /**
     * 点击事件响应
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivPageScroll -> {
                mPageMode = PageMode.UPDOWN
                // The callback exists only when the fragment came from newInstance.
                if (::mCallBack.isInitialized) mCallBack.onPageModeSelected(mPageMode)
                setPageModeState()

            }
            R.id.ivPageNormal -> {
                mPageMode = PageMode.HORIZONTAL
                if (::mCallBack.isInitialized) mCallBack.onPageModeSelected(mPageMode)
                setPageModeState()
            }
            R.id.ivBack -> removeFragmentFromActivity(this)
            R.id.screenDormancyMinutes2 ,R.id.screenDormancyMinutes5->{
                // The tag holds minutes: a tag of "5" gives 5*60*1000 = 300000 ms as the system
                // timeout.
                setDormant(v!!.tag.toString().toInt()*60*1000,v)
            }
            R.id.screenDormancyForSystem ->{
                // Records "system" as the choice and then hands the fragment to
                // NovelHelp.restDormantTime.
                setScreenDoRmancy(v)
                NovelHelp.restDormantTime(this)
                if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M){
                    Settings.System.canWrite(context!!)
                }
            }
            R.id.screenDormancyForever ->{
                // Keeps this activity's window awake through FLAG_KEEP_SCREEN_ON before recording
                // the choice.
                activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                setScreenDoRmancy(v)
                NovelHelp.restDormantTime(this)
            }
            else -> {
            }
        }
    }
    // Saves the tag both to SettingsManager and to NovelHelp, then highlights the matching option;
    // a null view changes nothing.
    private fun setScreenDoRmancy(v:View?) {
        v?:return
        SettingsManager.put("key_novel_screen_Dormancy", v.tag.toString())
        NovelHelp.setSelectScreenDormancySetting(v.tag.toString())
        val tag = v.tag
        val group = screenDormancySettingBox
        val n = group.childCount - 1
        if (n >= 0) {
            var i = 0
            while (i <= n) {
                val v = group.getChildAt(i)
                if (v is TextView) {
                    // Compares the tag objects with equals, whereas initFragment compares their
                    // string forms.
                    if (v.getTag() != null) v.isSelected = v.getTag() == tag
                }
                ++i
            }
        }
    }
    // Does nothing below API 23. The choice is recorded only after the system value has been
    // written, so a refused or denied permission leaves the highlight unchanged.
    private fun setDormant(time:Int,view: View?){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context!!)) {
                Settings.System.putInt(context?.contentResolver,Settings.System.SCREEN_OFF_TIMEOUT,time)
                val uri = Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT)
                // Tells observers of the SCREEN_OFF_TIMEOUT URI that the value changed.
                context?.contentResolver?.notifyChange(uri, null)
                setScreenDoRmancy(view)

            }else{
                val activity = activity
                activity?:return
                showPermissionDialog(activity){
                    if(it){
                        // The request runs only after the user confirms the dialog.
                        val invisibleFragment = getInvisibleFragment(childFragmentManager)
                        invisibleFragment.requestWriteSettings { result ->
                            if (result) {
                                Settings.System.putInt(context?.contentResolver,Settings.System.SCREEN_OFF_TIMEOUT,time)
                                val uri = Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT)
                                context?.contentResolver?.notifyChange(uri, null)
                                setScreenDoRmancy(view)
                            }
                        }
                    }
                }
            }
        }
    }
    // Reuses the InvisibleFragment already added under its class simple name; otherwise it adds
    // one with commitNow, so it is attached before requestWriteSettings is called.
    private fun getInvisibleFragment(fragmentManager: FragmentManager) =
        fragmentManager.run {
            findFragmentByTag(InvisibleFragment::class.java.simpleName) as InvisibleFragment?
                ?: InvisibleFragment().apply {
                    beginTransaction().add(
                        this,
                        InvisibleFragment::class.java.simpleName
                    ).commitNow()
                }
        }
    // Confirm passes true and cancel passes false, and the dialog closes after the callback
    // returns.
    private fun showPermissionDialog(context: Activity, callBack: (go: Boolean) -> Unit) {
        CommonDialog(context,true,"设置休眠时间需要您在系统设置打开设置权限").apply {
            setBtnClickCallback(object:CommonDialog.BtnClickCallback{
                override fun onConfirmBtnClick(dialog: Dialog) {
                    callBack.invoke(true)
                    dialog.dismiss()
                }
                override fun onCancelBtnClick(dialog: Dialog) {
                    callBack.invoke(false)
                    dialog.dismiss()
                }
            })
            show()
            // The button and title texts are set after show() on the dialog that is already shown.
            setConfirmBtnText("去开启")
            setCancelBtnText("暂不")
            setTitleText("提示")
        }
    }

    // Ignores transit and nextAnim and always uses the same pair of enter and exit animations.
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return if (enter)
            AnimationUtils.loadAnimation(activity!!, R.anim.enter_down2up)
        else
            AnimationUtils.loadAnimation(activity!!, R.anim.exit_up2down)

    }

    // Removes the key handler from the activity so Back stops routing here, then tells the
    // listener to reset.
    override fun onDestroy() {
        (activity as? BaseActivity)?.removeKeyDownListener()

        if (::mCallBack.isInitialized) mCallBack.onReset()
        super.onDestroy()
    }

    /*音量键响应事件*/
    object VolumeKeyListener : CompoundButton.OnCheckedChangeListener {
        /**
         * This object is shared by every instance and saves the state under the key initFragment
         * reads.
         */
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            SettingsManager.put("turnPageByVolumeKey", isChecked)
        }

    }

    /*是否预先加载*/
    object AdvanceLoadListener : CompoundButton.OnCheckedChangeListener {
        /**
         * Saves under the same key initFragment reads, where a missing value counts as true.
         */
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            SettingsManager.put("key_in_advance_load_chapter", isChecked)
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Bundle key for the ordinal of mPageMode.
         */
        private const val KEY_PAGE_MODE = "page_mode"

        /**
         * Sets the fields directly instead of using an arguments bundle, so after recreation only
         * the mode comes back, through onSaveInstanceState.
         */
        fun newInstance(pageMode: PageMode, callBack: PageModeListener): NovelSettingFragment =
            NovelSettingFragment().apply {
                mPageMode = pageMode
                mCallBack = callBack
            }

    }
}
