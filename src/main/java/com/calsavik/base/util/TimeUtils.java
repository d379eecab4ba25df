/*
 * Converts between epoch milliseconds, Date objects and formatted strings, and measures spans
 * between times. Many helpers funnel into formatMillis, parseMillis and formatDate, with the
 * shared static patterns as defaults. Differences between times go through convertUnit, which
 * divides a millisecond span by the unit constants, and the results are returned as absolute
 * values. A few methods read the clock from TimeSyncManager rather than the system clock.
 * isRepeatedCall keeps state between calls in lastCheckTime.
 */
package com.calsavik.base.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * @Description: 时间操作工具类
 */
public class TimeUtils {
    /**
     * Time of the last call to isRepeatedCall that was not treated as a repeat; it starts at 0, so
     * with a normal clock reading the first call is accepted.
     */
    public static long lastCheckTime = 0;
    public static final int MILLIS_PER_MILLISECOND = 1;
    public static final int MILLIS_PER_SECOND = 1000;
    public static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    public static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    /**
     * Each constant builds on the one above; a day is 86,400,000 ms, which still fits in an int.
     */
    public static final int MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
    public static final SimpleDateFormat MILLIS_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    public static String formatMillis(long millis, SimpleDateFormat format) {
        return format.format(new Date(millis));
    }

    /**
     * Returns -1 both for a null string and for a parse failure, so -1 means no usable time.
     */
    public static long parseMillis(String dateTime, SimpleDateFormat format) {
        if (dateTime == null) return -1;
        try {
            return format.parse(dateTime).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    public static Date parseDateTime(String dateTime) {
        return parseDate(dateTime, DATE_TIME_FORMAT);
    }

    /**
     * A failed parse is not turned into null: the -1 from parseMillis is wrapped directly, giving
     * Date(-1).
     */
    public static Date parseDate(String dateTime, SimpleDateFormat format) {
        return new Date(parseMillis(dateTime, format));
    }

    public static long getCurrentMillis() {
        return System.currentTimeMillis();
    }

    public static long parseDateTimeToMillis(String dateTime) {
        return parseMillis(dateTime, DATE_TIME_FORMAT);
    }

    public static String formatDateTime(Date date) {
        return formatDate(date, DATE_TIME_FORMAT);
    }

    public static String formatDateTimeMillis(long millis) {
        return formatMillis(millis, DATE_TIME_FORMAT);
    }

    public static String formatDate(Date date, SimpleDateFormat format) {
        return format.format(date);
    }

    public static Date toDate(long millis) {
        return new Date(millis);
    }

    public static long toMillis(Date date) {
        return date.getTime();
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    public static String getNowDateTime() {
        return formatDateTime(getCurrentDate());
    }

    /**
     * 当前时间
     *
     * @return
     */
    public static int currentSeconds() {
        // Dropping the last three digits of the millisecond clock is the same as dividing by 1000,
        // e.g. 12345678 becomes 12345; a reading under 1000 ms stays 0.
        String time = String.valueOf(new Date().getTime());
        int num = 0;
        if (time.length() > 3) {
            num = Integer.valueOf(time.substring(0, time.length() - 3));
        }
        return num;
    }

    /**
     * Units accepted by convertUnit; each constant has its own case there.
     */
    public enum TimeUnit {
        MSEC, SEC, MIN, HOUR, DAY
    }

    public static long getTimeDifference(String startTime, String endTime, TimeUnit unit) {
        return getTimeDifference(startTime, endTime, unit, DATE_TIME_FORMAT);
    }

    /**
     * Start minus end is made absolute, so argument order does not change the result; a string
     * that fails to parse enters the subtraction as -1.
     */
    public static long getTimeDifference(String startTime, String endTime,
                                         TimeUnit unit, SimpleDateFormat format) {
        long msec = parseMillis(startTime, format) - parseMillis(endTime, format);
        return Math.abs(convertUnit(msec, unit));
    }

    public static long getTimeDifference(String s, TimeUnit unit) {
        return getTimeDifference(s, unit, DATE_TIME_FORMAT);
    }

    /**
     * 比较当前时间
     *
     * @param s
     * @param unit
     * @param format
     * @return
     */
    public static long getTimeDifference(String s, TimeUnit unit, SimpleDateFormat format) {
        // The current time is formatted with the given format first, so fields it leaves out are
        // dropped before comparing.
        return getTimeDifference(formatNow(format), s, unit, format);
    }

    /**
     * Measures against a fresh current Date; the result is the absolute span in the given unit.
     */
    public static long getTimeDifference(Date date, TimeUnit unit) {
        return getTimeDifference(getCurrentDate(), date, unit);
    }

    /**
     * Truncation happens before Math.abs, e.g. 90 minutes in HOUR gives 1, and a span of -90
     * minutes also gives 1.
     */
    public static long getTimeDifference(Date date1, Date date2, TimeUnit unit) {
        long msec = toMillis(date2) - toMillis(date1);
        return Math.abs(convertUnit(msec, unit));
    }

    /**
     * Integer division truncates toward zero, e.g. -5400000 ms in HOUR gives -1, and callers make
     * it positive afterwards. A null unit makes the switch throw NullPointerException.
     */
    private static long convertUnit(long msec, TimeUnit unit) {
        switch (unit) {
            case MSEC:
                return msec / MILLIS_PER_MILLISECOND;
            case SEC:
                return msec / MILLIS_PER_SECOND;
            case MIN:
                return msec / MILLIS_PER_MINUTE;
            case HOUR:
                return msec / MILLIS_PER_HOUR;
            case DAY:
                return msec / MILLIS_PER_DAY;
            default:
                return -1;
        }
    }


    public static String getTodayDate() {
        return formatDate(getCurrentDate(), DATE_FORMAT);
    }

    //格式化yyyy-MM-dd
    public static String formatDateOnly(long millis) {
        Date date = toDate(millis);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return formatDate(date, format);
    }

    //格式化MM-dd
    public static String formatMonthDay(long millis){
        Date date = toDate(millis);
        SimpleDateFormat format = new SimpleDateFormat("MM-dd");
        return formatDate(date, format);
    }

    public static String formatNow(SimpleDateFormat format) {
        return formatDate(getCurrentDate(), format);
    }

    /**
     * 判断两个时间戳是否为同一天，任一时间戳不大于0时返回false
     */
    public static boolean isSameDay(long time1, long time2) {
        // Both calendars use the default time zone, so whether two instants fall on the same day
        // depends on the device zone.
        if (time1 > 0 && time2 > 0) {
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(new Date(time1));
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(new Date(time2));
            return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                    && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
                    && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
        }
        return false;
    }

    /**
     * 判断是否是闰年
     *
     * @param year
     * @return
     */
    public static boolean isLeapYear(int year) {

        // && binds tighter than ||, so this reads (divisible by 4 and not by 100) or divisible by
        // 400: year 100 gives false, 400 true, 8 true.
        return year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
    }


    /**
     * calendarField is a Calendar field constant and offset may be negative to move backwards.
     */
    public static Date addCalendarField(long currentTime,int calendarField,int offset){
        GregorianCalendar calendar = new GregorianCalendar();
        // 设置日期时间
        calendar.setTime(toDate(currentTime));
        // 增加年、月、日、小时、分钟、秒或毫秒可能会影响其他字段
        // 例如，增加一天到日历的当前实例可以增加年，月，和如果有必要的一天的字段
        calendar.add(calendarField, offset);
        // 返回表示此Calendar时间值的Date对象
        return calendar.getTime();
    }

    //格式化yyyy/MM/dd
    public static String formatSlashDate(long currentTime){
        Date date = toDate(currentTime);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        return formatDate(date, format);
    }

    //格式化MM-dd   HH:mm:ss
    public static String formatMonthDayTime(long currentTime){
        Date date = toDate(currentTime);
        SimpleDateFormat fmt = new SimpleDateFormat("MM-dd    HH:mm:ss");
        return formatDate(date, fmt);
    }

    /**
     * 格式化日期，不足两位加“0”补位
     * @param strDate getMonth()或getDate()获取的值
     * @return 两位数的月和日
     */
    public static String padZero(String strDate) {
        // Only a length-1 string gets a leading zero, so "7" becomes "07" while "12" and an empty
        // string pass through unchanged; a null argument throws.
        return strDate.length() == 1 ? "0" + strDate : strDate;
    }
    /**
     * 计算两个yyyy-MM-dd HH:mm:ss格式时间的差值
     * @param startDate 被减时间
     * @param endDate 减去的时间
     * @return 天、时、分、秒，解析失败时全为0
     */
    public static long[] getTimeDiffParts(String startDate, String endDate) {
        // Each part is the total count in its unit minus what the larger units already took, e.g.
        // a difference of 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second. A negative
        // difference gives parts that are each zero or negative, since division truncates toward
        // zero. A parse failure is printed, and the all-zero array is returned.
        try {
            DateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date startTime = dfs.parse(startDate);
            Date endTime = dfs.parse(endDate);
            // 第一个时间减去第二个时间
            long diffTime = startTime.getTime() - endTime.getTime();
            long day = diffTime / (24 * 60 * 60 * 1000);
            long hour = (diffTime / (60 * 60 * 1000) - day * 24);
            long min = ((diffTime / (60 * 1000)) - day * 24 * 60 - hour * 60);
            long sec = (diffTime / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);

            return new long[]{day, hour, min, sec};
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new long[]{0, 0, 0, 0};

    }

    /**
     * 返回时间所在的时段序号
     * @param timemillis timemillis
     * @return 时段序号"0"到"3"，不在任何时段时为"-1"
     */
    public static String getTimeSlot(long timemillis){
        // The time of day and the slot bounds are parsed with the same HH:mm:ss pattern, so they
        // share one base day and compare as plain milliseconds. Each slot includes its start and
        // excludes its end, e.g. 07:30:00 matches only slot 1 and returns "1". Slots are tried in
        // order, and a later match would overwrite section.
        String[] time =new String[]{"00:00:00-05:00:00","05:00:00-08:00:00","08:00:00-23:50:00","23:50:00-24:00:00"};
        String section="-1";
        for (int i=0;i<time.length;i++){
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            String time1= formatMillis(timemillis, format);
            String[] t=time[i].split("-");
            Date date1 = null;
            Date date2  = null;
            Date nowTime= null;
            try {
                nowTime=format.parse(time1);
                date1 = format.parse(t[0]);
                date2 = format.parse(t[1]);
                if (nowTime.getTime() >= date1.getTime() && nowTime.getTime() < date2.getTime())
                {
                    section= i+"";
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return section;
    }

    /**
     * 按指定格式返回明天的日期
     * @param strDate 日期格式
     * @return 明天的日期，格式为空时返回空串
     */
    public static String getTomorrowFormatted(String strDate) {
        // Formatting now and parsing it back keeps only the fields the pattern holds, e.g. pattern
        // yyyy-MM-dd yields midnight today before one day is added. If the parse fails, the
        // calendar keeps the current time and a day is still added.
        String dateStr = "";
        if (TextUtils.isEmpty(strDate)) {
            return dateStr;
        }
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat(strDate);
        dateStr = format.format(date);
        Calendar c = Calendar.getInstance();
        try {
            date=format.parse(dateStr);
            c.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DAY_OF_YEAR, 1);
        return format.format(c.getTime());
    }

    /**
     * 按指定格式解析时间
     * @param time 时间字符串
     * @param format 日期格式
     * @return 毫秒，解析失败时为0
     */
    public static long parseMillisWithPattern(String time, String format) {
        // Returns 0 on parse failure, which is the same value as the epoch itself.
        long millis = 0;
        try {
            SimpleDateFormat sdf=new SimpleDateFormat(format);
            millis = sdf.parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }

    /**
     * UTC转yyyy-MM-dd'T'HH:mm:ss'Z'这种格式
     * @param date
     * @return
     */
    public static String formatUtcIso(Date date) {
        // The quoted 'T' and 'Z' are literal characters, and the zone is set to GMT so the printed
        // time matches the Z suffix whatever the device zone is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");          //注意‘位置
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));       //注意时区
        return sdf.format(date);
    }

    public static String getUtcIsoNow() {
        return TimeUtils.formatUtcIso(new Date());
    }

    public static String formatNowWithZone(){
        // Z prints the numeric offset such as +0800, and the English locale keeps the output
        // independent of the device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.ENGLISH).format(new Date());
    }

    public static String formatNextDay(long millis){
        Date date =toDate(millis);
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // calendar.DATE reaches the static Calendar.DATE through the instance; adding a day rolls
        // month and year as needed, e.g. the last day of a month gives the first of the next.
        calendar.add(calendar.DATE,1);
        date=calendar.getTime();
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String getYesterdayHourMinute(){
        Calendar calendar = Calendar.getInstance();
        // Subtracting a day leaves the hour and minute fields alone, so the output normally equals
        // the current local HH:mm.
        calendar.add(calendar.DATE,-1);
        Date date=calendar.getTime();
        return new SimpleDateFormat("HH:mm").format(date);
    }

    public static String getTodayGmt8Date() {
        // Takes the instant from TimeSyncManager instead of the system clock and formats it in a
        // fixed GMT+08 zone, so the date does not follow the device time zone.
        Date now = new Date(TimeSyncManager.getInstance().now());
        TimeZone gmt8TimeZone = TimeZone.getTimeZone("GMT+08");
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        dateFormatter.setTimeZone(gmt8TimeZone);
        return dateFormatter.format(now);
    }

    public static String getYesterdayDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(calendar.DATE,-1);
        Date date=calendar.getTime();
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static boolean isRepeatedCall(){
        // A call within 500 ms after the last accepted one is a repeat, and repeats do not move
        // lastCheckTime, so a burst is measured from its first call. E.g. accepted at 1000, calls
        // at 1300 and 1499 are repeats and 1500 is accepted. A clock reading at or before
        // lastCheckTime gives a non-positive difference and is accepted.
        long tempTime = TimeSyncManager.getInstance().now();
        long diffDate = tempTime - lastCheckTime;
        if (0 < diffDate && diffDate < 500) {
            return true;
        }
        lastCheckTime = tempTime;
        return false;
    }

    public static long[] getTimeDiffParts(long beginTime,long endTime) {
        try {
            Date startTime = new Date(beginTime);
            Date endTimes = new Date(endTime);
            // 第一个时间减去第二个时间
            long diffTime = startTime.getTime() - endTimes.getTime();
            long day = diffTime / (24 * 60 * 60 * 1000);
            long hour = (diffTime / (60 * 60 * 1000) - day * 24);
            long min = ((diffTime / (60 * 1000)) - day * 24 * 60 - hour * 60);
            long sec = (diffTime / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
            day=day<0?0:day;
            hour=hour<0?0:hour;
            min=min<0?0:min;
            sec=sec<0?0:sec;
            return new long[]{day, hour, min, sec};
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new long[]{0, 0, 0, 0};

    }

}
