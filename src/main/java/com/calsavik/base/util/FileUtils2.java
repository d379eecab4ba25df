/*
 * Reads whole files or file descriptors into byte arrays or strings, and builds timestamped base
 * names that the image helpers use for output files. Each reader copies through a fixed chunk
 * buffer into an in-memory sink, so the result holds the entire content at once.
 */
package com.calsavik.base.util;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils2 {

  /**
   * 读取FileDescriptor的全部数据
   *
   * @param fd FileDescriptor
   * @return byte[]
   */
  public static byte[] readFileDescriptorBytes(FileDescriptor fd) throws IOException {
    FileInputStream fis = new FileInputStream(fd);
    // available() only sizes the initial capacity. The output stream grows as more chunks arrive,
    // so an estimate of zero still reads everything.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(fis.available());
    BufferedInputStream bis = null;
    try {
      bis = new BufferedInputStream(fis);
      int bufSize = 1024;
      byte[] buffer = new byte[bufSize];
      int len = 0;
      // Each read fills at most 1024 bytes. Only the len bytes actually read are copied, and -1
      // marks the end of the stream.
      while (-1 != (len = bis.read(buffer, 0, bufSize))) {
        baos.write(buffer, 0, len);
      }
      return baos.toByteArray();
    } finally {
      if (bis != null) {
        try {
          // Closing the buffered wrapper also closes the FileInputStream built on fd.
          bis.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      baos.close();
    }
  }

  /**
   * 把文件读出来放到一个StringBuilder中！
   *
   * @param filePath 文件的全路径名
   * @return [result] 文件内容
   */
  public static String readFileToString(String filePath) throws IOException {
    File file = new File(filePath);
    if (!file.exists()) {
      throw new FileNotFoundException(filePath);
    }
    // 大于1G
    if (file.length() > 1024 * 1024 * 1024) {
      throw new IOException("File is too large");
    }
    StringBuilder sb = new StringBuilder((int) (file.length()));
    // 创建字节输入流
    InputStreamReader fis = new InputStreamReader(new FileInputStream(filePath));
    // 创建一个长度为10240的Buffer
    char[] bbuf = new char[1024 * 10];
    // 用于保存实际读取的字符数
    int hasRead;
    while ((hasRead = fis.read(bbuf)) > 0) {
      // The reader decodes with the platform default charset, keeping a character split between chunks whole.
      sb.append(bbuf, 0, hasRead);
    }
    fis.close();
    return sb.toString();
  }

  /**
   * 读取文件，path文件路径
   *
   * @param path 文件路径
   * @return byte[]
   */
  public static byte[] readFileToBytes(String path) throws IOException {
    File file = new File(path);
    if (!file.exists()) {
      throw new FileNotFoundException(path);
    }
    // The file size is only an initial capacity hint, and the sink grows as needed.
    ByteArrayOutputStream baos = new ByteArrayOutputStream((int) (file.length()));
    BufferedInputStream bis = null;
    try {
      bis = new BufferedInputStream(new FileInputStream(file));
      int bufSize = 1024;
      byte[] buffer = new byte[bufSize];
      int len = 0;
      while (-1 != (len = bis.read(buffer, 0, bufSize))) {
        baos.write(buffer, 0, len);
      }
      return baos.toByteArray();
    } finally {
      if (bis != null) {
        try {
          bis.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      baos.close();
    }
  }

  /**
   * This formatter is shared by every caller. It produces 8 date digits, an underscore and 9 time
   * digits ending in milliseconds, so names made within the same millisecond come out identical.
   */
  private static SimpleDateFormat dateFormat =
      new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault());

  /**
   * 生成一个按年月日时分秒等组成的文件名
   *
   * @return 不完整的文件名(没有后缀)
   */
  public static String generateFileName(String prefix) {
    Date date = new Date();
    date.setTime(System.currentTimeMillis());
    String dateStr = dateFormat.format(date);
    // A null or empty prefix yields the bare timestamp. Prefix "IMG" gives "IMG_" followed by the
    // timestamp, with no extension.
    if (!TextUtils.isEmpty(prefix)) {
      return prefix + "_" + dateStr;
    }
    return dateStr;
  }
}
