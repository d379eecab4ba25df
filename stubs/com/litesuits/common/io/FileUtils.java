// Stand-in for the LiteSuits common library (not served by any registry): the file operations this app
// calls, done by commons-io.
package com.litesuits.common.io;

import java.io.File;
import java.io.IOException;

public class FileUtils {

  private FileUtils() {}

  public static void copyFile(File srcFile, File destFile) throws IOException {
    org.apache.commons.io.FileUtils.copyFile(srcFile, destFile);
  }

  public static void deleteDirectory(File directory) throws IOException {
    org.apache.commons.io.FileUtils.deleteDirectory(directory);
  }

  /** Moves a file or a folder into destDir. */
  public static void moveToDirectory(File src, File destDir, boolean createDestDir) throws IOException {
    org.apache.commons.io.FileUtils.moveToDirectory(src, destDir, createDestDir);
  }

  public static void moveDirectory(File srcDir, File destDir) throws IOException {
    org.apache.commons.io.FileUtils.moveDirectory(srcDir, destDir);
  }

  public static void moveFile(File srcFile, File destFile) throws IOException {
    org.apache.commons.io.FileUtils.moveFile(srcFile, destFile);
  }
}
