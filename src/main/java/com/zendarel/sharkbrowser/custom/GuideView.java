/*
 * Draws a dimming overlay over the host Activity's decor view, with a see-through circle near a
 * target view and a prompt image above it. The constructor waits for the decor's first pre-draw,
 * reads its size, centres highlightRect and allocates an offscreen bitmap and canvas. show()
 * attaches the view full-size to the decor. Each onDraw finds the target's centre, paints the
 * prompt into the offscreen bitmap, punches the circle and then composites the bitmap. A tap
 * dismisses the overlay and releases the bitmap. setTarget must be called before the first draw
 * that has an overlay.
 */
package com.zendarel.sharkbrowser.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.zendarel.sharkbrowser.R;
import com.calsavik.ext.ContextUtils;

/**
 * 新手引导浮层
 */
public class GuideView extends View {

	/**
	 * onDraw dereferences this whenever overlayCanvas exists, so it has to be set through
	 * setTarget before show.
	 */
	private View targetView;
	/**
	 * view 宽度
	 */
	private int viewWidth;
	private int viewHeight;
	/**
	 * 偏移量
	 */
	private int offsetX;
	/**
	 * offsetX shifts the circle right by offsetX/2 using integer division, and offsetY raises the
	 * prompt image by offsetY/1.5.
	 */
	private int offsetY;
	/**
	 * 目标定位坐标
	 */
	int[] targetLocation = new int[2];

	/**
	 * Centred in the decor during the first pre-draw. Its left edge becomes the prompt image's x
	 * position.
	 */
	Rect highlightRect = new Rect();
	/**
	 * 高亮区域的宽度
	 */
	int highlightWidth = ContextUtils.dpToPx(88f);
	/**
	 * 高亮区域的高度
	 */
	int highlightHeight = ContextUtils.dpToPx(34f);
	/**
	 * Where the finger went down, kept so ACTION_UP can measure how far it moved.
	 */
	float downX = 0;
	float downY = 0;
	float moveX = 0;
	float moveY = 0;
	private int margin = ContextUtils.dpToPx(5f);

	/**
	 * Recreated on every draw that has an overlay, then switched to CLEAR mode before the circle
	 * is drawn.
	 */
	Paint circlePaint;
	Paint bitmapPaint = new Paint();
	/**
	 * Both stay null until the decor reports a positive size, and they return to null on dismiss.
	 * onDraw draws the overlay only while the canvas is non-null.
	 */
	Canvas overlayCanvas;
	Bitmap overlayBitmap;

	/**
	 * Stays null when the context is not an Activity or its decor is not a FrameLayout. show and
	 * dismiss then neither add nor remove the view.
	 */
	private FrameLayout decorLayout;

	public GuideView(Context context) {
		this(context, null);
	}

	public GuideView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 检查目标view是否存在
	 */
	private void checkTarget() {
		if (targetView == null) {
			return;
		}
		int currentOffsetX = offsetX;
	}

	public GuideView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		bitmapPaint.setAntiAlias(true);
		// A hardware layer makes the CLEAR-mode circle in onDraw erase this view's own dimmed
		// pixels, so the content underneath shows through.
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		if (context instanceof Activity) {
			View decor = ((Activity) context).getWindow().getDecorView();
			if (decor instanceof FrameLayout) {
				decorLayout = (FrameLayout) decor;

				decorLayout.getViewTreeObserver()
					.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							// The listener removes itself first, so the size is read and the
							// bitmap allocated once only. For the same reason a dismissed instance
							// never gets a new overlay.
							decorLayout.getViewTreeObserver().removeOnPreDrawListener(this);
							viewHeight = decorLayout.getHeight();
							viewWidth = decorLayout.getWidth();

							// Example: in a 1080 px wide decor with highlightWidth at 264 px, left
							// = 540 - 132 = 408 and right = 540 + 132 = 672.
							highlightRect.left = viewWidth / 2 - highlightWidth / 2;
							highlightRect.right = viewWidth / 2 + highlightWidth / 2;
							highlightRect.top = viewHeight / 2 - highlightHeight / 2;
							highlightRect.bottom = viewHeight / 2 + highlightHeight / 2;

							// createBitmap rejects zero sizes. With no bitmap the overlay is
							// skipped, and onDraw paints only the dim background.
							if (viewWidth > 0 && viewHeight > 0) {
								setMeasuredDimension(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
								overlayBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
								overlayCanvas = new Canvas(overlayBitmap);
							}

							return true;
						}
					});
			}
		}
	}

	/**
	 * 展示在屏幕上
	 */
	public void show() {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The view fills the decor, so it covers every sibling and receives all touches.
		// invalidate requests the first draw.
		if (decorLayout != null) {
			decorLayout.addView(this, layoutParams);
		}
		invalidate();
	}

	public GuideView setOffset(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		return this;
	}

	/**
	 * 设置目标view
	 */
	public GuideView setTarget(View targetView) {
		this.targetView = targetView;
		return this;
	}

	/**
	 * 销毁
	 */
	public void dismiss() {
		// After this, overlayCanvas is null, so any later onDraw skips the overlay. The bitmap is
		// recycled before its reference is cleared.
		if (decorLayout != null) {
			decorLayout.removeView(this);
		}
		if (overlayCanvas != null) {
			overlayCanvas = null;
		}
		if (bitmapPaint != null) {
			bitmapPaint = null;
		}
		if (circlePaint != null) {
			circlePaint = null;
		}
		if (overlayBitmap != null) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Alpha 102 of 255 dims the screen to about 40% black.
		setBackgroundColor(Color.argb(102, 0, 0, 0));
		if (overlayCanvas != null) {
			/*
             * 检查目标是否存在
             */
			checkTarget();

			circlePaint = new Paint();
			circlePaint.setColor(Color.YELLOW);
			circlePaint.setAntiAlias(true);

			/*
             * 清空画布
             */
			overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			/**
			 * 打标定位
			 */
			targetView.getLocationInWindow(targetLocation);
			// Turns the window position into the target's centre. Example: a view at (200, 900)
			// that is 100 by 60 px gives (250, 930).
			targetLocation[0] += targetView.getWidth() / 2;
			targetLocation[1] += targetView.getHeight() / 2;

			// The prompt is drawn into the offscreen bitmap before the hole is cut. The circle
			// clears only the view's own canvas, so the bitmap drawn afterwards keeps the prompt.
			drawPrompt();
			circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			// The circle is centred 29 dp left of the target centre plus offsetX/2, with an 18 dp
			// radius. offsetX 7 shifts it by 3 px.
			canvas.drawCircle(
				targetLocation[0] + offsetX / 2 - ContextUtils.dpToPx(29f), targetLocation[1], ContextUtils.dpToPx(18f),circlePaint);
			canvas.drawBitmap(overlayBitmap, 0f, 0f, bitmapPaint);
		}
	}

	/**
	 * 绘制提示语
	 */
	private void drawPrompt() {

		//提示图片
		Bitmap testDraw = BitmapFactory.decodeResource(getResources(), R.drawable.image_quick_prompt);

		int testDrawWidth = testDraw.getWidth();
		int testDrawHeight = testDraw.getHeight();
		//位移
		float moveY = targetLocation[1] - testDrawHeight - offsetY / 1.5f;
		int moveX = targetLocation[0];
		Paint localPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The resource is decoded again for drawing. Horizontally the image starts at
		// highlightRect.left rather than following the target.
		overlayCanvas.drawBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.image_quick_prompt),
			highlightRect.left, moveY, localPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				moveX = ev.getX() - downX;
				// Example: down at (100, 100) and up at (115, 90) gives moves of 15 and -10, both
				// under 20 px, so it counts as a tap. A 30 px drag keeps the overlay.
				moveY = ev.getY() - downY;
				// 移动距离很小时视为点击
				if (Math.abs(moveX) < 20 && Math.abs(moveY) < 20) {
					dismiss();
				}
				break;
			default:
				break;
		}
		// Every event is consumed, so views under the overlay get no touches while it is shown.
		return true;
	}
}
