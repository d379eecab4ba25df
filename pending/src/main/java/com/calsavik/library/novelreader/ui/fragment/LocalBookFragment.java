/*
 * Shows the files returned by MediaScanner.loadLocalBooks and lets the user check the ones that
 * are not yet on the shelf. initViews creates the shared fileAdapter and the list. bindListeners
 * attaches a click handler to that adapter, so it must run after initViews. loadData fills the
 * adapter and switches the refresh layout to its empty or finished state. Check changes and
 * completed loads are reported to the listener held by BaseFileFragment.
 */
package com.calsavik.library.novelreader.ui.fragment;

import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.calsavik.library.novelreader.R;
import com.calsavik.library.novelreader.model.local.BookShelfManager;
import com.calsavik.library.novelreader.ui.adapter.FileSystemAdapter;
import com.calsavik.library.novelreader.utils.media.MediaScanner;
import com.calsavik.library.novelreader.widget.RefreshLayout;
import com.calsavik.library.novelreader.widget.itemdecoration.DividerItemDecoration;

import java.io.File;

public class LocalBookFragment extends BaseFileFragment {
    @BindView(R.id.rv_book_local_content)
    RecyclerView mRvContent;
    @BindView(R.id.rl_book_local_refresh)
    RefreshLayout mRlRefresh;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_local_book;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        initRecyclerView();
    }

    private void initRecyclerView() {
        fileAdapter = new FileSystemAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvContent.addItemDecoration(new DividerItemDecoration(getContext()));
        mRvContent.setAdapter(fileAdapter);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // 设置点击事件
        fileAdapter.setOnItemClickListener((view, position) -> {
            // Items are cast to File, so the adapter must hold File objects. The absolute path is
            // the key used to look the book up on the shelf.
            String fileAbsolutePath = ((File) fileAdapter.getItem(position)).getAbsolutePath();
            // 判断是否在已添加队列
            if (BookShelfManager.getInstance().getBook(fileAbsolutePath) == null) {
                // Clicks on files already on the shelf are ignored, so they can never be checked.
                // Otherwise the adapter updates the item's checked state, and that state is passed
                // to the listener if one is set.
                fileAdapter.setCheckedItem(position);
                if (listener != null) {
                    listener.onItemCheckedChanged(fileAdapter.isItemChecked(position));
                }
            }
        });
    }

    @Override
    protected void loadData() {
        super.loadData();
        MediaScanner.loadLocalBooks(getActivity(), fileList -> {
            // An empty scan shows the empty state and leaves both the adapter and the listener
            // untouched, so onDataLoaded fires only when at least one file was found.
            if (fileList.isEmpty()) {
                mRlRefresh.showEmpty();
            } else {
                fileAdapter.refreshItems(fileList);
                mRlRefresh.showFinish();
                if (listener != null) {
                    listener.onDataLoaded();
                }
            }
        });
    }
}
