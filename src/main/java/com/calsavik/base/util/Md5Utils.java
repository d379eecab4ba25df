/*
 * Computes MD5 digests of strings as lowercase hex.
 */
package com.calsavik.base.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

  /** 取32位md5中间的16位 */
  public static String md5Hex16(String src) {
    String str = md5(src);
    // Keeps hex characters 8 to 23, the middle 16 of the 32. A null digest passes through as null.
    return str != null ? str.substring(8, 24) : str;
  }

  /**
   * 计算字符串的md5，并返回
   *
   * @param str 需计算的字符串
   * @return 32位小写十六进制字符串，失败时为null
   */
  public static String md5(String str) {
    MessageDigest messageDigest;
    String back = null;
    try {
      messageDigest = MessageDigest.getInstance("MD5");
      // getBytes() encodes with the platform default charset.
      byte[] m5 = messageDigest.digest(str.getBytes());
      StringBuffer buffer = new StringBuffer();

      for (byte b : m5) {
        int val = b & 0xff;
        // Pads single-digit bytes so each byte contributes two characters: 0x0a becomes "0a", not
        // "a".
        if (val < 0x10) buffer.append('0');
        buffer.append(Integer.toHexString(val));
      }

      back = buffer.toString();

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return back;
  }
}
