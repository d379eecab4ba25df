package com.zendarel.sharkbrowser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendarel.sharkbrowser.R;
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter;
import com.zendarel.sharkbrowser.data.emus.FileForma;
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the download list and the file manager's lists (over CommonRecyclerAdapter): one
 * DownloadFileBean each, with its
 * name, size, type icon and check mark. The subclasses bind the rest of the row and report taps to
 * their listener (the file manager's OnFileOperateListener, the download list's
 * OnItemActionListener).
 */
public abstract class FileAdapter extends CommonRecyclerAdapter<DownloadFileBean> {

    public interface OnFileOperateListener {
        void onEditStateChanged(boolean editState);

        void onFileClick(int position, DownloadFileBean data);

        void onFileOpen(DownloadFileBean data);

        void onFolderClick(int position, DownloadFileBean data);

        void onItemCheck(int position, DownloadFileBean data);

        void onMoreClick(List<DownloadFileBean> datas);

        void onItemRemoved(DownloadFileBean data);

        void onCheckedChanged(int checkedCount, boolean isAll);

        void onDataChanged();
    }

    public interface OnItemActionListener {
        void onEditStateChanged(boolean editing);

        void onEditCancel();

        void onCheckedCountChanged(int position, boolean allChecked);

        void onItemClick(int position, DownloadFileBean data);

        void onItemLongClick(int position, DownloadFileBean data);

        void onItemPlay(DownloadFileBean data);

        void onItemOpen(DownloadFileBean data);

        void onItemDelete(DownloadFileBean data);
    }

    protected final List<DownloadFileBean> mCheckedList = new CopyOnWriteArrayList<>();
    protected OnFileOperateListener mItemListener;
    private OnItemActionListener mActionListener;

    public FileAdapter(Context context, List<DownloadFileBean> datas) {
        super(context, datas);
    }

    public List<DownloadFileBean> getCheckedList() {
        return mCheckedList;
    }

    public int getTotalCount() {
        return getMDatas().size();
    }

    public OnItemActionListener getListener() {
        return mActionListener;
    }

    public void setOnFileOperateListener(OnFileOperateListener listener) {
        mItemListener = listener;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        mActionListener = listener;
    }

    /** Drops the row and its check mark. */
    public void removeItem(DownloadFileBean bean) {
        mCheckedList.remove(bean);
        super.removeItem(bean);
        if (mItemListener != null) mItemListener.onItemRemoved(bean);
    }

    /**
     * A long press (toggle false) checks the row; a tap while rows are checked (toggle true) checks
     * or unchecks it.
     */
    public void checkItem(int position, DownloadFileBean data, boolean toggle) {
        if (mCheckedList.contains(data)) {
            if (toggle) mCheckedList.remove(data);
        } else {
            mCheckedList.add(data);
        }
        if (position >= 0) notifyItemChanged(position + getHeaderCount());
        refreshCheckedCount();
    }

    public void checkAll() {
        mCheckedList.clear();
        mCheckedList.addAll(getMDatas());
        notifyDataSetChanged();
        refreshCheckedCount();
    }

    public void cancelCheckAll() {
        mCheckedList.clear();
        notifyDataSetChanged();
        refreshCheckedCount();
    }

    /** Tells the listeners how many rows are checked and whether that is all of them. */
    public void refreshCheckedCount() {
        int count = mCheckedList.size();
        boolean all = count > 0 && count == getTotalCount();
        if (mItemListener != null) {
            mItemListener.onCheckedChanged(count, all);
            mItemListener.onEditStateChanged(mCheckedList.isEmpty());
        }
        if (mActionListener != null) {
            mActionListener.onCheckedCountChanged(count, all);
            mActionListener.onEditStateChanged(mCheckedList.isEmpty());
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_file, viewGroup, false);
        return new Holder(view);
    }

    @Override
    public void onBind(@NonNull RecyclerView.ViewHolder holder, int realPosition, @NonNull DownloadFileBean data) {
        View item = holder.itemView;
        ((TextView) item.findViewById(R.id.fileName)).setText(data.getDownloadName());
        ((TextView) item.findViewById(R.id.fileSize)).setText(sizeText(data));
        ((ImageView) item.findViewById(R.id.thumbnail)).setImageResource(iconOf(data.getLocalPath()));
        ((ImageView) item.findViewById(R.id.checkImage)).setImageResource(
                mCheckedList.contains(data) ? R.drawable.files_checked_mark : R.drawable.files_unchecked_mark);
    }

    private static String sizeText(DownloadFileBean data) {
        long size = data.getTotalSize();
        if (size >= 1024L * 1024 * 1024) return String.format(Locale.US, "%.1fG", size / 1024f / 1024f / 1024f);
        if (size >= 1024L * 1024) return String.format(Locale.US, "%.1fM", size / 1024f / 1024f);
        if (size >= 1024L) return String.format(Locale.US, "%.1fK", size / 1024f);
        return size + "B";
    }

    private static int iconOf(String path) {
        if (path == null) return R.drawable.icon_file_type_other;
        if (new File(path).isDirectory()) return R.drawable.icon_file_type_download;
        String name = new File(path).getName();
        String suffix = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US) : "";
        if (Arrays.asList(FileForma.IMG.getSuffix()).contains(suffix)) return R.drawable.icon_file_type_image;
        if (Arrays.asList(FileForma.VIDEO.getSuffix()).contains(suffix)
                || Arrays.asList(FileForma.MUSIC.getSuffix()).contains(suffix)) return R.drawable.icon_file_type_video;
        if (Arrays.asList(FileForma.RAR.getSuffix()).contains(suffix)) return R.drawable.icon_file_type_compress;
        if (Arrays.asList(FileForma.TXT.getSuffix()).contains(suffix)
                || Arrays.asList(FileForma.HTM.getSuffix()).contains(suffix)) return R.drawable.icon_file_type_document;
        return R.drawable.icon_file_type_other;
    }
}
