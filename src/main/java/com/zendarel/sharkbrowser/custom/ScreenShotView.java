/*
 * Shows a translucent dark overlay with a clear rectangular window that the user drags to choose a
 * screenshot crop area. onSizeChanged builds the overlay bitmap and places the starting selection.
 * onTouchEvent either moves the whole selection or, when a press lands near a corner, resizes it
 * through resizeRect and the four edge setters. onDraw repaints the dimmed backdrop, the cleared
 * window and blue corner marks. The selection and the four corner hit rectangles are shared state,
 * and every change to the selection is followed by initCornerRects so hit testing follows the
 * drawn corners.
 */
package com.zendarel.sharkbrowser.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 屏幕截图的自定义控件，可拖动选择裁剪范围
 */
public class ScreenShotView extends View {

  /**
   * Stroke width of the corner marks; drawCornerMarks offsets its lines by a local 6, half of
   * this, so each stroke's inner edge lies on the selection edge.
   */
  private final float borderWidth = 12;
  /**
   * Length of each corner mark arm, and also half the side of each square corner hit area.
   */
  private final float cornerLength = 100;

  private Bitmap screenBitmap;//屏幕内容
  private Canvas bitmapCanvas;//画布，就是一个记录被绘制对象的类
  private Paint bitmapPaint;//用于绘制的画笔
  private Paint clearPaint;//用于清除裁剪范围的画笔
  private Paint borderPaint;//四个角上的框线
  //裁剪范围的矩形
  private RectF selectedRect;
  //上一次触点的位置坐标
  private float lastX;
  private float lastY;
  //控件的宽高
  private int viewWidth;
  private int viewHeight;
  /**
   * Set only by hitTestCorner on a hit and read by resizeRect to pick which two edges move.
   */
  private Azimuth currentAzimuth;//当前拖拽的角的方位
  private boolean draggingCorner;//是否是在拖拽角

  /**
   * Touch targets for resizing, each a 200 by 200 square centred on one selection corner.
   */
  private RectF leftTopCornerRect;
  private RectF leftBottomCornerRect;
  private RectF rightTopCornerRect;
  private RectF rightBottomCornerRect;

  enum Azimuth {
    LEFTTOP, LEFTBOTTOM, RIGHTTOP, RIGHTBOTTOM
  }

  public ScreenShotView(Context context) {
    this(context, null);
  }

  public ScreenShotView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ScreenShotView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    bitmapPaint = new Paint();
    //抗锯齿
    bitmapPaint.setAntiAlias(true);
    borderPaint = new Paint();
    borderPaint.setAntiAlias(true);
    borderPaint.setColor(Color.parseColor("#0091FF"));
    borderPaint.setStrokeWidth(borderWidth);
    clearPaint = new Paint();
    clearPaint.setColor(Color.YELLOW);
    clearPaint.setAntiAlias(true);
    //将视图指定为不需要软件呈现，并以GPU支持的方式显示。所有渲染都将在硬件上进行
    setLayerType(View.LAYER_TYPE_HARDWARE, null);
  }

  /**
   * Runs only once the view has a non-zero size. The starting selection is inset by a sixth on
   * each side, so a 1080 by 1920 view starts with (180, 320, 900, 1600).
   */
  private void initBitmaps() {
    if (viewWidth > 0 && viewHeight > 0) {
      setMeasuredDimension(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
      screenBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
      bitmapCanvas = new Canvas(screenBitmap);
      //初始化裁剪范围,上下左右各距离边缘六分之一
      selectedRect = new RectF(viewWidth / 6f, viewHeight / 6f, viewWidth / 6f * 5, viewHeight / 6f * 5);
      initCornerRects();
    }
  }

  /**
   * Must run after selectedRect exists. For a top-left corner at (180, 320) the hit square is (80,
   * 220, 280, 420).
   */
  private void initCornerRects() {
    leftTopCornerRect = new RectF(selectedRect.left - cornerLength, selectedRect.top - cornerLength, selectedRect.left + cornerLength, selectedRect.top + cornerLength);
    leftBottomCornerRect = new RectF(selectedRect.left - cornerLength, selectedRect.bottom - cornerLength, selectedRect.left + cornerLength, selectedRect.bottom + cornerLength);
    rightTopCornerRect = new RectF(selectedRect.right - cornerLength, selectedRect.top - cornerLength, selectedRect.right + cornerLength, selectedRect.top + cornerLength);
    rightBottomCornerRect = new RectF(selectedRect.right - cornerLength, selectedRect.bottom - cornerLength, selectedRect.right + cornerLength, selectedRect.bottom + cornerLength);
  }

  /**
   * 获取当前选择需要裁剪的矩形
   *
   * @return 相对控件的裁剪范围矩形
   */
  public RectF getSelectedRectF() {
    // Returns the same rectangle that dragging mutates, in view coordinates, not a copy; it is
    // null until the view has been given a size.
    return selectedRect;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The backdrop is black at alpha 102 of 255, about 40 percent, and dims everything outside the
    // selection.
    setBackgroundColor(Color.argb(102, 0, 0, 0));
    if (bitmapCanvas != null) {
      // Wipes the overlay bitmap to fully transparent on every frame before it is drawn on top.
      bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
      clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));//清除与源重叠的目标像素
      // With the view on its own hardware layer, drawing the selection in CLEAR mode erases the
      // dimmed backdrop inside the rectangle, leaving a see-through window.
      canvas.drawRoundRect(selectedRect, 0, 0, clearPaint);//裁剪范围
      canvas.drawBitmap(screenBitmap, 0, 0, bitmapPaint);
      drawCornerMarks(canvas);
    }
  }

  /**
   * Each corner gets one horizontal and one vertical arm of cornerLength, starting 6 px outside
   * the selection so the 12 px stroke sits just outside it; vertical arms start a further 6 px out
   * so they cover the square where the two arms meet.
   */
  private void drawCornerMarks(Canvas canvas) {
    float borderWidth = 6;
    float left = selectedRect.left - borderWidth;
    float top = selectedRect.top - borderWidth;
    float right = selectedRect.right + borderWidth;
    float bottom = selectedRect.bottom + borderWidth;
    //左上
    canvas.drawLine(left, top, left + cornerLength, top, borderPaint);
    canvas.drawLine(left, top - borderWidth, left, top + cornerLength, borderPaint);

    //右上
    canvas.drawLine(right, top, right - cornerLength, top, borderPaint);
    canvas.drawLine(right, top - borderWidth, right, top + cornerLength, borderPaint);
    //左下
    canvas.drawLine(left, bottom, left + cornerLength, bottom, borderPaint);
    canvas.drawLine(left, bottom + borderWidth, left, bottom - cornerLength, borderPaint);
    //右下
    canvas.drawLine(right, bottom, right - cornerLength, bottom, borderPaint);
    canvas.drawLine(right, bottom + borderWidth, right, bottom - cornerLength, borderPaint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    viewWidth = w;
    viewHeight = h;
    initBitmaps();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      // The gesture is decided once per press: a corner hit starts a resize, a press inside the
      // selection starts a move, and a press elsewhere returns false so this gesture's later
      // events are not delivered here.
      case MotionEvent.ACTION_DOWN:
        lastX = event.getX();
        lastY = event.getY();
        draggingCorner = hitTestCorner(lastX, lastY);
        if (draggingCorner) return true;
        if (!selectedRect.contains(lastX, lastY)) return false;
        break;
      case MotionEvent.ACTION_MOVE:
        float x = event.getX();
        float y = event.getY();
        // Each candidate edge is the old edge shifted by the movement since the last event; the
        // last position is updated before any edge is accepted, so rejected movement is dropped
        // rather than accumulated.
        float top = selectedRect.top + (y - lastY);
        float bottom = selectedRect.bottom + (y - lastY);
        float left = selectedRect.left + (x - lastX);
        float right = selectedRect.right + (x - lastX);
        lastX = x;
        lastY = y;
        if (draggingCorner) {
          resizeRect(left, top, right, bottom);
          initCornerRects();
          return true;
        }
        // Each axis is checked separately, so a move that would push an edge past the view border
        // is ignored on that axis only and the rectangle keeps its size. Example: top 5 moving up
        // by 10 gives -5, so top and bottom stay while left and right may still shift.
        if (top >= 0 && bottom <= viewHeight) {
          selectedRect.top = top;
          selectedRect.bottom = bottom;
        }
        if (left >= 0 && right <= viewWidth) {
          selectedRect.left = left;
          selectedRect.right = right;
        }
        initCornerRects();
        invalidate();
        break;
    }
    return true;
  }

  /**
   * Corners are tested in a fixed order, so when a small selection makes the hit squares overlap,
   * left-top wins, then left-bottom, right-top and right-bottom.
   */
  private boolean hitTestCorner(float x, float y) {
    if (leftTopCornerRect.contains(x, y)) {
      currentAzimuth = Azimuth.LEFTTOP;
      return true;
    }
    if (leftBottomCornerRect.contains(x, y)) {
      currentAzimuth = Azimuth.LEFTBOTTOM;
      return true;
    }
    if (rightTopCornerRect.contains(x, y)) {
      currentAzimuth = Azimuth.RIGHTTOP;
      return true;
    }
    if (rightBottomCornerRect.contains(x, y)) {
      currentAzimuth = Azimuth.RIGHTBOTTOM;
      return true;
    }
    return false;
  }

  /**
   * Only the two edges of the grabbed corner are offered, and each setter may reject its edge
   * independently.
   */
  private void resizeRect(float left, float top, float right, float bottom) {
    switch (currentAzimuth) {
      case LEFTTOP:
        setHeightRectLeft(left);
        setHeightRectTop(top);
        break;
      case LEFTBOTTOM:
        setHeightRectLeft(left);
        setHeightRectBottom(bottom);
        break;
      case RIGHTTOP:
        setHeightRectRight(right);
        setHeightRectTop(top);
        break;
      case RIGHTBOTTOM:
        setHeightRectRight(right);
        setHeightRectBottom(bottom);
        break;
    }
    invalidate();
  }

  /**
   * Each of the four setters keeps its edge inside the view and at least 100 px from the opposite
   * edge. Example: with bottom at 600, a top of 550 fails 550 < 500 and is ignored.
   */
  private void setHeightRectTop(float top) {
    if (top >= 0 && top < selectedRect.bottom - 100) {
      selectedRect.top = top;
    }
  }

  private void setHeightRectRight(float right) {
    if (right <= viewWidth && right > selectedRect.left + 100) {
      selectedRect.right = right;
    }
  }

  private void setHeightRectLeft(float left) {
    if (left >= 0 && left < selectedRect.right - 100) {
      selectedRect.left = left;
    }
  }

  private void setHeightRectBottom(float bottom) {
    if (bottom <= viewHeight && bottom > selectedRect.top + 100) {
      selectedRect.bottom = bottom;
    }
  }

  //释放资源
  public void release() {
    bitmapCanvas = null;
    bitmapPaint = null;
    clearPaint = null;
    borderPaint = null;
    // Recycling frees the pixel memory; because bitmapCanvas is now null, later onDraw calls skip
    // the overlay and the corner marks.
    if (screenBitmap != null) screenBitmap.recycle();
    screenBitmap = null;
  }
}
