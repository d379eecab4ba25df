// Stand-in for the rratchet compress library (private, not served by any registry): only what this app calls.
package com.rratchet.android.compress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipDecompressor {

  private ZipDecompressor() {}

  /** Extracts the zip archive at zipPath into destDir, blocking. Entries that would land outside destDir fail it. */
  public static void unzip(String zipPath, String destDir, CompressListener listener) {
    try (ZipFile zip = new ZipFile(zipPath)) {
      File dest = new File(destDir).getCanonicalFile();
      int done = 0;
      for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
        ZipEntry entry = entries.nextElement();
        File target = new File(dest, entry.getName()).getCanonicalFile();
        if (!target.getPath().startsWith(dest.getPath() + File.separator) && !target.equals(dest)) {
          throw new IOException("Entry outside the target folder: " + entry.getName());
        }
        if (entry.isDirectory()) {
          mkdirs(target);
        } else {
          mkdirs(target.getParentFile());
          try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
          }
        }
        listener.progress(100f * ++done / zip.size());
      }
    } catch (Throwable e) {
      listener.failed();
      listener.onError(e);
      return;
    }
    listener.success();
    listener.onSuccess();
  }

  private static void mkdirs(File dir) throws IOException {
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
  }

  static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
  }
}
