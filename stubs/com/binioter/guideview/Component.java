// Stand-in for the GuideView library (not served by any registry): only what this app calls.
package com.binioter.guideview;

import android.view.LayoutInflater;
import android.view.View;

/** A view shown next to (or over) the highlighted target of a Guide. */
public interface Component {
  /** Values of getFitPosition(): the side of the target the view sits on. */
  int FIT_LEFT = 1, FIT_RIGHT = 2, FIT_TOP = 3, FIT_BOTTOM = 4, FIT_OVER = 5;
  /** Values of getAnchor(): how the view lines up with the target along that side. */
  int ANCHOR_START = 16, ANCHOR_END = 32, ANCHOR_CENTER = 48;

  View getView(LayoutInflater inflater);

  int getFitPosition();

  /** Offsets in dp, added after placing. */
  int getXOffset();

  int getYOffset();

  int getAnchor();
}
