// Stand-in for the GuideView library (not served by any registry): only what this app calls.
package com.binioter.guideview;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Collects the settings of a Guide; createGuide() makes it. */
public class GuideBuilder {

  public interface OnVisibilityChangedListener {
    void onShown();

    void onDismiss();
  }

  View targetView;
  int alpha = 150;
  boolean autoDismiss;
  boolean outsideTouchable;
  int padding;
  int corner;
  OnVisibilityChangedListener listener;
  final List<Component> components = new ArrayList<>();

  /** The view to highlight; without one the whole screen is dimmed. */
  public GuideBuilder setTargetView(View targetView) {
    this.targetView = targetView;
    return this;
  }

  /** Opacity of the dimming, 0 to 255. */
  public GuideBuilder setAlpha(int alpha) {
    this.alpha = alpha;
    return this;
  }

  /** A touch anywhere dismisses the guide. */
  public GuideBuilder setAutoDismiss(boolean autoDismiss) {
    this.autoDismiss = autoDismiss;
    return this;
  }

  /** Touches also reach the views under the guide. */
  public GuideBuilder setOutsideTouchable(boolean outsideTouchable) {
    this.outsideTouchable = outsideTouchable;
    return this;
  }

  /** Space in px between the target and the edge of the highlight. */
  public GuideBuilder setHighTargetPadding(int padding) {
    this.padding = padding;
    return this;
  }

  /** Corner radius of the highlight in px. */
  public GuideBuilder setHighTargetCorner(int corner) {
    this.corner = corner;
    return this;
  }

  public GuideBuilder setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
    this.listener = listener;
    return this;
  }

  public GuideBuilder addComponent(Component component) {
    components.add(component);
    return this;
  }

  public Guide createGuide() {
    return new Guide(this);
  }
}
