/*
 * Paints an overlay over the camera preview: either a static three-by-three document grid with
 * icon and caption, or, around CameraManager's framing rect, corner brackets, a caption, an
 * animated laser band and candidate points from the decoder. In scan mode each onDraw schedules
 * the next redraw of just the frame after FRAME_DELAY, moving the band SCAN_SPEED pixels per frame
 * until a result bitmap or document mode ends the loop. Points arrive through
 * addPossibleResultPoint and are swapped out under the view's lock each frame; the previous
 * frame's points are redrawn smaller at half alpha.
 */
package net.telsario.zxing.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.calsavik.ext.ContextUtils;

import java.util.Collection;
import java.util.HashSet;

import net.telsario.zxing.R;
import net.telsario.zxing.camera.CameraManager;

/**
 * This view is overlaid on top of the camera preview. It draws the corners, the label,
 * the scanning laser and the possible result points, or a grid in document mode.
 * Cached result bitmap is drawn here.
 */
public final class ViewfinderView extends View {
  /**
   * 扫描线的背景高度
   */
  private static final int SCAN_LINE_HEIGHT = 250;
  /**
   * 扫描线的扫描速度
   */
  private static final int SCAN_SPEED = 8;
  /**
   * 相机四角的宽度
   */
  private static final int CORNER_LENGTH = 120;
  /**
   * 相机四角的线的厚度
   */
  private static final int CORNER_THICKNESS = 12;

  /**
   * 文档模式下网格底部预留的高度
   */
  private static final int BOTTOM_MARGIN = ContextUtils.dpToPx(140f);
  /**
   * Radius of the little circles that represent result points
   */
  static final int POINT_SIZE = 6;


  private static final int[] SCANNER_ALPHAS = {0, 64, 128, 192, 255, 192, 128, 64};
  private static final long FRAME_DELAY = 10L;
  private static final int MAX_ALPHA = 255;
  private int scanCounter;
  /**
   * Static, so shared by all instances; zero in either field makes onDraw re-derive both from the
   * framing rect.
   */
  public static int scanLineY = 0;
  public static int frameBottom = 0;
  private final int cornerColor;
  private final int frameColor;
  private final int laserColor;
  private final int resultPointColor;
  private final int maskColor;
  private final int resultColor;
  private final int labelTextColor;
  private final int gridColor;
  private final String labelText;
  private final float labelTextSize;
  private final Bitmap documentIcon;
  private final Paint paint;
  private Bitmap resultBitmap;
  /**
   * Filled by addPossibleResultPoint and replaced with a fresh set by onDraw, both under the lock
   * on this; lastPossibleResultPoints keeps the set drawn on the previous frame.
   */
  private Collection<ResultPoint> possibleResultPoints;
  private Collection<ResultPoint> lastPossibleResultPoints;
  private boolean documentMode;

  // This constructor is used when the class is built from an XML resource.
  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewfinderView);
    laserColor = typedArray.getColor(R.styleable.ViewfinderView_laser_color, Color.GREEN);
    cornerColor = typedArray.getColor(R.styleable.ViewfinderView_corner_color, Color.GREEN);
    frameColor = typedArray.getColor(R.styleable.ViewfinderView_frame_color, 0xFFFFFF);
    resultPointColor = typedArray.getColor(R.styleable.ViewfinderView_result_point_color, 0xC0FFFF00);
    maskColor = typedArray.getColor(R.styleable.ViewfinderView_mask_color, 0x60000000);
    resultColor = typedArray.getColor(R.styleable.ViewfinderView_result_color, 0xb0000000);
    labelTextColor = typedArray.getColor(R.styleable.ViewfinderView_label_text_color, 0x90FFFFFF);
    gridColor = typedArray.getColor(R.styleable.ViewfinderView_label_text_color, 0xD8D8D8);
    labelText = typedArray.getString(R.styleable.ViewfinderView_label_text);
    // Read as a plain float and passed straight to Paint.setTextSize, so the value is in pixels.
    labelTextSize = typedArray.getFloat(R.styleable.ViewfinderView_label_text_size, 36f);
    Drawable drawable = typedArray.getDrawable(R.styleable.ViewfinderView_document_can_icon);
    // The drawable must be a BitmapDrawable, otherwise the cast throws; without the attribute the
    // icon is null.
    documentIcon = drawable != null ? ((BitmapDrawable) drawable).getBitmap() : null;
    paint = new Paint();
    paint.setAntiAlias(true);
    scanCounter = 0;
    possibleResultPoints = new HashSet<>(5);
  }

  @SuppressLint("DrawAllocation")
  @Override
  public void onDraw(Canvas canvas) {
    if (documentMode) {
      drawDocumentGuide(canvas);
    } else {
      Rect frame = CameraManager.getInstance().getFramingRect();
      // Without a framing rect nothing is drawn and no redraw is scheduled, so painting resumes
      // only when something else invalidates the view.
      if (frame == null) {
        return;
      }
      // Places the band fully above the frame so it slides in from the top; with frame.top 400 the
      // band starts at 150.
      if ((scanLineY == 0||frameBottom==0)) {
        scanLineY = frame.top - SCAN_LINE_HEIGHT;
        frameBottom= frame.bottom;
      }

      // This branch posts no further redraw, so the laser stops while a result bitmap is set.
      if (resultBitmap != null) {
        // Draw the opaque result bitmap over the scanning rectangle
        paint.setAlpha(MAX_ALPHA);
        canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
      } else {
        drawCorners(canvas, frame);
        drawLabel(canvas, frame);
        drawScanner(canvas, frame);
        // Captured before the swap so it still holds the points drawn last frame.
        Collection<ResultPoint> currentLast = lastPossibleResultPoints;
        synchronized (this) {
          Collection<ResultPoint> currentPossible = possibleResultPoints;
          if (currentPossible.isEmpty()) {
            // With no new points the faded set is dropped, so old points vanish after one empty
            // frame.
            lastPossibleResultPoints = null;
          } else {
            // Points added while this frame draws go into the fresh set and appear on the next
            // frame.
            possibleResultPoints = new HashSet<>(5);
            lastPossibleResultPoints = currentPossible;
            paint.setAlpha(MAX_ALPHA);
            paint.setColor(resultPointColor);
            for (ResultPoint point : currentPossible) {
              float dx = point.getX();
              float dy = point.getY();
              canvas.drawCircle(frame.left + dx, frame.top + dy, POINT_SIZE, paint);
            }
          }
        }
        if (currentLast != null) {
          paint.setAlpha(MAX_ALPHA / 2);
          paint.setColor(resultPointColor);
          for (ResultPoint point : currentLast) {
            float dx = point.getX();
            float dy = point.getY();
            canvas.drawCircle(frame.left + dx, frame.top + dy, POINT_SIZE / 2, paint);
          }
        }
        // Request another update at the animation interval, but only
        // repaint the scanning rectangle,
        // not the entire view.
        postInvalidateDelayed(FRAME_DELAY, frame.left, frame.top,
                frame.right, frame.bottom);
      }
    }
  }

  /**
   * Zeroing scanLineY makes the next onDraw restart the band above the frame; clearing the bitmap
   * and document mode re-enables the redraw loop.
   */
  public void reset() {
    resultBitmap = null;
    documentMode = false;
    scanLineY = 0;
    invalidate();
  }

  /**
   * 将颜色的透明度替换为 0x03
   *
   * @param startColor 原色值
   * @return 替换透明度后的色值
   */
  public int fadeColor(int startColor) {
    // For example 0xFF00FF00 becomes 0x0300FF00, keeping the hue while making it almost
    // transparent.
    return (startColor & 0x00FFFFFF) | 0x03000000;
  }

  private void drawFrame(Canvas canvas, Rect frame) {
    paint.setColor(frameColor);
    canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2, paint);
    canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, paint);
    canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, paint);
    canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1, paint);
  }

  /**
   * Each corner is an L of two rectangles, CORNER_LENGTH long and CORNER_THICKNESS thick, drawn
   * inside the frame bounds.
   */
  private void drawCorners(Canvas canvas, Rect frame) {
    paint.setColor(cornerColor);
    // 左上角
    canvas.drawRect(frame.left, frame.top, frame.left + CORNER_THICKNESS, frame.top + CORNER_LENGTH, paint);
    canvas.drawRect(frame.left, frame.top, frame.left + CORNER_LENGTH, frame.top + CORNER_THICKNESS, paint);

    // 右上角
    canvas.drawRect(frame.right - CORNER_THICKNESS, frame.top, frame.right, frame.top + CORNER_LENGTH, paint);
    canvas.drawRect(frame.right - CORNER_LENGTH, frame.top, frame.right, frame.top + CORNER_THICKNESS, paint);

    // 左下角
    canvas.drawRect(frame.left, frame.bottom - CORNER_THICKNESS, frame.left + CORNER_LENGTH, frame.bottom, paint);
    canvas.drawRect(frame.left, frame.bottom - CORNER_LENGTH, frame.left + CORNER_THICKNESS, frame.bottom, paint);

    // 右下角
    canvas.drawRect(frame.right - CORNER_THICKNESS, frame.bottom - CORNER_LENGTH, frame.right, frame.bottom, paint);
    canvas.drawRect(frame.right - CORNER_LENGTH, frame.bottom - CORNER_THICKNESS, frame.right, frame.bottom, paint);


  }

  /**
   * Covers everything outside the frame with rectangles above, left, right and below it, using
   * resultColor instead of maskColor while a result bitmap is shown.
   */
  private void drawMask(Canvas canvas, Rect frame, int width, int height) {
    paint.setColor(resultBitmap != null ? resultColor : maskColor);
    canvas.drawRect(0, 0, width, frame.top, paint);
    canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
    canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
    canvas.drawRect(0, frame.bottom + 1, width, height, paint);
  }

  private void drawLabel(Canvas canvas, Rect frame) {
    paint.setColor(labelTextColor);
    paint.setTextSize(labelTextSize);
    paint.setTextAlign(Paint.Align.CENTER);
    if (labelText != null) {
      canvas.drawText(labelText, frame.left + frame.width() / 2, frame.bottom + CORNER_LENGTH, paint);
    }
  }

  /**
   * Draws one step of the laser: a band SCAN_LINE_HEIGHT tall whose vertical gradient runs from
   * the nearly transparent fadeColor at its top to laserColor at its bottom, then advances
   * scanLineY by SCAN_SPEED.
   */
  private void drawScanner(Canvas canvas, Rect frame) {

    paint.setColor(laserColor);
    int x0 = frame.left;
    int y0 = scanLineY;
    int y1 = scanLineY + SCAN_LINE_HEIGHT;
    int x2 = frame.width() / 2 + frame.left;
    int y2 = scanLineY + SCAN_LINE_HEIGHT / 2;
    LinearGradient leftToRightGradient = new LinearGradient(x0, y0, x0, y1, fadeColor(laserColor), laserColor, Shader.TileMode.MIRROR);
    RadialGradient ovalGradient = new RadialGradient(x2, y2, 360f, laserColor, fadeColor(laserColor), Shader.TileMode.MIRROR);
    SweepGradient sweepGradient = new SweepGradient(x2, y1, fadeColor(laserColor), laserColor);
    ComposeShader sweepOvalShader = new ComposeShader( ovalGradient,leftToRightGradient, PorterDuff.Mode.ADD);


    paint.setShader(leftToRightGradient);
    // Once the band's top passes frameBottom it is reset above the frame and nothing is drawn that
    // frame; from 150 to 1000 that takes 107 steps.
    if (scanLineY <= frameBottom) {
      // Despite their names, left and right hold the band's top and bottom y coordinates.
      float left = scanLineY;
      float right = scanLineY + SCAN_LINE_HEIGHT + CORNER_THICKNESS;
      if (scanLineY <= frame.top + CORNER_THICKNESS) {
        // Keeps the top below the top brackets; with frame.top 400 and scanLineY 150 the top
        // becomes 412 and the bottom 150 + 250 + 12 = 412, so the band enters with zero height.
        left = frame.top + CORNER_THICKNESS;
      }
      if ((frame.bottom-scanLineY-CORNER_THICKNESS) <= SCAN_LINE_HEIGHT) {
        // Simplifies to frame.bottom - CORNER_THICKNESS; with frame.bottom 1000 and scanLineY 800,
        // 188 is at most 250 and the bottom becomes 988.
        right = frame.bottom-scanLineY-CORNER_THICKNESS+scanLineY;
      }

      canvas.drawRect(frame.left + CORNER_THICKNESS, left, frame.right - CORNER_THICKNESS, right, paint);


      scanLineY = scanLineY + SCAN_SPEED;
    } else {
      scanLineY = frame.top - SCAN_LINE_HEIGHT;
    }
    // The paint is shared, so the shader is cleared before points and labels are drawn in flat
    // colours.
    paint.setShader(null);
  }

  /**
   * Splits the canvas above BOTTOM_MARGIN into a three-by-three grid, then centres the icon and a
   * fixed caption just above the margin; documentIcon is drawn without a null check.
   */
  private void drawDocumentGuide(Canvas canvas) {

    paint.setColor(gridColor);
    int tw = canvas.getWidth();
    int th = canvas.getHeight();
    // For a 2000 px canvas with a 420 px margin, horizontal lines fall at about 527 and 1053.
    float dh = (th - BOTTOM_MARGIN) / 3f;
    float dw = tw / 3f;
    canvas.drawLine(0, dh, tw, dh, paint);
    canvas.drawLine(0, dh * 2, tw, dh * 2, paint);
    canvas.drawLine(dw, 0, dw, th - BOTTOM_MARGIN, paint);
    canvas.drawLine(dw * 2, 0, dw * 2, th - BOTTOM_MARGIN, paint);

    paint.setAlpha(MAX_ALPHA);
    canvas.drawBitmap(documentIcon, tw / 2f - documentIcon.getWidth() / 2f, th - BOTTOM_MARGIN - documentIcon.getHeight() - CORNER_LENGTH, paint);
    paint.setColor(labelTextColor);
    paint.setTextSize(labelTextSize);
    paint.setTextAlign(Paint.Align.CENTER);
    // The caption baseline sits CORNER_LENGTH / 2 = 60 px above the margin, below the icon whose
    // bottom edge is 120 px above it.
    canvas.drawText("文档扫描", tw / 2f, th - BOTTOM_MARGIN - CORNER_LENGTH / 2, paint);
  }

  /**
   * onDraw then takes the document branch, which schedules no redraws, so the laser pauses until
   * reset.
   */
  public void showDocumentMode() {
    documentMode = true;
    invalidate();
  }

  /**
   * A non-null bitmap replaces the scanning graphics and stops the redraw loop; null resumes
   * scanning on the next draw.
   */
  public void setResultBitmap(Bitmap barcode) {
    this.resultBitmap = barcode;
    invalidate();
  }

  /**
   * Holds the same lock onDraw takes while swapping the set, so points from
   * ViewfinderResultPointCallback never land in a set being iterated.
   */
  public synchronized void addPossibleResultPoint(ResultPoint point) {
    possibleResultPoints.add(point);
  }
}
