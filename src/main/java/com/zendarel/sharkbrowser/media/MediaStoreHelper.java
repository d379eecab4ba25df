/*
 * Registers saved images and videos with Android's MediaStore so they appear to other apps. On
 * Android 10 and later, addToMediaStore copies the file's bytes through copyToDownloads into a new
 * Downloads entry under Download/fingerBrowser, skipping the copy when an entry with the same
 * display name already exists. On older versions it inserts a row that points at the existing file
 * path via insertVideo. The insert helpers share buildContentValues for name, size, path and
 * second-based timestamps, and pick a MIME type from the path text.
 */
package com.zendarel.sharkbrowser.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.zendarel.sharkbrowser.app.SharkApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MediaStoreHelper {

  public static final String TAG = "a";

  /**
   * Below Android 10 every file is registered as a video, timed now, with a 5000 ms duration. On
   * Android 10 and later the full path is passed as both source and display name. Any exception is
   * printed and swallowed, so callers get no failure signal.
   */
  public static void addToMediaStore(Context context, String mediaPath) {
    try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          copyToDownloads(context, mediaPath,mediaPath);
        } else {
          insertVideoWithDuration(context, mediaPath, System.currentTimeMillis(), 5000L);
        }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }



  @Deprecated
  public static void saveToGalleryLegacy(Context context, String mediaPath) {
    saveToGallery(context,mediaPath);
  }

  public static void saveToGallery(Context context,String mediaPath){
  }

  /**
   * Matches substrings anywhere in the path, not just the extension, and checks mp4 first:
   * /mp4dir/a.3gp gives video/mp4, /v/a.3gp gives video/3gp, and anything else falls back to
   * video/mp4.
   */
  private static String getVideoMimeType(String data) {
    String mimeType = "video/mp4";
    String lowerPath = data.toLowerCase();
    if (lowerPath.contains("mp4") || lowerPath.contains("mpeg4")) {
      mimeType = "video/mp4";
    } else if (lowerPath.contains("3gp")) {
      mimeType = "video/3gp";
    }
    return mimeType;
  }

  private static boolean isCameraPath(String mediaPath){
    return mediaPath.toLowerCase().contains("dcim") || mediaPath.toLowerCase().contains("camera");
  }
  /**
   * Unlike the video check, this looks only at the end of the path; unknown endings such as .webp
   * fall back to image/jpeg.
   */
  private static String getImageMimeType(String data) {
    String mimeType = "image/jpeg";
    String lowerPath = data.toLowerCase();
    if (lowerPath.endsWith("jpg") || lowerPath.endsWith("jpeg")) {
      mimeType = "image/jpeg";
    } else if (lowerPath.endsWith("png")) {
      mimeType = "image/png";
    } else if (lowerPath.endsWith("gif")) {
      mimeType = "image/gif";
    }
    return mimeType;
  }

  /**
   * Passes zero width and height, which makes insertVideo leave those columns out.
   */
  public static void insertVideoWithDuration(Context context, String path, long timeInMillis, long duration) {
    insertVideo(context, path, timeInMillis, 0,0, duration);
  }

  public static void insertImageAtTime(Context context, String path, long timeInMillis) {
    insertImage(context, path, timeInMillis, 0,0);
  }

  /**
   * MediaStore date columns take seconds, so milliseconds are divided by 1000; for example, 5999
   * ms gives 5. SIZE comes from File.length, which is 0 for a missing file.
   */
  private static ContentValues buildContentValues(String path, long timeInMillis) {
    ContentValues values = new ContentValues();
    File f = new File(path);
    timeInMillis = validTimeOrNow(timeInMillis);
    values.put(MediaStore.MediaColumns.TITLE, f.getName());
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
    values.put(MediaStore.MediaColumns.DATE_MODIFIED, timeInMillis / 1000);
    values.put(MediaStore.MediaColumns.DATE_ADDED, timeInMillis / 1000);
    values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
    values.put(MediaStore.MediaColumns.SIZE, f.length());
    return values;
  }

  /**
   * Does nothing when the file is missing. DATE_TAKEN is stored in milliseconds while the shared
   * date columns are in seconds, and width and height are only written when positive.
   */
  public static void insertImage(Context context, String path, long timeInMillis, int width, int height) {
    if (!fileExists(path)) return;
    timeInMillis = validTimeOrNow(timeInMillis);
    ContentValues values = buildContentValues(path, timeInMillis);
    values.put(MediaStore.Images.Media.DATE_TAKEN, timeInMillis);
    values.put(MediaStore.Images.Media.ORIENTATION, 0);
    values.put(MediaStore.Images.Media.ORIENTATION, 0);
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
      if(width>0)values.put(MediaStore.Images.Media.WIDTH, width);
      if(height>0)values.put(MediaStore.Images.Media.HEIGHT, height);
    }
    values.put(MediaStore.MediaColumns.MIME_TYPE, getImageMimeType(path));
    context.getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
  }

  /**
   * Same flow as insertImage, with DURATION added only when positive and the row inserted into the
   * video collection through the given context's resolver.
   */
  public static void insertVideo(Context context, String path, long timeInMillis, int width, int height, long duration) {
    if (!fileExists(path)) return;
    timeInMillis = validTimeOrNow(timeInMillis);
    ContentValues values = buildContentValues(path, timeInMillis);
    values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, timeInMillis);
    if (duration > 0) values.put(MediaStore.Video.Media.DURATION, duration);
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
      if(width>0)values.put(MediaStore.Video.VideoColumns.WIDTH, width);
      if(height>0)values.put(MediaStore.Video.VideoColumns.HEIGHT, height);
    }

    values.put(MediaStore.MediaColumns.MIME_TYPE, getVideoMimeType(path));
    context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
  }

  /**
   * Zero or negative times are replaced by the current time.
   */
  private static long validTimeOrNow(long timeInMillis) {
    return timeInMillis <= 0 ? System.currentTimeMillis() : timeInMillis;
  }

  private static boolean fileExists(String path) {
    if (!new File(path).exists()) {
      Log.e(TAG, "文件不存在 path = " + path);
      return false;
    }
    return true;
  }

  /**
   * On Android 10 and later only the Downloads collection is searched, whatever isVideo says, and
   * the match is on exact display name; isVideo is unboxed, so it must not be null.
   */
  public static boolean isFileInMediaStore(Boolean isVideo,String fileName) {
    Uri contentUri;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    } else {
      if (isVideo) {
        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
      } else {
        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      }
    }
    return queryFileInMediaStore(contentUri, fileName, isVideo);
  }

  /**
   * The type is chosen only by whether sourceUri contains .mp4; everything else is labelled
   * image/jpeg. The display name and title are the fileUri string exactly as given.
   */
  public static void copyToDownloads(Context context, String sourceUri, String fileUri) {
      ContentValues values = new ContentValues();
      boolean isVideo = false;
      String name = "image/jpeg";
      String suffix = ".mp4";
      if (sourceUri.contains(suffix)) {
        name = "video/mp4";
        isVideo = true;
      }
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileUri);
      values.put(MediaStore.MediaColumns.MIME_TYPE, name);
      values.put(MediaStore.MediaColumns.TITLE, fileUri);
      values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
      if (isVideo) {
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/fingerBrowser");
      } else {
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/fingerBrowser");
      }
      Uri contentUri;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
      } else {
        if (isVideo) {
          contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
          contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
      }
      // getFileFromUri on a collection URI returns the file of its first row's DATA column, or
      // null when the collection is empty, so the duplicate-name check below runs only when the
      // collection already has at least one row.
      File resultFile = getFileFromUri(contentUri, SharkApp.Companion.getInstance());
      if (resultFile != null) {
        File path = resultFile.getParentFile();
        path.getAbsolutePath();
        //已存在同名文件时不再复制
        boolean isFileExit = queryFileInMediaStore(contentUri, fileUri, isVideo);
        if (isFileExit) {
          return;
        }
      }
      ContentResolver resolver = context.getContentResolver();
      // The row is created before the source is opened; if opening or copying throws IOException,
      // such as for a missing source file, the catch deletes this row so no empty entry is left.
      Uri uri = resolver.insert(contentUri, values);
      FileInputStream sourceStream = null;
      OutputStream outputStream = null;
      try {
        sourceStream = new FileInputStream(new File(sourceUri));
        if (uri != null) {
          outputStream = resolver.openOutputStream(uri);
        }
        if (outputStream != null) {
          // Copies in 4 KB chunks until read returns -1 at end of file.
          byte[] buff = new byte[1024 * 4];
          int len;
          while ((len = sourceStream.read(buff)) != -1) {
            outputStream.write(buff, 0, len);
          }

        }
      } catch (IOException e) {
        Log.i("copyPrivateToDownload--", "fail: " + e.getCause());
        if (uri != null) {
          resolver.delete(uri, null, null);
        }
      } finally {
        // Streams are closed after success or failure, and an IOException from closing is ignored.
        try {
          if (sourceStream != null) sourceStream.close();
          if (outputStream != null)
            outputStream.close();
        } catch (IOException e) {
        }
      }
  }

  /**
   * Reads every row of the collection without a filter and compares DISPLAY_NAME to fileUri
   * exactly, returning true on the first match and closing the cursor on both paths. Any exception
   * is logged and reported as false.
   */
  private static boolean queryFileInMediaStore(Uri uri, String fileUri, boolean isVideo) {
    try {
      String relativePath = MediaStore.Files.FileColumns.DATA;
      // The second projected column is DATA before Android 10 and RELATIVE_PATH from 10 on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) relativePath = MediaStore.MediaColumns.RELATIVE_PATH;
      String selectionClause = relativePath + "=? ";
      ContentResolver resolver = SharkApp.Companion.getInstance().getContentResolver();
        String[] projection = new String[]{
                MediaStore.MediaColumns._ID,
                relativePath,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DISPLAY_NAME
        };
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
          do {
            String fullPath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
            if(fileUri.equals(fullPath)){
                cursor.close();
                return true;
            }
          } while (cursor.moveToNext());
        }
      if(cursor!=null){
        cursor.close();
      }
    } catch (Exception e) {
      Log.e(TAG, "queryFileInCommonFile:Exception:" + e.toString());
    }
    return false;
  }

/**
 * 通过uri获取文件
 */
  private static File getFileFromUri(Uri uri, Context context) {
      String data = null;
      // For file URIs the decoded path is looked up in the image collection by exact DATA match;
      // if rows match, the last row's DATA replaces the path, and otherwise the decoded path
      // itself is used.
      if ("file".equals(uri.getScheme())) {
          data = uri.getEncodedPath();
          if (data != null) {
              data = Uri.decode(data);
              ContentResolver cr = context.getContentResolver();
              StringBuffer buff = new StringBuffer();
              buff.append("(").append(MediaStore.Images.ImageColumns.DATA).append("=")
                      .append("?").append(")");
              Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                      new String[]{MediaStore.Images.ImageColumns._ID,
                                  MediaStore.Images.ImageColumns.DATA},
                      buff.toString(), new String[]{data}, null);
              int index = 0;
              int dataIdx = 0;
              for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                  index = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                  index = cur.getInt(index);
                  dataIdx = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                  data = cur.getString(dataIdx);
              }
              cur.close();
              if (index != 0) {
                  // The content URI built from the row id is only printed, not returned.
                  Uri u = Uri.parse("content://media/external/images/media/" + index);
                  System.out.println("temp uri is :" + u);
              }
          }
          if (data != null) {
              return new File(data);
          }
      } else if ("content".equals(uri.getScheme())) {
          // For content URIs only the first row's DATA value is used; a result with no rows leaves
          // filePath null, and the File constructor's exception on null makes the method return
          // null.
          String[] proj = {MediaStore.Images.Media.DATA};
          Cursor cursor = context.getContentResolver().
                  query(uri, proj, null, null, null);
          int columnIndex;
          String filePath = null;
          if (cursor.moveToFirst()) {
              columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
              filePath = cursor.getString(columnIndex);
          }
          cursor.close();
          File file;
          try {
              file = new File(filePath);
          } catch (Exception e) {
              return null;
          }
          return file;
      }
      return null;
  }
}
