// Stand-in for the Luban image compressor (not served by any registry): only what this app calls.
// Images are downsampled to at most MAX_SIDE px on their long side and re-encoded (JPEG, or PNG when
// alpha is kept) into the target directory, on a background thread.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Luban {

  private static final int MAX_SIDE = 1920;
  private static final int JPEG_QUALITY = 60;
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

  private Luban() {}

  public static Builder with(Context context) {
    return new Builder(context);
  }

  public static class Builder {
    private final Context context;
    private final List<String> paths = new ArrayList<>();
    private int ignoreSizeKb = 100;
    private String targetDir;
    private boolean focusAlpha;
    private CompressionPredicate predicate;
    private OnRenameListener renameListener;
    private OnCompressListener compressListener;

    Builder(Context context) {
      this.context = context;
    }

    /** Paths or Files of the images. */
    public Builder load(List<?> images) {
      for (Object image : images) {
        paths.add(image instanceof File ? ((File) image).getAbsolutePath() : String.valueOf(image));
      }
      return this;
    }

    /** Images smaller than this many KB are handed back uncompressed. */
    public Builder ignoreBy(int sizeKb) {
      this.ignoreSizeKb = sizeKb;
      return this;
    }

    public Builder setTargetDir(String targetDir) {
      this.targetDir = targetDir;
      return this;
    }

    /** Keeps the alpha channel of images that have one (they are written as PNG). */
    public Builder setFocusAlpha(boolean focusAlpha) {
      this.focusAlpha = focusAlpha;
      return this;
    }

    public Builder filter(CompressionPredicate predicate) {
      this.predicate = predicate;
      return this;
    }

    public Builder setRenameListener(OnRenameListener renameListener) {
      this.renameListener = renameListener;
      return this;
    }

    public Builder setCompressListener(OnCompressListener compressListener) {
      this.compressListener = compressListener;
      return this;
    }

    public void launch() {
      final OnCompressListener listener = compressListener;
      final Handler main = new Handler(Looper.getMainLooper());
      // In this stub, onStart runs once, here on the thread that calls launch; Luban instead posts
      // it to the main thread once for each image, just before that image is compressed.
      if (listener != null) listener.onStart();
      for (final String path : paths) {
        EXECUTOR.execute(new Runnable() {
          @Override
          public void run() {
            try {
              final File result = compress(path);
              if (listener != null) main.post(new Runnable() {
                @Override
                public void run() {
                  listener.onSuccess(result);
                }
              });
            } catch (final Throwable e) {
              if (listener != null) main.post(new Runnable() {
                @Override
                public void run() {
                  listener.onError(e);
                }
              });
            }
          }
        });
      }
    }

    private File compress(String path) throws IOException {
      File source = new File(path);
      if (!source.isFile()) throw new IOException("Not an image file: " + path);
      if (source.length() <= ignoreSizeKb * 1024L || (predicate != null && !predicate.apply(path))) {
        return source;
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(path, options);
      if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Cannot decode " + path);
      int longSide = Math.max(options.outWidth, options.outHeight);
      options.inJustDecodeBounds = false;
      // The sample size doubles until the long side fits MAX_SIDE: 4000 px gives 4000, then 2000,
      // then 1000 at size 4. Luban instead derives the sample size from the image's aspect ratio.
      options.inSampleSize = 1;
      while (longSide / options.inSampleSize > MAX_SIDE) options.inSampleSize *= 2;
      // Unlike Luban, this stub does not rotate a JPEG bitmap by its EXIF orientation.
      Bitmap bitmap = BitmapFactory.decodeFile(path, options);
      if (bitmap == null) throw new IOException("Cannot decode " + path);

      boolean png = focusAlpha && bitmap.hasAlpha();
      File dir = targetDir != null ? new File(targetDir) : context.getCacheDir();
      if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
      String name = renameListener != null
          ? renameListener.rename(path)
          : System.currentTimeMillis() + (int) (Math.random() * 1000) + (png ? ".png" : ".jpg");
      File out = new File(dir, name);
      try (OutputStream stream = new FileOutputStream(out)) {
        bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
      } finally {
        bitmap.recycle();
      }
      return out;
    }
  }
}
