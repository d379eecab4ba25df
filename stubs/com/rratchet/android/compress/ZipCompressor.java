// Stand-in for the rratchet compress library (private, not served by any registry): only what this app calls.
package com.rratchet.android.compress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipCompressor {

  private ZipCompressor() {}

  /** Writes the files (folders with their contents) into the zip archive out, blocking. */
  public static void compress(List<File> files, File out, CompressListener listener) {
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
      for (int i = 0; i < files.size(); i++) {
        add(zip, files.get(i), files.get(i).getName());
        listener.progress(100f * (i + 1) / files.size());
      }
    } catch (Throwable e) {
      out.delete();
      listener.failed();
      listener.onError(e);
      return;
    }
    listener.success();
    listener.onSuccess();
  }

  private static void add(ZipOutputStream zip, File file, String name) throws IOException {
    if (file.isDirectory()) {
      zip.putNextEntry(new ZipEntry(name + "/"));
      zip.closeEntry();
      File[] children = file.listFiles();
      if (children != null) {
        for (File child : children) add(zip, child, name + "/" + child.getName());
      }
      return;
    }
    zip.putNextEntry(new ZipEntry(name));
    try (InputStream in = new FileInputStream(file)) {
      ZipDecompressor.copy(in, zip);
    }
    zip.closeEntry();
  }
}
