/*
 * Shows the video play history as a list and lets the user delete entries, subscribe to them, and
 * open or replay them. initFragment wires the toolbar and bottom buttons, loads the history from
 * PlayerHelper into the inner adapter, and on the first run starts an episode check. The delete,
 * select-all and complete buttons share state in two places: the views' selected and activated
 * flags, and the adapter's selectedHistory and onDeleteState, which every row rebind reads.
 * doCheckPlayHistorysUpdate fetches new episode links for subscribed entries, saves them, and
 * reports each one back so the matching row can be marked as updated.
 */
package com.zendarel.sharkbrowser.fragment

import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.umeng.analytics.MobclickAgent
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.hashString
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.ext.statusBarHeight
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.module.player.EpisodeFetcher
import com.zendarel.sharkbrowser.module.player.PlayerManager
import com.calsavik.base.util.AppCacheDir
import com.calsavik.base.GAManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import net.telsario.videosdk.bean.PlayHistory
import net.telsario.videosdk.player.PlayerHelper
import net.telsario.videosdk.player.PlayerStateListener
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import com.calsavik.ext.ContextUtils

class VideoPlayRecordFragment : BaseFragment() {
    /**
     * Null until initFragment builds it. It stays null if loading the history throws, which turns
     * every adapter call below into a no-op through the safe calls.
     */
    private var videoPlayRecordAdapter: VideoPlayRecordAdapter? = null


    /**
     * Calls requireView throughout, so it must run while the fragment's view exists.
     */
    override fun initFragment() {

        // The cast requires a parent whose layout params carry margins. The top margin pushes the
        // content below the status bar.
        val lp = view?.layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = statusBarHeight(requireContext())

        requireView().findViewById<View>(R.id.download_video_click_view)
            .setOnClickListener {
                // Adds the media file manager on top of android.R.id.content instead of replacing
                // this fragment.
                activity?.addFragment(
                    android.R.id.content, FileManagerSubFragment(
                        FileGroup.MEDIA
                    )
                )
            }

        // 返回按钮

        requireView().findViewById<Toolbar>(R.id.videoPlayRecordToolbar).setNavigationOnClickListener {
            removeFragmentFromActivity()
        }


        // 删除

        requireView().findViewById<LinearLayout>(R.id.play_records_delete)
            .setOnClickListener lve@ { v ->
                when {
                    // The delete button uses its flags as a small state machine: activated means
                    // delete mode with nothing ticked, so the tap is ignored. Example: tap in
                    // normal state (activated), tick one row (selected, not activated), tap again
                    // to delete it, and the button returns to activated.
                    v.isActivated -> {
                        return@lve
                    }
                    v.isSelected -> {
                        // 选中状态，点击删除触发

                        val toDelete = ArrayList(videoPlayRecordAdapter?.selectedHistory.orEmpty())
                        toDelete.forEach {
                            videoPlayRecordAdapter?.removeItem(it)
                        }
                        videoPlayRecordAdapter?.selectedHistory?.clear()
                        requireView().findViewById<LinearLayout>(R.id.play_records_delete).isSelected =
                            false

                        // 删除
                        requireView().findViewById<LinearLayout>(R.id.play_records_delete).isActivated =
                            true

                        // 列表已空时退出删除状态
                        if (videoPlayRecordAdapter?.datas?.isEmpty() == true) {
                            // performClick runs the complete listener, which resets buttons,
                            // selection and onDeleteState in one place.
                            requireView()
                                .findViewById<LinearLayout>(R.id.play_records_complete)
                                .performClick()
                        }

                        // toDelete holds the entries just removed from the list, and those are
                        // what get deleted from storage.
                        PlayerHelper.deletePlayHistory(toDelete)

                    }
                    else -> {
                        // 正常状态，展示勾选视图

                        if (videoPlayRecordAdapter?.datas?.isEmpty() == true) {
                            // With no entries there is nothing to delete, so the button stays in
                            // normal state.
                            return@lve
                        }

                        // Activated with nothing selected until a checkbox or select-all sets
                        // selected.
                        requireView().findViewById<LinearLayout>(R.id.play_records_delete).isActivated =
                            true

                        // 展示可操作按钮
                        requireView().findViewById<LinearLayout>(R.id.play_records_select).isVisible =
                            true

                        requireView().findViewById<LinearLayout>(R.id.play_records_complete).isVisible =
                            true

                        // 文字变化
                        requireView().findViewById<TextView>(R.id.play_records_delete_text).text =
                            "删除"

                        // Rebinds every row so each one swaps its subscribe button for a checkbox.
                        videoPlayRecordAdapter?.onDeleteState = true
                        videoPlayRecordAdapter?.notifyDataSetChanged()
                    }
                }
            }

        // 全选或取消全选

        requireView().findViewById<LinearLayout>(R.id.play_records_select)
            .setOnClickListener { v ->
                if (v.isSelected) {

                    // v.isSelected still holds the old state here; it is flipped only after both
                    // branches. Deselecting all leaves the delete button activated, so a tap does
                    // nothing.
                    videoPlayRecordAdapter?.setSelectAll(false)
                    requireView().findViewById<LinearLayout>(R.id.play_records_delete)
                        .isSelected = false
                    requireView().findViewById<LinearLayout>(R.id.play_records_delete)
                        .isActivated = true
                    requireView().findViewById<TextView>(R.id.play_records_select_all)
                        .text = "全选"
                } else {

                    // Puts every current entry in the selection, so the next delete tap removes
                    // them all.
                    videoPlayRecordAdapter?.setSelectAll(true)

                    // 切换删除按钮状态
                    requireView().findViewById<LinearLayout>(R.id.play_records_delete)
                        .isSelected = true
                    requireView().findViewById<LinearLayout>(R.id.play_records_delete)
                        .isActivated = false
                    requireView().findViewById<TextView>(R.id.play_records_select_all)
                        .text = "取消全选"
                }

                v.isSelected = !v.isSelected
            }


        // 完成按钮，点击后，隐藏全选按钮和完成按钮

        requireView().findViewById<LinearLayout>(R.id.play_records_complete)
            .setOnClickListener {
                // Returns the screen to normal state: hides the extra buttons, restores labels and
                // clears every flag set in delete mode.
                requireView().findViewById<LinearLayout>(R.id.play_records_select).isVisible =
                    false

                requireView().findViewById<LinearLayout>(R.id.play_records_complete).isVisible =
                    false

                requireView().findViewById<TextView>(R.id.play_records_delete_text).text =
                    "删除记录"

                requireView().findViewById<LinearLayout>(R.id.play_records_delete).isActivated =
                    false
                requireView().findViewById<LinearLayout>(R.id.play_records_delete).isSelected =
                    false
                requireView().findViewById<LinearLayout>(R.id.play_records_select).isSelected =
                    false
                requireView().findViewById<TextView>(R.id.play_records_select_all).text =
                    "全选"
                // Without this, entries ticked earlier would count as selected the next time
                // delete mode opens.
                videoPlayRecordAdapter?.selectedHistory?.clear()

                videoPlayRecordAdapter?.onDeleteState = false

                // Rebinds the rows so checkboxes are hidden and subscribe buttons return.
                videoPlayRecordAdapter?.notifyDataSetChanged()

            }


        try {
            // The returned list becomes the adapter's data, so removeItem and row edits act on it.
            val videoPlayRecordViewModel = PlayerHelper.getLookHistory()
            videoPlayRecordAdapter = VideoPlayRecordAdapter(videoPlayRecordViewModel)
            requireView().findViewById<RecyclerView>(R.id.videoPlayRecordList).adapter =
                videoPlayRecordAdapter
        } catch (e: Exception) {
            // The error is only reported; the list stays unset and the screen shows no rows.
            MobclickAgent.reportError(
                SharkApp.instance,
                "VideoPlayRecordFragment\ninitFragment\ngetLookHistory\n${e.message}"
            )
        }


        // The static flag limits the episode check to the first initFragment that sees it true.
        // Later openings skip the check unless something sets the flag again.
        if (PlayerHelper.sIsFirstCheckUpdate) {
            observeHistoryUpdates()
            PlayerHelper.sIsFirstCheckUpdate = false
        }

    }

    private fun observeHistoryUpdates() {
        // The callback runs on the UI thread, once for each entry whose episode was fetched.
        doCheckPlayHistorysUpdate(PlayerHelper.getLookHistory(),
            (object : PlayerStateListener.OnHistoryUpdate {
                override fun onHistoryUpdate(playHistory: PlayHistory) {
                    videoPlayRecordAdapter?.let { adapter ->
                        val indexOf = adapter.datas.indexOf(playHistory)
                        if (indexOf != -1) {
                            // Flags an update only when the row already had an episode and it
                            // changed. Example: row holds "a" and "b" is reported, so it is
                            // flagged. If the row was empty, it just takes "b" with no flag.
                            val lastHasUpdate =
                                !TextUtils.isEmpty(adapter.datas[indexOf].lastEpisode) && adapter.datas[indexOf].lastEpisode != playHistory.lastEpisode
                            if (lastHasUpdate) {
                                adapter.datas[indexOf].isHasUpdate = true
                            }
                            adapter.datas[indexOf].lastEpisode = playHistory.lastEpisode

                            // Refreshes only that row, which reposts its subscribe label.
                            adapter.notifyItemChanged(indexOf)
                        }
                    }

                }
            }))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_video_play_record
    }


    /**
     * Built with context!!, so it must be created while the fragment is attached.
     */
    inner class VideoPlayRecordAdapter(datas: MutableList<PlayHistory>) :
        CommonRecyclerAdapter<PlayHistory>(
            context!!,
            datas
        ) {

        private val simpleDateFormatLazy = lazy { SimpleDateFormat("yyyy.MM.dd") }

        /**
         * Clears first so selecting all never adds an entry twice; false leaves the selection
         * empty.
         */
        fun setSelectAll(selectAll: Boolean) {
            selectedHistory.clear()
            if (selectAll) {
                selectedHistory.addAll(datas)
            }
            notifyDataSetChanged()
        }

        /**
         * Shared with the fragment's buttons, which read, copy and clear it; rows are compared by
         * equality for contains and remove.
         */
        val selectedHistory: ArrayList<PlayHistory> = arrayListOf()

        // true 为 删除状态（包括全选，取消全选）显示checkbox，false则展示订阅
        var onDeleteState = false

        override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            return Holder(
                mInflater!!.inflate(
                    R.layout.item_video_play_record, parent, false
                )
            )
        }

        /**
         * Sets both the shown and the hidden state in each branch, so a recycled row view does not
         * keep another entry's cover, time or buttons.
         */
        override fun onBind(baseHolder: RecyclerView.ViewHolder?, realPosition: Int, data: PlayHistory) {
            baseHolder?.itemView?.apply {
                // The cover is looked up in the cache directory under the hash of the entry's url
                // plus ".jpeg".
                val videoFile = File(
                    AppCacheDir.videoCoverDir(),
                    hashString(data.url, true) + ".jpeg"
                )
                if (videoFile.exists()) {
                    findViewById<ImageView>(R.id.videoPlayRecordCover).setImageURI(
                        Uri.fromFile(
                            videoFile
                        )
                    )
                } else {
                    // Falls back to a solid colour when no cached cover exists.
                    findViewById<ImageView>(R.id.videoPlayRecordCover).setImageResource(R.color.black_70)
                }

                findViewById<TextView>(R.id.videoPlayRecordTitle).text = data.title

                // A zero or null play time shows an empty time rather than the epoch date.
                if (data.playTime != 0L && data.playTime != null) {
                    val currentTime = Date(data.playTime!!)
                    findViewById<TextView>(R.id.videoPlayRecordTime).text =
                        mSimpleDateF.format(currentTime)
                } else {
                    findViewById<TextView>(R.id.videoPlayRecordTime).text = ""
                }

                // 删除状态，展示勾选框，隐藏订阅按钮

                if (onDeleteState) {
                    findViewById<TextView>(R.id.videoPlayRecordSubscribe).isVisible = false
                    findViewById<CheckBox>(R.id.videoPlayRecordCheckbox).isVisible = true
                    // The checkbox mirrors selectedHistory, so select-all and rebinding stay in
                    // step.
                    findViewById<CheckBox>(R.id.videoPlayRecordCheckbox).isChecked =
                        selectedHistory.contains(data)
                } else {
                    findViewById<CheckBox>(R.id.videoPlayRecordCheckbox).isVisible = false
                    if (!data.lastEpisode.isNullOrEmpty()) {
                        findViewById<TextView>(R.id.videoPlayRecordSubscribe).isVisible = true
                    }
                }


                // Captured at bind time. Each click branch calls notifyItemChanged, which rebinds
                // the row and captures fresh values for the next click.
                val lastSubscribeState = data.isSubscription
                val lastHasUpdate = data.isHasUpdate

                // Decides visibility after the block above: an entry without an episode link never
                // shows the subscribe button, and one with a link shows it only outside delete
                // mode.
                if (TextUtils.isEmpty(data.lastEpisode)) {
                    findViewById<TextView>(R.id.videoPlayRecordSubscribe).isVisible = false
                } else {
                    findViewById<TextView>(R.id.videoPlayRecordSubscribe).isVisible = !onDeleteState
                    // Posting defers the label until the view's message queue runs it.
                    findViewById<TextView>(R.id.videoPlayRecordSubscribe).post(
                        SubscribeTextRunnable(
                            data, this
                        )
                    )
                }

                // Since the captured flags do not change during one click, at most one branch
                // below runs. An entry that has an update but is not subscribed matches none.
                findViewById<TextView>(R.id.videoPlayRecordSubscribe)
                    .setOnClickListener view_click@{

                        // 点击状态变更：未订阅-> 订阅  已订阅-> 取消  有更新->以有更新为优先

                        if (!lastSubscribeState && !lastHasUpdate) {

                            // Subscribes, saves through updateLookHistory, shows a toast and logs
                            // an analytics event.
                            data.isSubscription = true
                            notifyItemChanged(realPosition)
                            PlayerHelper.updateLookHistory(data, this@VideoPlayRecordFragment.view?.findViewById<RecyclerView>(R.id.videoPlayRecordList))
                            ContextUtils.toastOnBottom(this@VideoPlayRecordFragment.context!!, "已订阅成功", 0)

                            GAManager.Builder()
                                .setCategory("视频播放器功能操作新-新")
                                .setAction("播放记录按钮点击")
                                .setLabel("订阅按钮点击")
                                .submit()
                        }

                        // Unsubscribes an entry that has no pending update and saves the change.
                        if (lastSubscribeState && !lastHasUpdate) {
                            // 取消订阅
                            data.isSubscription = false
                            notifyItemChanged(realPosition)
                            PlayerHelper.updateLookHistory(data, this@VideoPlayRecordFragment.view?.findViewById<RecyclerView>(R.id.videoPlayRecordList))
                        }

                        // 有更新
                        if (lastSubscribeState && lastHasUpdate && !data.lastEpisode.isNullOrEmpty()) {
                            // Clears the update flag, opens the newest episode link in the
                            // browser, saves, then closes this fragment.
                            data.isHasUpdate = false
                            notifyItemChanged(realPosition)

                            (activity as? BrowserActivity)?.mBrowserImpl
                                ?.loadUrl(data.lastEpisode)
                            PlayerHelper.updateLookHistory(data, this@VideoPlayRecordFragment.view?.findViewById<RecyclerView>(R.id.videoPlayRecordList))
                            removeFragmentFromActivity()
                        }
                    }

                setOnClickListener {
                    // In delete mode, tapping a row does nothing; only its checkbox changes the
                    // selection.
                    if (onDeleteState) {
                        return@setOnClickListener
                    }

                    val fragmentActivity = activity ?: return@setOnClickListener
                    // Replays the entry in the player, passing its url in both url arguments.
                    PlayerManager.play(
                        fragmentActivity,
                        data.url,
                        data.url,
                        data.title,
                        false,
                        true,
                        null
                    )
                }

                // Selection is updated on click, so rebinding with isChecked does not change
                // selectedHistory.
                findViewById<CheckBox>(R.id.videoPlayRecordCheckbox)
                    .setOnClickListener svc@{ v ->
                        if (v !is CheckBox) {
                            return@svc
                        }
                        if (v.isChecked) {
                            selectedHistory.add(data)
                        } else {
                            selectedHistory.remove(data)
                        }

                        // 状态操作删除按钮

                        if (selectedHistory.isNotEmpty()) {
                            // Keeps the delete button in step with the selection: selected when
                            // anything is ticked, activated when nothing is.
                            requireView().findViewById<LinearLayout>(R.id.play_records_delete)
                                .isSelected = true
                            requireView().findViewById<LinearLayout>(R.id.play_records_delete)
                                .isActivated = false

                        } else {
                            requireView().findViewById<LinearLayout>(R.id.play_records_delete).isActivated =
                                true
                            requireView().findViewById<LinearLayout>(R.id.play_records_delete).isSelected =
                                false

                        }
                    }


            }

        }

        /**
         * Reads the lazy value, so the formatter is created on the first bind that shows a play
         * time and then reused.
         */
        private val mSimpleDateF: SimpleDateFormat
            get() = simpleDateFormatLazy.value

        /**
         * Sets the subscribe label from the entry's flags when the posted callback runs.
         */
        inner class SubscribeTextRunnable(
            private val data: PlayHistory,
            private val itemView: View
        ) : Runnable {
            override fun run() {
                val lastSubscribeState = data.isSubscription
                val lastHasUpdate = data.isHasUpdate

                // Covers three of the four flag combinations. An entry with an update but no
                // subscription matches none, so its text and flags keep whatever the view last
                // held.
                if (lastSubscribeState && lastHasUpdate) {
                    itemView.findViewById<TextView>(R.id.videoPlayRecordSubscribe).text = "有更新"
                    itemView.findViewById<TextView>(R.id.videoPlayRecordSubscribe).isActivated = true
                }

                if (lastSubscribeState && !lastHasUpdate) {
                    itemView.findViewById<TextView>(R.id.videoPlayRecordSubscribe).text = "已订阅"
                    itemView.findViewById<TextView>(R.id.videoPlayRecordSubscribe).isSelected = true
                    itemView.findViewById<TextView>(R.id.videoPlayRecordSubscribe).isActivated = false
                }

                if (!lastSubscribeState && !lastHasUpdate) {
                    itemView.findViewById<TextView>(R.id.videoPlayRecordSubscribe).text = "订阅"
                    itemView.findViewById<TextView>(R.id.videoPlayRecordSubscribe).isSelected = false
                    itemView.findViewById<TextView>(R.id.videoPlayRecordSubscribe).isActivated = false
                }

            }

        }

    }

    /**
     * A null list ends the check at once; otherwise only subscribed entries with a nonempty
     * episode link are fetched.
     */
    fun doCheckPlayHistorysUpdate(playHistorys: ArrayList<PlayHistory>?, callback: PlayerStateListener.OnHistoryUpdate) {
        if (playHistorys == null) return
        val tempList = ArrayList<PlayHistory>().apply {
            for (ph in playHistorys)
                if (ph.isSubscription) {
                    if (ph.lastEpisode != null && ph.lastEpisode!!.isNotEmpty())
                        add(ph)
                }
        }

        // Because forEach is inline, the return on a missing context exits the whole function, so
        // the remaining entries are skipped.
        tempList.forEach { history ->
            EpisodeFetcher(context ?: return, history.lastEpisode) { newEpisode ->
                history.lastEpisode = newEpisode
                // Saves off the main thread and calls back only while the fragment is still added,
                // so a detached fragment gets no UI update.
                doAsync {
                    PlayerHelper.saveLookHistory(history)
                    if (!isAdded) return@doAsync
                    uiThread { callback.onHistoryUpdate(history) }
                }
            }
        }
    }

}
