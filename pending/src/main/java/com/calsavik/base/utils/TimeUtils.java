/*
 * Static helpers convert between epoch milliseconds, Date objects and formatted strings, and do
 * calendar arithmetic and time differences. Parsing goes through parseTimeMillis, and formatting
 * goes through formatTime or formatDate, using either the shared DATE_TIME_FORMAT and DATE_FORMAT
 * instances or a SimpleDateFormat built for that call. Differences are taken in milliseconds, then
 * reduced by convertToUnit with truncating division and made absolute. getCurrentDateGmt8 and
 * isRepeatedCall read TimeSyncManager; the other helpers that need the current time use the system
 * clock. isRepeatedCall also keeps static state in lastCallTime.
 */
package com.calsavik.base.utils;

import android.text.TextUtils;

import com.calsavik.base.util.TimeSyncManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期处理工具类
 */

public class TimeUtils {

    /**
     * Shared by parseDateTime, formatDateTime, diffInUnits(String...) and diffFromNow(String...);
     * the default locale is read once, when the class loads.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Milliseconds follow a colon rather than a dot, so a time prints as 12:30:05:123.
     */
    public static final SimpleDateFormat DATE_TIME_MS_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    /**
     * 时间单位换算
     */
    public static final int MS_PER_MILLISECOND = 1;          // 1. 1 毫秒 => 1    毫秒
    public static final int MS_PER_SECOND = 1000;            // 2. 1    秒 => 1000 毫秒
    public static final int MS_PER_MINUTE = 60 * 1000;       // 3. 1 分钟 => 60 * 1000 毫秒
    public static final int MS_PER_HOUR = 60 * 60 * 1000;    // 4. 1 小时 => 60 * 60 * 1000 毫秒
    /**
     * 86,400,000 fits in an int; convertToUnit divides a long by these constants, so its results
     * stay long.
     */
    public static final int MS_PER_DAY = 24 * 60 * 60 * 1000;// 5. 1 天   => 24 * 60 * 60 * 1000 毫秒

    /**
     * The text uses the formatter's own time zone, which is the device default unless the caller
     * changed it.
     */
    public static String formatTime(long millisecond, SimpleDateFormat simpleDateFormat) {
        Date date = new Date(millisecond);
        return simpleDateFormat.format(date);
    }

    /**
     * Both null and unparseable input return -1. parse(String) reads from the start of the text
     * and ignores anything after a match.
     */
    public static long parseTimeMillis(String date, SimpleDateFormat simpleDateFormat) {

        if (date == null) {
            return -1;
        }

        try {
            return simpleDateFormat.parse(date).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * A failed parse passes -1 through, giving a Date one millisecond before the epoch.
     */
    public static Date parseDateTime(String date) {
        return parseDate(date, DATE_TIME_FORMAT);
    }

    public static long parseDateTimeMillis(String date) {
        return parseTimeMillis(date, DATE_TIME_FORMAT);
    }

    public static String formatDateTime(long millisecond) {
        return formatTime(millisecond, DATE_TIME_FORMAT);
    }

    public static String formatDateTime(Date date) {
        return formatDate(date, DATE_TIME_FORMAT);
    }

    /**
     * 获取昨天此刻的小时:分钟
     */
    public static String getYesterdayHourMinute(){
        // Moving back one calendar day keeps the wall-clock time, so the result is normally the
        // same HH:mm as now.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        Date time = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(time);
    }

    /**
     * 获取当前日期
     */
    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * 获取当前时间
     */
    public static String getCurrentDateTime() {
        Date currentTime = new Date();
        return formatDateTime(currentTime);
    }

    /**
     * 获取当前时间戳（ISO标准格式，UTC时区）
     */
    public static String getCurrentIsoTime() {
        return formatIsoGmt(new Date());
    }

    /**
     * 获取当前时间的秒数（毫秒时间戳去掉后三位）
     */
    public static int getCurrentSeconds() {
        // Dropping the last three digits is the same as dividing by 1000: "123456" becomes 123.
        String millis = String.valueOf(new Date().getTime());
        int length = millis.length();
        if (length > 3) {
            return Integer.valueOf(millis.substring(0, length - 3));
        }
        return 0;
    }

    /**
     * 获取传入时间的下一天时间
     *
     * @param auditTime 传入时间毫秒
     * @return String 下一天时间
     */
    public static String getNextDayDate(long auditTime){
        // Adds one calendar day in the device time zone and keeps only the date part in the
        // output.
        Date date = TimeUtils.toDate(auditTime);
        Calendar ca = new GregorianCalendar();
        ca.setTime(date);
        ca.add(Calendar.DATE, 1);
        Date endDate = ca.getTime();
        SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy-MM-dd");
        return dateformat1.format(endDate);
    }

    /**
     * 获取当前 GMT 8 时区时间
     */
    public static String getCurrentDateGmt8(){
        // Uses the synced clock (TimeSyncManager) rather than the system clock, and always formats in GMT+08 whatever
        // the device zone is.
        long currentTimeMillis = TimeSyncManager.getInstance().now();
        Date mDate = new Date(currentTimeMillis);
        TimeZone timeZoneGmt8 = TimeZone.getTimeZone("GMT+08");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormat.setTimeZone(timeZoneGmt8);
        return simpleDateFormat.format(mDate);
    }

    /**
     * 获取昨天时间
     */
    public static String getYesterdayDate() {
        // Gives the date one calendar day before now, in the device time zone, as yyyy-MM-dd.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        Date dBefore = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(dBefore);
    }

    /**
     * Holds the time of the last call that was not treated as repeated; all callers share it.
     */
    public static long lastCallTime;

    /**
     * 判断是否在 500 毫秒内重复调用
     */
    public static boolean isRepeatedCall(){
        long currentTimeMillis = TimeSyncManager.getInstance().now();
        long t = currentTimeMillis - lastCallTime;
        // A call counts as repeated only when it comes 1 to 499 ms after the last accepted call.
        // For example, with an accepted call at 1000, a call at 1400 returns true and a call at
        // 1600 returns false.
        if (0 < t && t < 500) {
            return true;
        }
        // Only accepted calls move the mark, so repeated calls don't extend the window.
        lastCallTime = currentTimeMillis;
        return false;
    }

    /**
     * 日期转换
     */
    public static Date parseDate(String date, SimpleDateFormat simpleDateFormat) {
        // Unparseable text gives Date(-1), because parseTimeMillis returns -1.
        return new Date(parseTimeMillis(date, simpleDateFormat));
    }

    public static String formatDate(Date date, SimpleDateFormat simpleDateFormat) {
        return simpleDateFormat.format(date);
    }

    public static Date toDate(long millisecond) {
        return new Date(millisecond);
    }

    public static long toMillis(Date date) {
        return date.getTime();
    }

    public static long getCurrentMillis() {
        return System.currentTimeMillis();
    }

    /**
     * 格式化为标准ISO时间（根据标准时间生成GMT标准时区时间然后格式化为ISO时间）
     * @param date 原始日期
     * @return 标准ISO时间
     */
    public static String formatIsoGmt(Date date) {
        // Fields are written in GMT, and the literal 'Z' is added as text, not produced by a zone
        // pattern.
        TimeZone tz = TimeZone.getTimeZone("GMT");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(tz);
        return df.format(date);
    }

    /**
     * 获取当前时间戳(带时区)
     * yyyy-MM-dd HH:mm:ss.SSS Z
     */
    public static String getCurrentTimestampWithZone() {
        // Z adds the numeric offset, such as +0800. Locale.ENGLISH keeps the digits in ASCII.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.ENGLISH);
        Date currentDate = new Date();
        return dateFormat.format(currentDate);
    }


    /**
     * 格式化为 yyyy/MM/dd
     */
    public static String formatSlashDate(long millisecond) {
        Date date = new Date(millisecond);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        return sdf.format(date);

    }


    /**
     * 时间差单位枚举
     */
    public enum TimeUnit {
        MSEC, SEC, MIN, HOUR, DAY
    }

    /**
     * 时间差换算
     */
    private static long convertToUnit(long msec, TimeUnit unit) {
        // Integer division truncates toward zero: 90,000 ms gives 1 in MIN, and -90,000 gives -1.
        switch (unit) {
            case MSEC:
                return msec / MS_PER_MILLISECOND;
            case SEC:
                return msec / MS_PER_SECOND;
            case MIN:
                return msec / MS_PER_MINUTE;
            case HOUR:
                return msec / MS_PER_HOUR;
            case DAY:
                return msec / MS_PER_DAY;
        }
        // No non-null unit reaches this line; a null unit throws NullPointerException at the
        // switch.
        return -1;
    }

    /**
     * 获取时间差
     *
     * @param start 开始时间
     * @param end   结束时间
     * @param unit  时间单位
     * @return 绝对时间差
     */
    public static long diffInUnits(Date start, Date end, TimeUnit unit) {
        // The absolute value is taken after truncation, so argument order doesn't matter: 90,000
        // ms either way gives 1 minute.
        return Math.abs(convertToUnit(toMillis(end) - toMillis(start), unit));
    }

    public static long diffInUnitsWithFormat(String start, String end, TimeUnit unit, SimpleDateFormat simpleDateFormat) {
        // A null or unparseable string counts as -1 ms on its side of the subtraction.
        long diffInMillis = parseTimeMillis(start, simpleDateFormat) - parseTimeMillis(end, simpleDateFormat);
        return Math.abs(convertToUnit(diffInMillis, unit));
    }

    /**
     * 获取时间差
     *
     * @param start 开始时间
     * @param end   结束时间
     * @param unit  时间单位
     * @return 绝对时间差
     */
    public static long diffInUnits(String start, String end, TimeUnit unit) {
        return diffInUnitsWithFormat(start, end, unit, DATE_TIME_FORMAT);
    }

    /**
     * 在给定时间上按日历字段增加指定数量
     *
     * @param millis    时间毫秒
     * @param field     Calendar 字段
     * @param amount    增加的数量
     * @return 计算后的日期
     */
    public static Date addToDate(long millis, int field, int amount) {
        // Calendar.add carries into larger fields, so adding one MONTH to December lands in
        // January of the next year. A negative amount subtracts.
        GregorianCalendar calendar = new GregorianCalendar();
        Date date = new Date(millis);
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * 获取时间差
     *
     * @param end  结束时间
     * @param unit 时间单位
     * @return 绝对时间差
     */
    public static long diffFromNow(Date end, TimeUnit unit) {
        // Now comes from the system clock, not TimeSyncManager.
        return diffInUnits(getCurrentDate(), end, unit);
    }

    public static long diffFromNowWithFormat( String end, TimeUnit unit, SimpleDateFormat simpleDateFormat) {
        // Now is formatted with the given format before parsing, so fields it leaves out are dropped.
        return diffInUnitsWithFormat(formatNow(simpleDateFormat), end, unit, simpleDateFormat);
    }

    /**
     * 获取时间差
     *
     * @param end  结束时间
     * @param unit 时间单位
     * @return 绝对时间差
     */
    public static long diffFromNow(String end, TimeUnit unit) {
        return diffFromNowWithFormat(end, unit, DATE_TIME_FORMAT);
    }

    /**
     * 是否闰年
     *
     * @param year 年
     * @return true-闰年，反之false
     */
    public static boolean isLeapYear(int year) {
        // 8 gives true, 100 gives false and 400 gives true.
        return ((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0);
    }

    public static String padZero(String str) {
        // Only a one-character string gets a leading zero: "5" becomes "05", while "12" and ""
        // come back unchanged.
        if (str.length() == 1) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * 返回time和now的两个日期之间的差异部分
     * @return 返回time和now的两个日期之间的差异部分
     */
    public static long[] getTimeDifferenceParts(long start, long end) {
        long day = 0;
        long hour = 0;
        long minute = 0;
        long second = 0;
        try {
            Date starTime = new Date(start);
            Date endTime = new Date(end);
            // The difference is start minus end, so the parts are positive only when start is
            // later than end.
            long diff = starTime.getTime() - endTime.getTime();// 这样得到的差值是毫秒级别
            // Each part is what remains after the larger units. 90,061,000 ms gives day 1, hour
            // 25-24=1, minute 1501-1440-60=1 and second 90061-86400-3600-60=1.
            day = diff / (1000 * 60 * 60 * 24);
            hour = diff / (1000 * 60 * 60) - day * 24;
            minute = diff / (1000 * 60) - day * 24 * 60 - hour * 60;
            second = diff / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - minute * 60;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Negative parts are clamped to 0, so any start earlier than end yields {0,0,0,0}.
        if (day < 0) {
            day = 0;
        }
        if (hour < 0) {
            hour = 0;
        }
        if (minute < 0) {
            minute = 0;
        }
        if (second < 0) {
            second = 0;
        }
        return new long[]{day, hour, minute, second};
    }


    /**
     * 获取时间差值（天时分秒）
     * @return 返回time和now的两个日期之间的差异部分
     */
    public static long[] getTimeDifferenceParts(String time, String now) {
        // Unlike the long overload, this one does not clamp negative parts. If either string fails
        // to parse, the result is all zeros.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long day = 0;
        long hour = 0;
        long minute = 0;
        long second = 0;
        try {
            Date starTime = simpleDateFormat.parse(time);
            Date endTime = simpleDateFormat.parse(now);
            long diff = starTime.getTime() - endTime.getTime();// 这样得到的差值是毫秒级别
            day = diff / (1000 * 60 * 60 * 24);
            hour = diff / (1000 * 60 * 60) - day * 24;
            minute = diff / (1000 * 60) - day * 24 * 60 - hour * 60;
            second = diff / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - minute * 60;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new long[]{day, hour, minute, second};
    }

    /**
     * 计算时间段
     */
    public static String getTimeSlotIndex(long time) {
        // Each slot is a half-open interval [from, to). The return value is the slot's position as
        // a string, or "-1" when no slot matches.
        String s1 = "00:00:00-05:00:00";
        String s2 = "05:00:00-08:00:00";
        String s3 = "08:00:00-23:50:00";
        String s4 = "23:50:00-24:00:00";
        String[] strings = new String[]{s1,s2,s3,s4};
        String index = "-1";
        for (int i = 0; i < strings.length; i++) {
            // The time is formatted to HH:mm:ss and parsed back so that it and the bounds share
            // the same base day. Lenient parsing turns "24:00:00" into the next midnight, so 23:55
            // falls in slot "3".
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
            String dataTimeString = formatTime(time, simpleDateFormat);
            String[] st = strings[i].split("-");
            try {
                Date date = simpleDateFormat.parse(dataTimeString);
                Date date1 = simpleDateFormat.parse(st[0]);
                Date date2 = simpleDateFormat.parse(st[1]);
                // A later match would overwrite an earlier one. The slots don't overlap, so
                // 06:30:00 gives only "1".
                if (date.getTime() >= date1.getTime() && date.getTime() < date2.getTime()) {
                    index = i + "";
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return index;
    }

    public static String getTodayDate() {
        // Uses the shared DATE_FORMAT in the device time zone.
        return formatDate(new Date(), DATE_FORMAT);
    }

    public static String formatNow(SimpleDateFormat simpleDateFormat) {
        return formatDate(new Date(), simpleDateFormat);
    }

    public static String formatMonthDay(long millisecond) {
        Date date = new Date(millisecond);
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        return sdf.format(date);

    }

    public static String formatMonthDayTime(long millisecond) {
        Date date = new Date(millisecond);
        // HH is a 24-hour clock, so 13:05 shows as 13:05.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd    HH:mm:ss");
        return sdf.format(date);

    }

    public static String formatDate(long millisecond) {
        Date date = new Date(millisecond);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);

    }

    public static boolean isSameDay(long time1,long time2) {
        // Both times must be positive; zero or negative input returns false.
        if(time1>0&time2>0){
            Date date1=new Date(time1);
            Date date2=new Date(time2);
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(date1);

            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(date2);

            // The comparison uses the device time zone, so two instants a few hours apart can land
            // on different days.
            return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                    calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                    calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
        }
        return false;
    }

    /**
     * 格式化日期
     * "yyyy":2023     获取：年
     * "MM":01         获取：月
     * "dd":01         获取：日
     * "HH:24小时     获取：时
     * "mm":           获取：分
     *
     * 获取：明天的日期
     */
    public static String getTomorrowDate(String dateFomate) {
        // Null or empty patterns return "".
        if (TextUtils.isEmpty(dateFomate)){
            return "";
        }
        // 格式化日期
        //创建一个Date对象，表示当前时间
        Date now = new Date();

        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFomate);
        String todayDate = dateFormat.format(now);

        Calendar tomorrow = Calendar.getInstance();
        try {
            // Formatting and then parsing truncates the fields the pattern omits: with
            // "yyyy-MM-dd", tomorrow starts from today's midnight. If the parse fails, the current
            // instant is used instead.
            Date tDate = dateFormat.parse(todayDate);
            tomorrow.setTime(tDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // DAY_OF_YEAR addition rolls into the next year after the last day.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        return dateFormat.format(tomorrow.getTime());
    }

    /**
     * String 转时间戳
     */
    public static long parseTimeMillis(String timString,String dateFomate){
        // Returns 0 on a parse failure, whereas the SimpleDateFormat overload returns -1.
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateFomate);
            Date date = dateFormat.parse(timString);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0L;
    }

}
