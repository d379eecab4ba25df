/*
 * Shows bookshelf entries as rows with a name, a delete icon and an update marker, and turns taps
 * on these views into actions. Edit mode decides on each bind whether the delete icon shows, and
 * the listener does the deleting. Confirming the update marker returns the catalog URL as the
 * Activity's result and clears the stored update flag.
 */
package com.zendarel.sharkbrowser.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.data.BookShelfData
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.widget.CommonConfirmDialog
import com.zendarel.sharkbrowser.widget.recyclerviewdraghelper.ItemTouchHelperViewHolder

class BookShelfAdapter(private val mContext: Context, mDatas: MutableList<BookShelfData>) :
        CommonRecyclerAdapter<BookShelfData>(mContext, mDatas) {
    private var mEditMode: Boolean = false
    private var mListener: DataOperateListener? = null
    /**
     * Only kept and returned by its getter and setter; nothing in this adapter reads it while
     * binding.
     */
    private var checkUpdate = false
    fun getCheckUpdate(): Boolean {
        return checkUpdate
    }

    fun isEditMode(): Boolean {
        return mEditMode
    }

    fun setEditMode(editMode: Boolean) {
        this.mEditMode = editMode
        // Rebinds every row, so each delete icon switches visibility at once, because onBind reads
        // mEditMode when it runs.
        notifyDataSetChanged()
    }

    fun setCheckUpdate(checkUpdate: Boolean) {
        this.checkUpdate = checkUpdate
    }

    fun setDataOperateListener(listener: DataOperateListener) {
        mListener = listener
    }


    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = mInflater!!.inflate(R.layout.item_novel, parent, false)
        return ViewHolder(view)
    }

    override fun onBind(holder: RecyclerView.ViewHolder?, realPosition: Int, data: BookShelfData) {
        holder?.itemView?.findViewById<TextView>(R.id.item_novel_text)?.text=data.name
        //删除点击事件
        holder?.itemView?.findViewById<ImageView>(R.id.delete)?.setOnClickListener(View.OnClickListener {
            // The session must be non-null here or the click throws. No record is removed in this
            // adapter; that is left to the listener given to setDataOperateListener.
            DBManager.daoSession!!.apply {
                mListener?.onDelete(data)
            }
        })
        //如果有更新,显示小红点
        val layout = holder?.itemView?.findViewById<LinearLayout>(R.id.hasUpdate)
        // Both branches are needed because holders are recycled, and a reused row would otherwise
        // keep an old visible marker.
        if (data.updated) layout?.visibility=View.VISIBLE else layout?.visibility=View.GONE

        //是否为编辑模式,是则显示删除按钮
        if (mEditMode) holder?.itemView?.findViewById<ImageView>(R.id.delete)?.visibility = View.VISIBLE
        else holder?.itemView?.findViewById<ImageView>(R.id.delete)?.visibility = View.GONE
        //存在更新
        layout?.setOnClickListener {
            //dialog提示
            CommonConfirmDialog.create(mContext).setTitle("查看最新章节")
                    .setMessage("当前小说章节已更新，是否跳转查看最新章节")
                    .setCancelBtnText("暂不")
                    .setConfirmBtnText("查看")
                    .setCancelAble(true).show {
                        // Only a true result acts; any other result leaves the marker and the
                        // stored flag as they were.
                        if (it){
                            //移除小红点
                            layout?.visibility = View.GONE
                            //跳转
                            val intent = Intent()
                            intent.putExtra("url", data.catalogUrl)
                            // 设置结果，并进行传送
                            (mContext as? Activity)?.apply { setResult(Activity.RESULT_OK, intent)
                                finish()}
                            DBManager.daoSession!!.apply {
                                // Loaded by the bookshelf entry's id; if no bean exists, load
                                // returns null and nothing is written.
                                val bean = webNovelBeanDao.load(data.id)
                                bean?.apply {
                                    updated = false
                                    webNovelBeanDao.update(bean)
                                }
                            }
                        }
                    }

        }
    }

    inner class ViewHolder(private var view: View) : Holder(view),
        ItemTouchHelperViewHolder {
        override fun onItemSelected() {
        }

        override fun onItemClear() {
        }
    }

    interface DataOperateListener {

        fun onDelete(data: BookShelfData)
    }

}
