/*
 * Feeds a RecyclerView grid of share targets. Each ShareBean in the list becomes one inflated item
 * showing its icon and label, in the list's order. A tap on an item hands that bean to the
 * listener given through setItemClick.
 */
package net.telsario.videosdk.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import net.telsario.videosdk.R;

import java.util.List;

/** Grid of share targets in the player's share panel. */
public class ShareBoardAdapter extends RecyclerView.Adapter<ShareBoardAdapter.Holder> {
    public interface onClickItem {
        void clickItem(ShareBean shareBean);
    }

    private final Context context;
    private final List<ShareBean> beans;
    /**
     * Null until setItemClick is called, and taps before then do nothing. The click lambda reads
     * this field at tap time, so a listener set after binding still receives clicks.
     */
    private onClickItem itemClick;

    public ShareBoardAdapter(Context context, List<ShareBean> beans) {
        this.context = context;
        this.beans = beans;
    }

    public void setItemClick(onClickItem itemClick) {
        this.itemClick = itemClick;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_player_share, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ShareBean bean = beans.get(position);
        holder.icon.setImageResource(bean.getDrawableResId());
        holder.text.setText(bean.getText());
        // Set again on every bind because RecyclerView reuses holders, so each listener captures
        // the bean now at this position.
        holder.itemView.setOnClickListener(v -> {
            if (itemClick != null) itemClick.clickItem(bean);
        });
    }

    @Override
    public int getItemCount() {
        return beans.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView text;

        Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.share_item_icon);
            text = itemView.findViewById(R.id.share_item_text);
        }
    }
}
