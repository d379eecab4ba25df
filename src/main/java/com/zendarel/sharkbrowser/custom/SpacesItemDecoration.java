/*
 * Spaces the items of a two-column staggered grid in a RecyclerView, optionally leaving the first
 * item with no spacing.
 */
package com.zendarel.sharkbrowser.custom;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

  private int spacing;
  private int spanCount = 2;

  /**
   * Unboxed when tested, so it must not be null.
   */
  private Boolean skipFirstItem;

  public SpacesItemDecoration(int spacing, Boolean skipFirstItem) {
    this.spacing = spacing;
    this.skipFirstItem = skipFirstItem;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    // The cast requires StaggeredGridLayoutManager.
    StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
    if (skipFirstItem && layoutParams.getViewLayoutPosition() == 0) {
      //直接返回，不设置边框
      return;
    }
    //偶数列左边距为完整间距、右边距为一半，奇数列相反
    if (layoutParams.getSpanIndex() % 2 == 0) {
      outRect.left = this.spacing;
      // Example with spacing 20: even spans get left 20 and right 10, odd spans left 10 and right
      // 20, so the gap between the columns is 20.
      outRect.right = outRect.left / 2;
    } else {
      outRect.left = this.spacing / 2;
      outRect.right = this.spacing;
    }
    outRect.top = this.spacing;
  }
}
