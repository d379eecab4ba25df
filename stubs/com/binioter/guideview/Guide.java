// Stand-in for the GuideView library (not served by any registry): only what this app calls.
// An overlay over the activity's window that dims everything but the target view and shows the components
// around it.
package com.binioter.guideview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class Guide {

  private final GuideBuilder config;
  private MaskView mask;

  Guide(GuideBuilder config) {
    this.config = config;
  }

  public void show(Activity activity) {
    if (activity == null || mask != null) return;
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    mask = new MaskView(activity);
    LayoutInflater inflater = LayoutInflater.from(activity);
    for (Component component : config.components) {
      View view = component.getView(inflater);
      if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
      mask.addComponent(view, component);
    }
    // The mask is attached at once, and dismiss removes it at once. The library can also play
    // enter and exit animations, which this stub never does.
    decor.addView(mask, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    if (config.listener != null) config.listener.onShown();
  }

  public void dismiss() {
    if (mask == null) return;
    if (mask.getParent() instanceof ViewGroup) ((ViewGroup) mask.getParent()).removeView(mask);
    mask = null;
    if (config.listener != null) config.listener.onDismiss();
  }

  private class MaskView extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF hole = new RectF();
    private final List<Component> components = new ArrayList<>();

    MaskView(Context context) {
      super(context);
      setWillNotDraw(false);
      paint.setColor(Color.argb(config.alpha, 0, 0, 0));
    }

    void addComponent(View view, Component component) {
      components.add(component);
      addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      updateHole();
      float density = getResources().getDisplayMetrics().density;
      RectF area = hole.isEmpty() ? new RectF(0, 0, getWidth(), getHeight()) : hole;
      for (int i = 0; i < getChildCount(); i++) {
        View view = getChildAt(i);
        Component c = components.get(i);
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        float x = align(c.getAnchor(), area.left, area.right, w);
        float y = align(c.getAnchor(), area.top, area.bottom, h);
        switch (c.getFitPosition()) {
          case Component.FIT_LEFT: x = area.left - w; break;
          case Component.FIT_RIGHT: x = area.right; break;
          case Component.FIT_TOP: y = area.top - h; break;
          case Component.FIT_BOTTOM: y = area.bottom; break;
          case Component.FIT_OVER:
          default: y = area.centerY() - h / 2f; break;
        }
        int l = Math.round(x + c.getXOffset() * density);
        int t = Math.round(y + c.getYOffset() * density);
        view.layout(l, t, l + w, t + h);
      }
    }

    private float align(int anchorType, float start, float end, int size) {
      if (anchorType == Component.ANCHOR_END) return end - size;
      if (anchorType == Component.ANCHOR_CENTER) return (start + end - size) / 2f;
      return start;
    }

    private void updateHole() {
      View target = config.targetView;
      if (target == null || !target.isAttachedToWindow()) {
        hole.setEmpty();
        return;
      }
      int[] targetPos = new int[2];
      int[] maskPos = new int[2];
      target.getLocationInWindow(targetPos);
      getLocationInWindow(maskPos);
      Rect r = new Rect(0, 0, target.getWidth(), target.getHeight());
      r.offset(targetPos[0] - maskPos[0], targetPos[1] - maskPos[1]);
      hole.set(r);
      hole.inset(-config.padding, -config.padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      path.reset();
      path.setFillType(Path.FillType.EVEN_ODD);
      path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
      // The hole is always a rounded rectangle, whereas the library can also cut a circle.
      if (!hole.isEmpty()) path.addRoundRect(hole, config.corner, config.corner, Path.Direction.CW);
      canvas.drawPath(path, paint);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN && config.autoDismiss) {
        post(new Runnable() {
          @Override
          public void run() {
            dismiss();
          }
        });
      }
      return !config.outsideTouchable;
    }
  }
}
