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
    try {
      org.apache.commons.io.FileUtils.moveToDirectory(src, destDir, createDestDir);
    } catch (org.apache.commons.io.FileExistsException e) {
      throw new FileExistsException(e.getMessage());
    }
  }

  public static void moveDirectory(File srcDir, File destDir) throws IOException {
    try {
      org.apache.commons.io.FileUtils.moveDirectory(srcDir, destDir);
    } catch (org.apache.commons.io.FileExistsException e) {
      throw new FileExistsException(e.getMessage());
    }
  }

  public static void moveFile(File srcFile, File destFile) throws IOException {
    try {
      org.apache.commons.io.FileUtils.moveFile(srcFile, destFile);
    } catch (org.apache.commons.io.FileExistsException e) {
      throw new FileExistsException(e.getMessage());
    }
  }

  /** Thrown when a move finds its target already there. */
  public static class FileExistsException extends IOException {
    public FileExistsException(String message) {
      super(message);
    }
  }
}
