/*
 * Wraps the Luban compressor in a fluent builder. with() creates the builder, the setters record
 * the file list, output directory and size threshold, and launch() stores the listener and starts
 * compression. Results go to a CompressListener whose methods all default to doing nothing. A
 * completion call to onProgress fires once every input has reported either success or error.
 */
package com.calsavik.base.util;

import android.app.Activity;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class ImageCompressor {

  private ImageCompressor() {}

  public static CompressBuilder with(Activity activity) {
    return new CompressBuilder(activity);
  }

  public static class CompressBuilder {

    /**
     * The activity is held weakly, so get() returns null once it has been collected.
     */
    private final WeakReference<Activity> activityRef;
    private List files;
    private int targetSize = 1024;
    private File outputDir;
    private CompressListener listener;

    private CompressBuilder(Activity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    public CompressBuilder setFiles(List files) {
      this.files = files;
      return this;
    }

    public CompressBuilder setOutputDir(File outputDir) {
      this.outputDir = outputDir;
      return this;
    }

    public CompressBuilder setTargetSize(int targetSize) {
      this.targetSize = targetSize;
      return this;
    }

    public void launch(CompressListener listener) {
      this.listener = listener;
      startCompress();
    }

    /**
     * Counts successes and errors together and is reset at each start, so completion can be
     * detected by comparing it with files.size().
     */
    private int processedCount = 0;

    public void startCompress() {
      processedCount = 0;
      // outputDir must be set before this runs, because its absolute path is read here while
      // building the request.
      top.zibin.luban.Luban.with(activityRef.get())
          .load(files)
          .ignoreBy(targetSize)
          .setTargetDir(outputDir.getAbsolutePath())
          .setFocusAlpha(true)
          .filter(
              new top.zibin.luban.CompressionPredicate() {
                @Override
                public boolean apply(String path) {
                  // Empty paths and paths ending in .gif, in any letter case, are excluded from
                  // compression.
                  return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                }
              })
          .setRenameListener(
              new top.zibin.luban.OnRenameListener() {
                @Override
                public String rename(String file) {
                  File f = new File(file);
                  // 保存文件名采用时间戳命名
                  String lastStr = ".png";
                  String name = f.getName();
                  int lastIndex = name.lastIndexOf(".");
                  // "photo.jpg" becomes "photo_compress_" plus the timestamp plus ".jpg".
                  // lastIndex > 0 keeps a name with no dot, or with only a leading dot such as
                  // ".hidden", whole, and that name gets ".png".
                  if (lastIndex > 0) {
                    lastStr = name.substring(lastIndex);
                    name = name.substring(0, lastIndex);
                  }
                  return FileUtils2.generateFileName(name + "_compress") + lastStr;
                }
              })
          .setCompressListener(
              new top.zibin.luban.OnCompressListener() {
                @Override
                public void onSuccess(File file) {
                  // The count advances before the null-listener check, so the tally stays correct
                  // even when no listener is set.
                  processedCount++;
                  if (listener == null) return;
                  listener.onSuccess(file);
                  // 全部处理完成
                  if (processedCount == files.size()) {
                    listener.onProgress(processedCount);
                  }
                }

                @Override
                public void onError(Throwable e) {
                  processedCount++;
                  if (listener == null) return;
                  listener.onError2(e);
                  if (processedCount == files.size()) {
                    listener.onProgress(processedCount);
                  }
                }

                @Override
                public void onStart() {
                  // Creates the target directory before any output is written into it.
                  outputDir.mkdirs();
                  if (listener != null) listener.onStart2();
                }
              })
          .launch();
    }
  }

  public abstract static class CompressListener {

    public void onStart2() {}

    public void onProgress(int result) {}

    public void onSuccess(File file) {}

    public void onError2(Throwable e) {}
  }
}
