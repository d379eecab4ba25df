/*
 * Shows the bookmarks of one home folder in a full-screen PopupWindow as a five-column grid, and
 * lets the user drag an item out of the folder. showFromTop loads the folder's members from its
 * "|"-separated bids string, places the grid below the tapped folder icon and plays an opening
 * scale. dismiss plays the same scale in reverse and then closes the window. During a drag,
 * onItemTouchDown copies the pressed cell into a floating image and onItemTouchMove moves that
 * image. onItemOnTouchUp either drops the item back into the grid or removes its id from the
 * folder, redraws the folder image and saves the folder.
 */
package com.zendarel.sharkbrowser.module.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.HomeBookmarkAdapter
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.custom.MyGridLayoutManager
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.dao.HomeBookmarkBeanDao
import com.zendarel.sharkbrowser.ext.AnimationListenerAdapter
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.zoomViewWithAnim
import com.zendarel.sharkbrowser.module.bookmark.BookmarkHelper
import com.zendarel.sharkbrowser.widget.DefaultItemDecoration
import com.zendarel.sharkbrowser.widget.recyclerviewdraghelper.SimpleItemTouchHelperCallback
import com.zendarel.sharkbrowser.db.dbQuery
import com.zendarel.sharkbrowser.db.dbUpdate
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File
import com.calsavik.ext.logTagged

/**
 * li becomes the adapter's click listener and itemTouchCallback is passed to the drag callback;
 * both are used only when mHomeBookmarkAdapter is first built.
 */
class HomeFolderPopWindow(
    private val context: Context,
    li: CommonRecyclerAdapter.OnItemClickListener<HomeBookmarkBean>,
    itemTouchCallback: SimpleItemTouchHelperCallback.ItemEventListener
) {
    /**
     * Inflates the popup layout and wraps it in a focusable, outside-touchable PopupWindow that
     * matches its parent in both directions and has a transparent background.
     */
    private fun initFolderPopWindow() {
        mAnchor = LayoutInflater.from(context).inflate(R.layout.layout_home_folder_popwindow, null)
        mPopupWindow = PopupWindow(mAnchor, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        mPopupWindow?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            animationStyle = R.style.searchEditAnim
            isOutsideTouchable = true
            isFocusable = true
        }
    }

    private var mAnchor: View? = null
    /**
     * These lazy lookups read mAnchor when first used, which is after the init block has inflated
     * it; if mAnchor were still null they would cache null for good.
     */
    private val mFolderBg by lazy { mAnchor?.findViewById<FrameLayout>(R.id.folder_bg) }
    private val mFolderList by lazy { mAnchor?.findViewById<RecyclerView>(R.id.folder_list) }
    private val mMoveView by lazy { mAnchor?.findViewById<ImageView>(R.id.move_image) }
    private var mPopupView: View? = null
    /**
     * The folder being shown: set by showFromTop and changed in place by onItemDelete and
     * onItemOnTouchUp.
     */
    private var mCurFolder: HomeBookmarkBean? = null
    private var mPopupWindow: PopupWindow? = null
    /**
     * The holder from the last onItemTouchDown; onItemOnTouchUp uses its adapterPosition to find
     * the dragged bookmark.
     */
    private var mMoveItem: RecyclerView.ViewHolder? = null
    /**
     * Window position of the anchor, filled by showFromTop and reused as the animation pivot by
     * dismiss.
     */
    private val mLocation = IntArray(2)

    /**
     * This block must stay below the mAnchor and mPopupWindow declarations, because their null
     * initializers run in declaration order and would undo what initFolderPopWindow sets.
     */
    init {
        initFolderPopWindow()
    }

    /**
     * The first access to this property sets up the grid, spacing, click listener, background
     * tap-to-dismiss and drag helper, and then returns the adapter.
     */
    private val mHomeBookmarkAdapter: HomeBookmarkAdapter by lazy {
        val layoutManager = MyGridLayoutManager(context, 5).apply { setScrollEnabled(false) }
        mFolderList?.layoutManager = layoutManager
        mFolderList?.addItemDecoration(DefaultItemDecoration(context.dpToPx(15)))
        val adapter = HomeBookmarkAdapter(context, mutableListOf())
        mFolderList?.adapter = adapter
        adapter.run {
            setFolderMode(true)
            setOnItemClickListener(li)
        }

        mFolderBg?.setOnClickListener {
            dismiss()
        }

        ItemTouchHelper(SimpleItemTouchHelperCallback(adapter).apply {
            setItemEventListener(itemTouchCallback)
        }).attachToRecyclerView(mFolderList)
        adapter
    }

    fun getFolderListView(): RecyclerView? = mFolderList

    fun onItemDelete(data: HomeBookmarkBean, callback: (result: HomeBookmarkBean) -> Unit) {
        // Does nothing unless a folder is being shown, and runs synchronously on the caller's
        // thread.
        mCurFolder?.run curFolder@{
            // A folder whose bids equals the id, or whose adapter list is already empty, ends up
            // with no ids at all.
            val bid = data.userWebID
            // Remove the deleted id from the folder's "|"-separated id list
            bids = if (this.bids == bid || mHomeBookmarkAdapter.datas.isEmpty()) ""
                else if (bids.startsWith("$bid|")) {
                    // For "b|c" and id "b", dropping the first 2 characters gives "c".
                    val bidIndex = bids.substring(bid.length + 1, bids.length)
                    bidIndex
                } else if (bids.endsWith("|$bid")) {
                    // For "a|b" and id "b", keeping the first 3 - 1 - 1 = 1 character gives "a".
                    val bidIndex = bids.substring(0, bids.length - bid.length - 1)
                    bidIndex
                } else {
                    // For "a|b|c" and id "b", indexOf("|b|") is 1, so the result is "a|" plus the
                    // text from index 4, "c", giving "a|c". If the id is not found, bids stays
                    // unchanged.
                    val bidIndex = bids.indexOf("|$bid|")
                    if (bidIndex < 0) bids
                    else bids.substring(0, bidIndex + 1) + bids.substring(bidIndex + bid.length + 2, bids.length)
            }
            // The new image is built from the shortened ids first; the file at the old serverImage
            // path is deleted after that.
            val filePath = BookmarkHelper.createFolderImage(context, bids)
            if (!serverImage.isNullOrEmpty()) {
                val file = File(serverImage)
                if (file.exists()) file.delete()
            }

            // These fields are set and saved only when the DAO is available, but callback still
            // receives the folder either way. The folder is marked "del" when the adapter list or
            // its ids are empty, and "edit" otherwise.
            DBManager.daoSession?.homeBookmarkBeanDao?.run {
                serverImage = filePath
                action = when {
                    mHomeBookmarkAdapter.datas.isEmpty() -> "del"
                    bids.isNullOrEmpty() -> "del"
                    else -> "edit"
                }
                updateTime = BookmarkHelper.currentTime()
                dbUpdate(this@curFolder)
            }
            callback(this)
        }
    }

    fun onItemOnTouchUp(callback: (result: Pair<HomeBookmarkBean, HomeBookmarkBean>) -> Unit) {
        // Ignored unless the popup is showing. The hit test below widens the grid's box by the
        // image width on both sides and by the image height above only. With the grid at x 0,
        // width 500, y 200, height 400 and a 100×100 image, a release is inside for x between -100
        // and 600 and y between 100 and 600.
        if (mPopupWindow?.isShowing != true) return
        // Released inside the folder list: only hide the drag image
        if (mMoveView != null && mMoveView!!.x > mFolderList!!.x - mMoveView!!.width && mMoveView!!.x < mFolderList!!.x + mFolderList!!.width + mMoveView!!.width
            && mMoveView!!.y > mFolderList!!.y - mMoveView!!.height && mMoveView!!.y < mFolderList!!.y + mFolderList!!.height) {
            mFolderList?.let {
                mMoveView?.run {
                    x = it.x
                    y = it.y
                    visibility = View.GONE
                }
            }
            return
        }
        // When the item is released outside, the image is hidden the same way, the popup closes
        // and the item leaves the folder.
        mFolderList?.let {
            mMoveView?.run {
                x = it.x
                y = it.y
                visibility = View.GONE
            }
        }
        dismiss()
        // The dragged bookmark is read here, on the calling thread, before the background work
        // starts.
        val list = mHomeBookmarkAdapter.datas
        mMoveItem?.let { moveItem ->
            val data = list[moveItem.adapterPosition]
            val dataId = data.userWebID
            // The id removal, image rebuild, file delete and save follow the same cases as
            // onItemDelete. Here, though, the folder becomes "del" only when its id list ends up
            // empty.
            doAsync {
                mCurFolder?.let { curFolder ->
                    val curFolderBid = curFolder.bids
                    curFolder.bids = if (curFolderBid == dataId) {
                        ""
                    } else {
                        if (curFolderBid.startsWith("$dataId|")) {
                            curFolderBid.substring(dataId.length + 1, curFolderBid.length)
                        } else if (curFolderBid.endsWith("|$dataId")) {
                            curFolderBid.substring(0, curFolderBid.length - dataId.length - 1)
                        } else {
                            val idIndex = curFolderBid.indexOf("|$dataId|")
                            if (idIndex < 0) {
                                curFolderBid
                            } else {
                                val beforeStr = curFolderBid.substring(0, idIndex + 1)
                                val endStr = curFolderBid.substring(idIndex + dataId.length + 2, curFolderBid.length)
                                "$beforeStr$endStr"
                            }
                        }
                    }
                    val filePath = BookmarkHelper.createFolderImage(context, curFolder.bids)

                    if (!curFolder.serverImage.isNullOrEmpty()) {
                        val file = File(curFolder.serverImage)
                        if (file.exists())
                            file.delete()
                    }

                    DBManager.daoSession?.homeBookmarkBeanDao?.run {
                        curFolder.serverImage = filePath
                        curFolder.action = if (curFolder.bids.isNullOrEmpty()) "del" else "edit"
                        curFolder.updateTime = BookmarkHelper.currentTime()
                        dbUpdate(curFolder)
                    }

                    // The callback runs after the DB update above, so the folder it receives has
                    // its new bids, serverImage, action and updateTime.
                    uiThread {
                        callback(Pair(data, curFolder))
                    }
                }
            }
        }
    }

    /**
     * Ignored unless the popup is showing. Otherwise it stores the holder and draws the item view
     * into an ARGB_8888 bitmap of the same size, which the floating image then shows.
     */
    fun onItemTouchDown(viewHolder: RecyclerView.ViewHolder) {
        if (mPopupWindow?.isShowing != true) return
        mMoveItem = viewHolder
        val iconView = viewHolder.itemView
        mMoveView?.layoutParams?.width = iconView.width
        mMoveView?.layoutParams?.height = iconView.height

        Bitmap.createBitmap(iconView.width, iconView.height, Bitmap.Config.ARGB_8888).apply {
            iconView.draw(Canvas(this))
            mMoveView?.setImageBitmap(this)
        }
        mMoveView?.visibility = View.VISIBLE
    }

    /**
     * The values become the image's x and y directly, with no offset for the touch point.
     */
    fun onItemTouchMove(x: Int, y: Int) {
        if (mPopupWindow?.isShowing != true) return
        mMoveView?.run {
            this.x = x.toFloat()
            this.y = y.toFloat()
        }
    }

    /**
     * dismiss relies on mPopupView and mLocation, which are set here, so dismiss does nothing
     * until this method has run.
     */
    fun showFromTop(anchor: View, data: HomeBookmarkBean) {
        mPopupView = anchor
        mCurFolder = data

        mAnchor?.measure(0, 0)
        mPopupWindow?.showAsDropDown(anchor)
        anchor.getLocationInWindow(mLocation)
        // The grid is shifted down by the anchor's window y minus its height; for example, an
        // anchor at y 600 that is 150 px tall moves the grid down 450 px.
        mFolderList?.translationY = ((mLocation[1] - anchor.height)).toFloat()

        // For example, "a|b|c" gives the ids a, b and c, which the DB query matches.
        val list = data.bids.split("|").toMutableList()
        setFolderDataToRecyclerView(list)

        // Posted so the animations start on a later pass of the message queue, after the window is
        // shown. anchor.width / 3 is integer division: a 150 px anchor puts the pivot 50 px above
        // its window y.
        mFolderList?.post {
            logTagged("sdjsdjdjdsuiejef", "2")
            anchor.zoomViewWithAnim(1f,1.2f, 300)
            scaleAnimation(true, mLocation[0].toFloat(), (mLocation[1].toFloat() - anchor.width / 3).toFloat(), mFolderList!!){}
        }
    }

    /**
     * Opening fades from 0.1 to 1 alpha in 120 ms and scales from 0.1 to 1 in 230 ms around pixel
     * pivot (x, y). Closing fades to 0.1 and scales to 0.
     */
    fun scaleAnimation(open: Boolean, x: Float, y: Float, view: View, callback: () -> Unit) {
        val set = AnimationSet(true)

        val alphaAnimation = if (open) AlphaAnimation(0.1f, 1.0f) else AlphaAnimation(1.0f, 0.1f)
        alphaAnimation.duration = 120
        val scaleAnimation = ScaleAnimation(
            if (open) 0.1f else 1.0f, if (open) 1.0f else 0.0f,
            if (open) 0.1f else 1.0f, if (open) 1.0f else 0.0f,
            x, y)
        // fillBefore applies the starting scale before the animation begins.
        scaleAnimation.run {
            duration = 230
            fillBefore = true
        }

        set.run {
            addAnimation(alphaAnimation)
            addAnimation(scaleAnimation)
            // callback runs when the whole set ends, which is after the longer 230 ms scale;
            // dismiss closes the window there.
            setAnimationListener(AnimationEndListener(callback))
        }

        view.startAnimation(set)
    }

    /**
     * Turns onAnimationEnd into a call to a plain lambda.
     */
    private class AnimationEndListener(private val callback: () -> Unit) : AnimationListenerAdapter() {
        override fun onAnimationEnd(animation: Animation?) {
            callback()
        }
    }

    /**
     * Loads folder members whose id is in the list and whose action is not "del", then replaces
     * the adapter contents. If the DAO is unavailable, the grid keeps its old items.
     */
    private fun setFolderDataToRecyclerView(list: MutableList<String>) {
        DBManager.daoSession?.homeBookmarkBeanDao?.run {
            val dataList = dbQuery().where(HomeBookmarkBeanDao.Properties.UserWebID.`in`(list), HomeBookmarkBeanDao.Properties.Action.notEq("del")).list().run {
                // When there are more than 10 rows, the first 11 are kept; for example, 15 rows
                // give 11 items and 10 rows give all 10.
                if (size > 10)
                    subList(0, 11)
                else
                    this
            }
            mHomeBookmarkAdapter.clear()
            mHomeBookmarkAdapter.addMoreDatas(dataList)
        }
    }

    /**
     * Shrinks the anchor back from 1.3 to 1 in 170 ms and plays the closing scale. The window
     * itself is dismissed only when that scale finishes, so it stays visible for about 230 ms.
     */
    fun dismiss() {
        mPopupView?.let {
            it.zoomViewWithAnim(1.3f, 1f, 170)
            scaleAnimation(false, mLocation[0].toFloat(), (mLocation[1].toFloat() - it.height / 3).toFloat(), mFolderList!!) {
                mPopupWindow?.dismiss()
            }
        }
    }
}
