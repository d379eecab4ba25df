/*
 * Vertical container that swaps between prompt layouts: each show method clears its children,
 * inflates one layout into itself, fills in its text and attaches the caller's click listeners.
 * Only the views from the latest call remain, so the last call decides what is shown.
 */
package com.calsavik.library.novelreader.ui.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsavik.library.novelreader.R;

public class MoProgressView extends LinearLayout {

    private Context context;

    public MoProgressView(Context context) {
        this(context, null);
    }

    public MoProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Set in the three-argument constructor, which the other two chain into, so every
        // construction path gets vertical orientation.
        setOrientation(VERTICAL);
    }


    /**
     * 仅仅关闭按钮
     */
    public void showMessage(String message, View.OnClickListener listener){
        // Clearing first stops repeated calls from stacking layouts and makes findViewById return
        // the newly inflated views rather than older ones with the same ids.
        this.removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.moprogress_dialog_infor, this, true);
        TextView msg = (TextView)findViewById(R.id.msg_tv);
        msg.setText(message);

        TextView close = (TextView)findViewById(R.id.tv_close);

        // The close label keeps the layout's text; the wrapper calls listener at click time, so it
        // must be non-null when close is tapped.
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(view);
            }
        });
    }

    public void showMessageWithClose(String message, String close_name, View.OnClickListener listener){
        this.removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.moprogress_dialog_infor, this, true);
        TextView msg = (TextView)findViewById(R.id.msg_tv);
        msg.setText(message);

        TextView close = (TextView)findViewById(R.id.tv_close);
        // Same layout as showMessage, but the caller names the close view and the listener is
        // attached directly.
        close.setText(close_name);
        close.setOnClickListener(listener);

    }

    public void showTwoButtons(String message,String tv_cancel,View.OnClickListener cancelListener,String tv_done,View.OnClickListener doneListener){
        this.removeAllViews();
        // Uses a separate two-button layout whose message view has its own id.
        LayoutInflater.from(getContext()).inflate(R.layout.moprogress_dialog_two, this, true);
        TextView msg = (TextView)findViewById(R.id.tv_msg);

        TextView cancel = (TextView)findViewById(R.id.tv_cancel);
        TextView done = (TextView)findViewById(R.id.tv_done);

        msg.setText(message);
        cancel.setText(tv_cancel);
        cancel.setOnClickListener(cancelListener);
        done.setText(tv_done);
        done.setOnClickListener(doneListener);

    }

    public void showAddBookshelfPrompt(String message,View.OnClickListener yesAdd,View.OnClickListener noAdd){
        this.removeAllViews();
        // Only the message is set here; both button labels come from the layout.
        LayoutInflater.from(getContext()).inflate(R.layout.moprogress_dialog_addbookshelf, this, true);
        TextView msg = (TextView)findViewById(R.id.tv_message);

        TextView btnAdd = (TextView)findViewById(R.id.btn_add);
        TextView btnNoAdd = (TextView)findViewById(R.id.btn_noadd);

        msg.setText(message);
        btnAdd.setOnClickListener(yesAdd);
        btnNoAdd.setOnClickListener(noAdd);

    }


}
