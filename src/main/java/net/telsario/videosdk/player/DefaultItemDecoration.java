/*
 * Adds a 20dp gap below every RecyclerView item, converted to pixels with the context's display
 * metrics.
 */
package net.telsario.videosdk.player;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DefaultItemDecoration extends RecyclerView.ItemDecoration {

    private Context context;

    public DefaultItemDecoration(Context context) {
        this.context = context;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // On a density-2.0 screen this gives 40 pixels; the float result is truncated by the int
        // cast.
        outRect.bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
    }
}
