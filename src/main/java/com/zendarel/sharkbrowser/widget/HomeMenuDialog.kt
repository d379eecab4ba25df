/*
 * A bottom-anchored menu dialog shows a ten-item, five-column grid of browser actions, plus a
 * login header, a share button and an exit button. Each tap reports an analytics event where the
 * grid is concerned, forwards to the MenuClickCallback, and dismisses the dialog. onCreate builds
 * the grid once from two parallel resource arrays. Callers then open it through show(isHome),
 * which refreshes each item's enable, checked and notify flags and the login header every time.
 * Tapping the setting, more-tool or file-manager items also updates the SettingsManager and
 * GuideManager keys that show(isHome) reads for red dots.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.HomeMenuAdapter
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.data.emus.AboutUSHint
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.loadImage
import com.zendarel.sharkbrowser.ext.screenHeight
import com.zendarel.sharkbrowser.ext.screenWidth
import com.zendarel.sharkbrowser.manager.GuideManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.module.browser.MenuClickCallback
import com.calsavik.base.GAManager
import kotlinx.android.synthetic.main.dialog_home_menu.*

class HomeMenuDialog(context: Context?) : Dialog(context!!, R.style.commonDialog) {

    // Holds the MenuBean items built in onCreate. show(isHome) mutates them in place, and the
    // adapter reads them directly.
    private val mDatas = mutableListOf<MenuBean>()
    // Each use goes through ?., so with no callback set a tap only dismisses the dialog.
    private var mMenuClickCallback: MenuClickCallback? = null
    private var mMenuAdapter: HomeMenuAdapter? = null
    // Read together with textIds by index: entry i of both arrays forms one grid item. textIds
    // must be at least as long as this array, or the loop in onCreate throws when indexing it.
    private val drawableResIds = intArrayOf(
        R.drawable.menu_btn_addcollection,
        R.drawable.menu_btn_collect_history,
        R.drawable.menu_btn_refresh,
        R.drawable.menu_btn_nightmode,
        R.drawable.menu_btn_incognitomode,
        R.drawable.menu_btn_ua_android,
        R.drawable.menu_btn_filemanager,
        R.drawable.menu_btn_novel,
        R.drawable.menu_btn_more,
        R.drawable.menu_btn_setting
    )
    private val textIds = arrayOf(
        R.string.addCollection,
        R.string.collectAndHistory,
        R.string.refresh,
        R.string.nightMode,
        R.string.incognitoMode,
        R.string.checkua,
        R.string.fileManager,
        R.string.homeNovel,
        R.string.moreTool,
        R.string.setting
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_home_menu)
        window?.let {
            it.setWindowAnimations(R.style.dialogAnim)
            it.setGravity(Gravity.BOTTOM)
        }
        val params = window?.attributes
        // dialog宽度取屏幕宽高中的较小值
        params?.width = minOf(screenWidth(context), screenHeight(context))
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = params
        // Builds one MenuBean per drawable index. Each bean pairs drawableResIds[i] with
        // textIds[i] and the same three flag literals, which show(isHome) later overwrites.
        for (data in drawableResIds.indices.map {
            MenuBean(
                drawableResIds[it],
                textIds[it],
                true,
                false,
                false
            )
        }) {
            mDatas.add(data)
        }

        // With five columns, the ten items form two rows. Vertical scrolling is disabled, so the
        // wrap-content dialog height shows every row.
        menuList.layoutManager = object : GridLayoutManager(context, 5) {
            override fun canScrollVertically() = false
        }
        menuList.addItemDecoration(
            DefaultItemDecoration(
                context.dpToPx(
                    15
                )
            )
        )
        mMenuAdapter = HomeMenuAdapter(context, mDatas)
        menuList.adapter = mMenuAdapter
        mMenuAdapter?.setOnItemClick(object : CommonRecyclerAdapter.OnItemClick<MenuBean> {
            override fun onItemClick(position: Int, data: MenuBean) {
                // The action is the label resolved in the current locale, so the same item reports
                // different action strings under different languages.
                GAManager.Builder()
                    .setCategory("菜单栏功能点击-新")
                    .setAction(context.resources.getString(data.text))
                    .submit()
                // Dispatch uses the item's string resource id rather than its position, so
                // reordering the arrays does not change which handler runs.
                when (data.text) {
                    R.string.collectAndHistory -> {
                        mMenuClickCallback?.onCollectAndHistoryClick()
                        dismiss()
                    }
                    R.string.addCollection -> {
                        // Only this branch checks enable. While the item is disabled the tap does
                        // nothing and the menu stays open.
                        if (data.enable) {
                            showChooseDialog()
                            dismiss()
                        }
                    }
                    R.string.refresh -> {
                        mMenuClickCallback?.onRefreshClick()
                        dismiss()
                    }
                    R.string.checkua -> {
                        mMenuClickCallback?.onCheckUAClick()
                        dismiss()
                    }
                    R.string.incognitoMode -> {
                        mMenuClickCallback?.onIncognitoModeClick()
                        dismiss()
                    }
                    R.string.nightMode -> {
                        mMenuClickCallback?.onNightModeClick()
                        dismiss()
                    }
                    R.string.homeNovel -> {
                        mMenuClickCallback?.onNovelClick()
                        dismiss()
                    }
                    R.string.fileManager -> {
                        mMenuClickCallback?.onFileManagerClick()
                        // This line and the next clear both conditions that show(isHome) ORs
                        // together for the file-manager red dot.
                        SettingsManager.fileManagerNotify = false
                        GuideManager.setGuideNotifyShowed("key_notify_fileManager")
                        dismiss()
                    }
                    R.string.setting -> {
                        mMenuClickCallback?.onSettingClick()
                        // A stored tier at or above SETTING means the red dot is showing. Lowering
                        // the stored value to the ABOUTUS tier makes the check in show(isHome)
                        // false on the next opening.
                        if (SettingsManager.getInt("key_aboutusupdate") >= AboutUSHint.SETTING.tier) {
                            SettingsManager.put(
                                "key_aboutusupdate",
                                AboutUSHint.ABOUTUS.tier
                            )
                            // No adapter refresh follows, because the dialog dismisses immediately
                            // and show(isHome) recomputes notify on the next opening.
                            data.notify = false
                        }
                        dismiss()
                    }
                    R.string.moreTool -> {
                        // A value of 1 is what lights the more-tool red dot in show(isHome).
                        // Moving each key from 1 to 2 clears the dot, while keys holding any other
                        // value are left unchanged.
                        if (SettingsManager.getInt("key_landscape_raddot_guide") == 1) {
                            SettingsManager.put(
                                "key_landscape_raddot_guide",
                                2
                            )
                        }
                        if (SettingsManager.getInt("key_pugin_center_guide") == 1) {
                            SettingsManager.put(
                                "key_pugin_center_guide",
                                2
                            )
                        }

                        if (SettingsManager.getInt("key_costom_background_guide") == 1) {
                            SettingsManager.put(
                                "key_costom_background_guide",
                                2
                            )
                        }
                        mMenuClickCallback?.onMoreToolClick()
                        dismiss()
                    }
                    else -> {
                    }
                }
            }
        })
        loginPrompt.setOnClickListener { onClickLogin() }
        loginHeader.setOnClickListener { onClickLogin() }
        menuShare.setOnClickListener {
            mMenuClickCallback?.onShareClick()
            dismiss()
        }

        exitImage.setOnClickListener {
            mMenuClickCallback?.onExitClick()
            dismiss()
        }
    }

    // Routes to the login screen when no user data is stored, and to the user info screen
    // otherwise.
    private fun onClickLogin() {
        if (SettingsManager.userData == null) {
            mMenuClickCallback?.onToLoginClick()
        } else {
            mMenuClickCallback?.onToUserInfoClick()
        }
        dismiss()
    }

    fun setMenuClickCallback(menuClickCallback: MenuClickCallback?) {
        mMenuClickCallback = menuClickCallback
    }

    // The chooser is a separate dialog built from the same context. The caller dismisses this menu
    // right after opening it, and the chooser's callback passes the chosen id on and closes
    // itself.
    private fun showChooseDialog() {
        ChooseBMDialog(context).apply {
            setBtnClickCallback(object : ChooseBMDialog.BtnClickCallback {
                override fun onChooseClick(dialog: Dialog, id: Int) {
                    mMenuClickCallback?.onAddBookmarkClick(id)
                    dialog.dismiss()
                }
            })
        }.show()
    }

    // show() must run first: on the first opening it triggers onCreate, which fills mDatas and
    // inflates the views. Without that, the loop below would find no items and the header views
    // would not exist yet.
    fun show(isHome: Boolean = true){
        show()
        for (menuBean in mDatas) {
            when (menuBean.text) {
                R.string.addCollection,
                R.string.checkua,
                R.string.refresh -> {
                    // On the home page (the default), add-bookmark, UA switch and refresh are
                    // disabled, since they apply to a loaded page.
                    menuBean.enable = !isHome
                }
                R.string.nightMode -> {
                    menuBean.checked = BrowserHelper.isNightMode()
                }
                R.string.incognitoMode -> {
                    menuBean.checked = SettingsManager.isNonTraceMode()
                }
                R.string.setting -> {
                    // When the key has never been written, the default of SETTING.tier makes the
                    // comparison true, so the red dot shows.
                    menuBean.notify =
                        SettingsManager.getInt("key_aboutusupdate", AboutUSHint.SETTING.tier) >= AboutUSHint.SETTING.tier
                }
                R.string.moreTool -> {
                    menuBean.notify = SettingsManager.getInt("key_landscape_raddot_guide") == 1
                            || SettingsManager.getInt("key_pugin_center_guide") == 1
                            || SettingsManager.getInt("key_costom_background_guide") == 1
                }
                R.string.fileManager -> {
                    menuBean.notify =
                        SettingsManager.fileManagerNotify || GuideManager.isShowGuideNotify("key_notify_fileManager")
                }
                else -> {

                }
            }
        }
        // A full refresh is needed because the beans were changed in place, not replaced.
        mMenuAdapter?.notifyDataSetChanged()
        // The header is reset to the logged-out avatar and prompt on every opening, so a user who
        // has logged out does not keep seeing the previous nickname. The block below then
        // overwrites these values when user data exists.
        loginHeader.setImageResource(
           R.drawable.icon_login_header_default
        )
        // Dims the avatar to 60% opacity in night mode.
        loginHeader.alpha = if (BrowserHelper.isNightMode()) 0.6f else 1f
        loginPrompt.setText(R.string.loginNotMissPrompt)
        SettingsManager.userData?.let {
            loginHeader.loadImage(it.iconUrl, showCircle = true)
            loginPrompt.text = it.nickName
        }
    }

}
