/*
 * Keeps the selection-mode flag and file adapter shared by file-listing fragments, and answers
 * count and selection queries through that adapter. When no adapter is set, these queries fall
 * back to zero or null. Subclasses are expected to assign fileAdapter; the listener is only stored
 * here.
 */
package com.calsavik.library.novelreader.ui.fragment;

import com.calsavik.library.novelreader.ui.adapter.FileSystemAdapter;
import com.calsavik.library.novelreader.ui.base.BaseFragment;

import java.io.File;
import java.util.List;

/**
 * 文件管理基础fragment
 */
public abstract class BaseFileFragment extends BaseFragment {

    protected boolean selectMode;
    protected FileSystemAdapter fileAdapter;

    // 监听器接口
    public interface SelectionListener {
        void onSelectionChanged();
        void onSelectModeChanged(boolean isSelectMode);
    }

    protected SelectionListener listener;
    


    /**
     * The flag and the adapter change only when an adapter exists; setSelectMode below sets the
     * flag alone and leaves the adapter as it is.
     */
    public void setEditMode(boolean inEdit) {
        if (fileAdapter != null) {
            selectMode = inEdit;
            fileAdapter.setSelectMode(inEdit);
        }
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

      // 获取选择模式状态
    public boolean isSelectMode() {
        return selectMode;
    }


    
    public int getSelectedCount() {
        return fileAdapter == null ? 0 : fileAdapter.getCheckedCount();
    }


    /**
     * 获取选中的条目
     */
    public List<File> getSelectedFiles() {
        // With no adapter this returns null, not an empty list, so callers must check for null.
        if (fileAdapter != null)
            return fileAdapter.getCheckedFiles();
        return null;
    }

    public int getItemCount(){
        return fileAdapter != null ? fileAdapter.getItemCount() : 0;
    }
    /**
     * 当前文件个数
     */
    public int getTotalCount() {
        return fileAdapter == null ? 0 : fileAdapter.getFileCount();
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }


    /**
     * 删除选中的文件
     */
    public void deleteSelectedFiles() {
        // Needs a non-null adapter, as the calls below use the adapter and the list without a null
        // check. Entries are removed from the adapter first, then each file that still exists is
        // deleted from disk.
        List<File> files = getSelectedFiles();
        fileAdapter.removeItems(files);
        for (File file : files) {
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
