/*
 * Decodes images from files or content URIs and turns them upright using their EXIF orientation.
 * It also stacks several images into one tall bitmap, draws a text watermark, captures a view and
 * writes bitmaps as PNG files. The merge methods run decoding, rotation and vertical concatenation
 * in sequence, then pass the result to a BitmapCallback. The save methods write synchronously and
 * report through a SaveCallback.
 */
package com.calsavik.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** 图片处理工具类 */
public class ImageUtils {

  public static void recycleBitmap(Bitmap b) {
    // Null and already-recycled bitmaps are ignored, so calling this twice on the same bitmap does
    // nothing the second time.
    if (b != null && !b.isRecycled()) b.recycle();
  }

  /** 视图截图 */
  public static Bitmap captureView(View view) {
    // 宽高是view的最终预留宽高
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    // 利用bitmap生成画布
    Canvas canvas = new Canvas(bitmap);
    // 把view中的内容绘制在画布上
    view.draw(canvas);
    // The view must already be laid out, because a zero width or height makes createBitmap above
    // throw IllegalArgumentException.
    return bitmap;
  }

  public static Bitmap decodeRotatedFile(File file) {
    if (file == null) return null;
    // decodeFile returns null when the file cannot be decoded. If reading EXIF below fails, the
    // decoded bitmap is returned unrotated.
    Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath());
    ExifInterface exif = null;
    try {
      exif = new ExifInterface(file);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (exif == null) return decoded;
    return rotateBitmap(decoded, exif);
  }

  public static Bitmap decodeRotatedUri(Context ctx, Uri uri) {
    if (uri == null) return null;
    Bitmap decoded = null;
    // The URI is opened twice because decoding consumes the stream. The second, fresh stream is
    // read only for EXIF data.
    try (InputStream inputStream = ctx.getContentResolver().openInputStream(uri); ) {
      decoded = BitmapFactory.decodeStream(inputStream);
    } catch (Exception e) {
      e.printStackTrace();
    }

    ExifInterface exif = null;
    try (InputStream inputStream = ctx.getContentResolver().openInputStream(uri); ) {
      if (inputStream != null) exif = new ExifInterface(inputStream);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (exif == null) return decoded;
    return rotateBitmap(decoded, exif);
  }

  public static Bitmap rotateBitmap(Bitmap bitmap, ExifInterface exif) {
    if (exif == null) return bitmap;
    int rotation =
        exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
    int degrees = 0;
    // Mirrored orientations are mapped to their rotation angle alone, with no flipping. Unknown
    // values fall to default and leave the bitmap unchanged.
    switch (rotation) {
      default:
      case ExifInterface.ORIENTATION_NORMAL:
      case ExifInterface.ORIENTATION_UNDEFINED:
        break;
      case ExifInterface.ORIENTATION_ROTATE_90:
      case ExifInterface.ORIENTATION_TRANSPOSE:
        degrees = 90;
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        degrees = 180;
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
      case ExifInterface.ORIENTATION_TRANSVERSE:
        degrees = 270;
        break;
    }
    // When no rotation is needed, the same bitmap object is returned rather than a copy.
    if (degrees == 0) return bitmap;

    Matrix matrix = new Matrix();
    matrix.setRotate(degrees);
    // createBitmap 是一个代价较大，内存消耗较多的东西
    Bitmap rotated =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    // The input is recycled after rotation, so from then on callers must use only the returned
    // bitmap.
    recycleBitmap(bitmap);
    return rotated;
  }

  public static void saveBitmap(
      Context ctx, Bitmap bitmap, String prefix, File dstParentDir, SaveCallback callback) {
    if (bitmap == null) {
      callback.onError(new NullPointerException("Bitmap不能为null"));
      return;
    }
    dstParentDir.mkdirs();
    // For prefix "shot" the file is dstParentDir/shot_<timestamp>.png.
    File target = new File(dstParentDir, FileUtils2.generateFileName(prefix) + ".png");
    saveBitmapToFile(bitmap, target, callback);
  }

  /** 同步保存bitmap */
  public static void saveBitmapToFile(Bitmap bitmap, File targetFile, SaveCallback callback) {
    if (bitmap == null) {
      callback.onError(new NullPointerException("Bitmap不能为null"));
      return;
    }
    try (FileOutputStream out = new FileOutputStream(targetFile)) {
      // PNG is lossless, so the quality argument 100 has no effect on the output.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.flush();
      // The callback runs on the calling thread before this method returns.
      callback.onSuccess(targetFile);
    } catch (Exception e) {
      e.printStackTrace();
      callback.onError(e);
    }
  }

  /**
   * 给图片添加文字水印(左下角右下角)
   *
   * @param bitmap 原图
   * @param marginL 文字向左或向右的间距(相对于bitmap的左或右)
   * @param marginB 文字向上移动的间距(相对于bitmap的底部)
   * @param alignLeft 是否是左对齐,true 左下角，false 右下角
   * @param referenceW,referenceH marginL,marginB,textSize 相应数值参考的画布宽高,即在referenceW,referenceH的宽高下，对应的marginL,marginB,textSize 值
   */
  public static void drawTextWatermark(
      Bitmap bitmap,
      float referenceW,
      float referenceH,
      String text,
      int textColor,
      float textSize,
      float marginL,
      float marginB,
      boolean alignLeft) {
    if (bitmap == null) return;
    float bw = bitmap.getWidth();
    float bh = bitmap.getHeight();
    if (bw <= 0 || bh <= 0) return;
    if (TextUtils.isEmpty(text)) return;

    // 缩放系数
    float ratio = Math.min(bw / referenceW, bh / referenceH);
    marginL = marginL * ratio;
    marginB = marginB * ratio;
    // The Canvas draws straight onto bitmap, so the bitmap must be mutable.
    Canvas canvas = new Canvas(bitmap);
    TextPaint paint = new TextPaint();
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(textSize * ratio);
    paint.setColor(textColor);

    Rect bound = new Rect();
    paint.getTextBounds(text, 0, text.length(), bound);
    float x, y;
    if (alignLeft) {
      paint.setTextAlign(Paint.Align.LEFT);
      x = marginL;
    } else { // 右对齐
      paint.setTextAlign(Paint.Align.RIGHT);
      // With right alignment, x is the text's right edge, placed marginL in from the bitmap's
      // right side.
      x = bw - marginL;
    }
    // bound.top is negative, so this equals bh - marginB - bound.bottom and puts the text's lowest
    // pixel marginB above the bottom. With bh 1000, marginB 20, top -30 and bottom 8, the height
    // is 38 and y = 1000 - 20 - 38 + 30 = 972, so the glyph bottom lands at 980.
    y = bh - marginB - bound.height() - bound.top;
    canvas.drawText(text, x, y, paint);
  }

  /** 合并图片(从file拿数据) */
  public static void mergeFileBitmaps(List<File> files, BitmapCallback callback) {
    if (files == null || files.isEmpty()) {
      // A null or empty list returns without calling the callback at all.
      return;
    }
    List<Bitmap> bitmaps = new ArrayList<>();
    for (File file : files) {
      Bitmap bitmap = decodeRotatedFile(file);
      // Undecodable files are skipped. If none decode, onSuccess receives the null returned by the
      // concatenation.
      if (bitmap == null) continue;
      bitmaps.add(bitmap);
    }
    Bitmap result = concatBitmapsVertically(bitmaps);
    callback.onSuccess(result);
  }

  /** 合并图片(从uri拿数据) */
  public static void mergeUriBitmaps(
      Context ctx, List<Uri> uris, ImageUtils.BitmapCallback callback) {
    if (uris == null || uris.isEmpty()) {
      return;
    }
    List<Bitmap> bitmaps = new ArrayList<>();
    for (Uri uri : uris) {
      Bitmap bitmap = decodeRotatedUri(ctx, uri);
      if (bitmap == null) continue;
      bitmaps.add(bitmap);
    }
    Bitmap result = concatBitmapsVertically(bitmaps);
    callback.onSuccess(result);
  }

  /** 图片垂直拼接 */
  public static Bitmap concatBitmapsVertically(List<Bitmap> bitmaps) {
    if (bitmaps == null || bitmaps.isEmpty()) {
      return null;
    }

    // 计算最大宽度
    int maxWidth = 0;
    for (Bitmap bmp : bitmaps) {
      maxWidth = Math.max(maxWidth, bmp.getWidth());
    }

    // 计算总高度：每张图按原始比例缩放到maxWidth后再求和
    int totalHeight = 0;
    for (Bitmap bmp : bitmaps) {
      // Each image is scaled to maxWidth while keeping its aspect ratio. Widths 1000 and 500 with
      // heights 800 and 600 give 800 + 1200 = 2000.
      int h = (int) ((float) maxWidth * bmp.getHeight() / bmp.getWidth());
      totalHeight += h;
    }

    Bitmap result = Bitmap.createBitmap(maxWidth, totalHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(result);
    int y = 0;
    for (Bitmap bmp : bitmaps) {
      // This uses the same formula as the height pass, so the rows fill totalHeight exactly.
      int h = (int) ((float) maxWidth * bmp.getHeight() / bmp.getWidth());
      // A null source rect draws the whole bitmap, stretched into dst.
      Rect src = null;
      Rect dst = new Rect(0, y, maxWidth, y + h);
      canvas.drawBitmap(bmp, src, dst, null);
      y += h;
    }
    return result;
  }

  /**
   * Both callback types have empty defaults, so callers override only the outcomes they need.
   */
  public abstract static class BitmapCallback {
    public void onSuccess(Bitmap bmp) {}

    public void onError(Exception e) {}
  }

  public abstract class SaveCallback {
    public void onSuccess(File file) {}

    public void onError(Exception e) {}
  }
}
