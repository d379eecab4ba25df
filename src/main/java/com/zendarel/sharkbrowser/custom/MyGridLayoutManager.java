/*
 * A grid layout manager whose vertical scrolling can be switched off at runtime through a flag
 * that starts enabled.
 */
package com.zendarel.sharkbrowser.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class MyGridLayoutManager extends GridLayoutManager {

	private boolean scrollEnabled = true;

	public MyGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public MyGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	public MyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
		super(context, spanCount, orientation, reverseLayout);
	}

	/**
	 * Takes effect the next time RecyclerView asks canScrollVertically.
	 */
	public void setScrollEnabled(boolean flag) {
		this.scrollEnabled = flag;
	}

	/**
	 * Both the flag and the base check must allow it. false blocks vertical scrolling, while true
	 * only restores what the grid's orientation permits. Horizontal scrolling is not affected.
	 */
	@Override
	public boolean canScrollVertically() {
		//重写该方法，达到使RecyclerView禁止滑动的目的
		return scrollEnabled && super.canScrollVertically();
	}
}
