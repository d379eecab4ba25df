package com.zendarel.sharkbrowser.widget.pullextend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The part a {@link PullExtendLayout} reveals when pulled: it builds its own content view and is
 * told how far it is pulled and which state the pull is in.
 */
public abstract class ExtendLayout extends FrameLayout {

    public enum State {RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, ARRIVED_LIST_HEIGHT}

    private State mState = State.RESET;

    public ExtendLayout(Context context) {
        this(context, null);
    }

    public ExtendLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        View contentView = createLoadingView(context, attrs);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        bindView(contentView);
    }

    protected abstract void bindView(View contentView);

    protected abstract View createLoadingView(Context context, AttributeSet attrs);

    protected abstract void onPullToRefresh();

    protected abstract void onReleaseToRefresh();

    protected abstract void onRefreshing();

    protected abstract void onArrivedListHeight();

    protected abstract void onReset();

    /** Pull distance at which the whole list shows and the layout stays open. */
    public abstract int getListSize();

    /** Pull distance past which releasing keeps the content part open. */
    public abstract int getContentSize();

    public abstract void onPull(int distance);

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        if (mState == state) return;
        mState = state;
        switch (state) {
            case RESET:
                onReset();
                break;
            case PULL_TO_REFRESH:
                onPullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                onReleaseToRefresh();
                break;
            case REFRESHING:
                onRefreshing();
                break;
            case ARRIVED_LIST_HEIGHT:
                onArrivedListHeight();
                break;
        }
    }
}
