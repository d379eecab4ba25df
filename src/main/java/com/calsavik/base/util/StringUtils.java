/*
 * String helpers for date formatting, half-width and full-width conversion, hex parsing, URL
 * checks, capitalization, relative-time text and resource lookup through the application instance.
 */
package com.calsavik.base.util;

import android.content.Context;
import android.text.TextUtils;

import com.calsavik.base.BaseAppliaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StringUtils {

  private static final String TAG = "StringUtils";

  private static final int HOURS_PER_DAY = 24;
  private static final int SECONDS_PER_MINUTE = 60;
  /** 昨天 */
  private static final int YESTERDAY_DAYS = 2;

  /**
   * 将长时间格式时间转换为字符串 yyyy-MM-dd HH:mm:ss.SSS
   *
   * @param format 格式化 如：yyyy-MM-dd HH:mm:ss.SSS
   * @return 格式化后的字符串
   */
  public static String formatDate(long dateTime, String format) {
    Date date = new Date(dateTime);
    SimpleDateFormat sdf = new SimpleDateFormat(format);
    return sdf.format(date);
  }

  /** 半角转全角 */
  public static String toFullWidth(String str) {
    char[] c = str.toCharArray();
    for (int i = 0; i < c.length; i++) {
      // Space maps to 12288. Other printable ASCII from 33 to 126 shifts up by 65248, so 'A' (65)
      // becomes 65313.
      if (c[i] == (char) 32) {
        c[i] = (char) 12288;
        continue;
      }
      if (c[i] > (char) 32 && c[i] < (char) 127) c[i] = (char) (c[i] + 65248);
    }
    return new String(c);
  }

  public static String toHalfWidth(String str) {
    char[] c = str.toCharArray();
    for (int i = 0; i < c.length; i++) {
      if (c[i] == 12288) {
        c[i] = (char) 32;
        continue;
      }
      // Reverses toFullWidth: values from 65281 to 65374 shift down by 65248, mapping back into 33
      // to 126, and 12288 becomes a space.
      if (c[i] > 65280 && c[i] < 65375) c[i] = (char) (c[i] - 65248);
    }
    return new String(c);
  }

  public static String passThrough(String content, Context context) {
    return content;
  }

  public static byte[] hexStringToBytes(String hexString) {
    int len = hexString.length();
    // An odd length is padded on the left: "abc" becomes "0abc" and yields {0x0a, 0xbc}.
    if (1 == (len & 1)) { // 奇数长度前面补0
      hexString = "0" + hexString;
      len++;
    }
    byte[] bytes = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      bytes[i / 2] =
          (byte)
              ((Character.digit(hexString.charAt(i), 16) << 4)
                  + Character.digit(hexString.charAt(i + 1), 16));
    }
    return bytes;
  }

  public static boolean isHttpUrl(String url) {
    if (TextUtils.isEmpty(url)) return false;
    url = url.trim();
    return url.matches("^(http|https)://.+");
  }

  public static String capitalize(String value) {
    // Only the first character is upper-cased. An empty value throws
    // StringIndexOutOfBoundsException.
    return value.substring(0, 1).toUpperCase() + value.substring(1);
  }

  /**
   * 转化相对时间，注意：dateTimeStr的格式要与format匹配
   *
   * @param dateTimeStr 时间字符串
   * @param format 时间格式化
   */
  public static String formatRelativeTime(String dateTimeStr, String format) {
    SimpleDateFormat sdf = new SimpleDateFormat(format);
    Calendar cal = Calendar.getInstance();
    try {
      Date createTime = sdf.parse(dateTimeStr);
      long now = cal.getTimeInMillis();
      cal.setTime(createTime);
      // 距离现在有几秒
      long time = Math.abs((now - createTime.getTime()) / 1000L);
      // 距离现在有几分钟
      long minutes = time / SECONDS_PER_MINUTE;
      // 距离现在有几小时
      long hours = minutes / SECONDS_PER_MINUTE;
      // 距离现在有几天
      long days = hours / HOURS_PER_DAY;
      // Calendar.HOUR is the 12-hour field, from 0 to 11, taken from createTime after the setTime
      // above.
      int hour = cal.get(Calendar.HOUR);
      String relativePattern;

      // When that hour field is 0, the output is day-based only: under 24 hours gives 今天, under 48
      // gives 昨天, and anything older gives the date.
      if (hour == 0) {
        // 时间的小时(12小时制)为0时只按天显示
        relativePattern = "yyyy-MM-dd";
        if (days == 0) {
          return "今天";
        } else if (days < YESTERDAY_DAYS) {
          return "昨天";
        } else {
          return new SimpleDateFormat(relativePattern).format(createTime);
        }
      } else {
        // Otherwise the text steps up by unit. 90 minutes ago gives time 5400, minutes 90 and
        // hours 1, so "1小时前". 30 hours gives 昨天, and 3 days gives the date.
        if (time < SECONDS_PER_MINUTE) {
          return time + "秒前";
        } else if (minutes < SECONDS_PER_MINUTE) {
          return minutes + "分钟前";
        } else if (hours < HOURS_PER_DAY) {
          return hours + "小时前";
        } else if (days < YESTERDAY_DAYS) {
          return "昨天";
        } else {
          relativePattern = "yyyy-MM-dd";
        }
        return new SimpleDateFormat(relativePattern).format(createTime);
      }
    } catch (ParseException e) {
      e.printStackTrace();
      // An unparseable string yields an empty result rather than an exception.
      return "";
    }
  }

  public static String getStringById(int resId) {
    return BaseAppliaction.getInstance().getResources().getString(resId);
  }

  public static String getStringFormatted(int resId, Object... formatArgs) {
    return BaseAppliaction.getInstance().getResources().getString(resId, formatArgs);
  }
}
