package net.telsario.videosdk.share;

/** One share target in the player's share panel: its label and icon. */
public class ShareBean {
    private final String text;
    private final int drawableResId;

    public ShareBean(String text, int drawableResId) {
        this.text = text;
        this.drawableResId = drawableResId;
    }

    public String getText() {
        return text;
    }

    public int getDrawableResId() {
        return drawableResId;
    }
}
