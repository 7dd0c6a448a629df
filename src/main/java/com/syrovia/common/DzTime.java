package com.syrovia.common;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间相关函数。
 */
public class DzTime {
    public static final DzLog Log = DzLog.getLog(("DzCommon"));

    /**
     * 日期时间格式。
     */
    public enum TimeFormat {
        /**
         * Each constant holds one shared formatter built with the default locale and time zone, so
         * all parsing and formatting here uses local time.
         */
        Year		(new SimpleDateFormat("yyyy")),					// 年
        Month		(new SimpleDateFormat("yyyy-MM")),				// 月
        Day			(new SimpleDateFormat("yyyy-MM-dd")),			// 日
        Minute		(new SimpleDateFormat("yyyy-MM-dd HH:mm")),		// 分
        Second		(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")),	// 秒
        MilliSecond	(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")),	// 毫秒
        Time		(new SimpleDateFormat("HH:mm"));				// 时分

        public final SimpleDateFormat timeFormat;

        private TimeFormat(String pattern) {
            timeFormat = new SimpleDateFormat(pattern);
        }
        private TimeFormat(SimpleDateFormat format) { this.timeFormat = format; }

        /**
         * Returns the pattern, not the constant name; the log lines below print this.
         */
        @Override
        public String toString() { return timeFormat.toPattern(); }
    }

    /**
     * 获取当前时间，格式为 "yyyy-MM-dd HH:mm:ss" 的字符串。
     *
     * @return 时间字符串。如果出错，返回空
     */
    public static String getShownNowTime() {
        return getShownTime(new Date());
    }

    /**
     * 获取当前时间，格式为指定的格式的字符串。
     *
     * @param format 返回的日期格式
     * @return 时间字符串。如果出错，返回空
     */
    public static String getShownNowTime(TimeFormat format) {
        return getShownTime(new Date(), format);
    }

    /**
     * 获取当前时间，格式为指定的格式的字符串。
     *
     * @param pattern 返回的日期格式
     * @return 时间字符串。如果出错，返回空
     */
    public static String getShownNowTime(String pattern) {
        return getShownTime(new Date(), pattern);
    }

    /**
     * 获取指定时间，格式为 "yyyy-MM-dd HH:mm:ss" 的字符串。
     *
     * @param date 待转换的日期值
     * @return 时间字符串。如果出错，返回空
     */
    public static String getShownTime(Date date) {
        return getShownTime(date, TimeFormat.Second);
    }

    /**
     * 获取指定时间，格式为指定的格式的字符串。
     *
     * @param date 待转换的日期值
     * @param format 返回的日期格式
     * @return 时间字符串。如果出错，返回空
     */
    public static String getShownTime(Date date, TimeFormat format) {
        // A null date gives null without logging; formatting errors are logged and also give null,
        // so callers cannot tell the two apart.
        if (date == null) return null;
        try {
            synchronized (format.timeFormat) {
                return format.timeFormat.format(date);
            }
        } catch (Exception e) {
            Log.e("", "DzTime.getShownTime(%s, %s) failed for %s", date, format.toString(), e.toString());
            return null;
        }
    }

    /**
     * 获取指定时间，格式为 "yyyy-MM-dd HH:mm:ss" 的字符串。
     *
     * @param time 待转换的时间值
     * @return 时间字符串。如果出错，返回空
     */
    public static String getShownTime(long time) {
        return getShownTime(time, TimeFormat.Second);
    }

    /**
     * 获取指定时间，格式为指定的格式的字符串。
     *
     * @param time 待转换的时间值
     * @param format 返回的日期格式
     * @return 时间字符串。如果出错，返回空
     */
    public static String getShownTime(long time, TimeFormat format) {
        // time is milliseconds since the epoch, as Date takes it.
        return getShownTime(new Date(time), format);
    }

    /**
     * 获取指定时间，格式为指定的格式的字符串。
     *
     * @param date 待转换的日期值
     * @param pattern 返回的日期格式
     * @return 时间字符串。如果出错，返回空
     */
    public static String getShownTime(Date date, String pattern) {
        if (date == null) return null;
        try {
            // A bad pattern makes this constructor throw, which is caught below, so the result is
            // null.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            return format.format(date);
        } catch (Exception e) {
            Log.e("", "DzTime.getShownTime(%s, %s) failed for %s", date, pattern, e.toString());
            return null;
        }
    }

    /**
     * 根据指定字符串和指定格式，转换成时间。
     *
     * @param time 时间的字符串值
     * @return 转换后的时间值。如果出错，则返回空
     */
    public static Date valueOf(String time) {
        return valueOf(time, TimeFormat.Second);
    }

    /**
     * 根据指定字符串和指定格式，转换成时间。
     *
     * @param time 时间的字符串值
     * @param format 时间的格式
     * @return 转换后的时间值。如果出错，则返回空
     */
    public static Date valueOf(String time, TimeFormat format) {
        // Null or empty input returns null without logging. parse reads from the start and ignores
        // trailing text, so with Day a full timestamp parses to local midnight of that day.
        // Parsing is lenient by default, so out-of-range fields roll over instead of failing.
        if (TextUtils.isEmpty(time)) return null;
        try {
            synchronized (format.timeFormat) {
                return format.timeFormat.parse(time);
            }
        } catch (Exception e) {
            Log.e("", "DzTime.valueOf(%s, %s) failed for %s", time, format.toString(), e.toString());
            return null;
        }
    }

    /**
     * 根据指定字符串和指定格式，转换成时间。
     *
     * @param time 时间的字符串值
     * @param pattern 时间的格式
     * @return 转换后的时间值。如果出错，则返回空
     */
    public static Date valueOf(String time, String pattern) {
        if (TextUtils.isEmpty(time)) return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            return format.parse(time);
        } catch (Exception e) {
            Log.e("", "DzTime.valueOf(%s, %s) failed for %s", time, pattern, e.toString());
            return null;
        }
    }

    /**
     * 根据当前的系统日期，生成一个本地的token。c1为 yyyyMMdd 形式的整数，c2为当前的日加上按 c1%3 选取的常量，
     * 结果为 (c1 ^ c2) % 100000000。
     *
     * @return token值
     */
    public static int getToken() {
        Calendar calendar = Calendar.getInstance();
        int year    = calendar.get(Calendar.YEAR);
        int month   = calendar.get(Calendar.MONTH) + 1;
        int day     = calendar.get(Calendar.DATE);

        // c1 is the local date as an eight-digit number in yyyyMMdd form, so the token changes at
        // local midnight.
        int c1  = year * 10000 + month * 100 + day;
        int c2  = day + (c1 % 3 == 1 ? 2311521 : (c1 % 3 == 2 ? 4546851 : 1193046));
        // Both operands are positive, so the XOR is non-negative and the modulo keeps the token to
        // at most eight digits.
        return  ((c1) ^ (c2)) % (100000000);
    }

    /**
     * 判断指定时间是否不早于另一时间。
     *
     * @param time1 指定时间字符串
     * @param time2 指定时间字符串
     * @return 如果指定时间time1大于或等于time2，则返回true, 否则返回false
     */
    public static boolean diffDate(String time1, String time2) {
        return diffDate(time1, time2, TimeFormat.Day);
    }

    /**
     * 判断指定时间是否不早于另一时间。
     *
     * @param time1  指定时间字符串
     * @param time2  指定时间字符串
     * @param format 时间比较的格式（根据该格式计算时间差值）
     * @return 如果指定时间time1大于或等于time2，则返回true, 否则返回false
     */
    public static boolean diffDate(String time1, String time2, TimeFormat format) {
        Date date1 = valueOf(time1, format);
        Date date2 = valueOf(time2, format);
        // False when either string fails to parse, so an unparsable time1 never counts as later.
        // Equal times give true.
        return (date1 != null) & (date2 != null) && (date1.getTime() >= date2.getTime());
    }

    /**
     * 获取两个时间之间的间隔。
     *
     * @param time1 指定时间字符串
     * @param time2 指定时间字符串
     * @return time1 与 time2 相差的天数（取最接近的整数）。如果出错，返回0
     */
    public static int getTimeDifference(String time1, String time2) {
        try {
            Date date1 = valueOf(time1, TimeFormat.Day);
            Date date2 = valueOf(time2, TimeFormat.Day);
            // The millisecond difference is divided by 86,400,000 and rounded, so a daylight-saving
            // hour does not change the count. If time1 is three
            // days after time2, the result is 3; if it is one day before, the result is -1. A
            // parse failure also gives 0, the same as for equal days.
            if ((date1 != null) & (date2 != null))
                return (int) Math.round(((double) date1.getTime() - date2.getTime()) / (1000 * 60 * 60 * 24));
        } catch (Exception e) {
            Log.e("", "DzTime.getTimeDifference(%s, %s) failed for %s", time1, time2, e.toString());
        }
        return 0;
    }

    /**
     * 按分钟 规则化时间。
     *
     * @param time    指定时间字符串
     * @param minutes 分钟数
     * @return 规则化后的时间字符串。如果出错，则返回空字符串
     */
    public static String regulationByMinute(String time, int minutes) {
        String regulationTime = "";
        if (!TextUtils.isEmpty(time))
            try {
                Date date = valueOf(time);
                if (date != null) {
                    // Whole seconds are shifted, and dividing by 1000 first drops any millisecond
                    // part. minutes * 60 is int arithmetic, so minutes must stay within about
                    // ±35.7 million. Example: 10:20:00 with minutes 45 gives 11:05:00.
                    date.setTime(((date.getTime() / 1000) + (minutes * 60)) * 1000);
                    regulationTime = getShownTime(date);   // 规则化成yyyy-MM-dd HH:mm:ss
                }
            } catch (Exception e) {
                Log.e("", "DzTime.regulationByMinute(%s, %d) failed for %s", time, minutes, e.toString());
            }
        return regulationTime;
    }

    /**
     * 按天 规则化时间。
     *
     * @param time 指定时间字符串
     * @param days 天数
     * @return 规则化后的时间字符串。如果出错，则返回空字符串
     */
    public static String regulationByDay(String time, int days) {
        String regulationTime = "";
        if (!TextUtils.isEmpty(time))
            try {
                Date date = valueOf(time);
                if (date != null) {
                    // days * 3600 * 24 is int arithmetic and overflows beyond about ±24,855 days.
                    // The shift is in absolute seconds, so across a daylight-saving change the
                    // shown clock time moves by an hour.
                    date.setTime(((date.getTime() / 1000) + (days * 3600 * 24)) * 1000);
                    regulationTime = getShownTime(date);    // 规则化成yyyy-MM-dd HH:mm:ss
                }
            } catch (Exception e) {
                Log.e("", "DzTime.regulationByDay(%s, %d) failed for %s", time, days, e.toString());
            }
        return regulationTime;
    }

    /**
     * 比较两个日期。
     *
     * @param lhs 第一个日期字符串
     * @param rhs 第二个日期字符串
     * @param ignoreCase 是否按升序比较
     * @return <0，等于0或者>0
     */
    public static int compareTo(String lhs, String rhs, boolean ignoreCase) {
        return compareTo(lhs, rhs, ignoreCase, null);
    }

    /**
     * 比较两个日期。
     *
     * @param lhs 第一个日期字符串
     * @param rhs 第二个日期字符串
     * @param ignoreCase 是否按升序比较
     * @param format 时间比较的格式（根据该格式计算时间差值）
     * @return <0，等于0或者>0
     */
    public static int compareTo(String lhs, String rhs, boolean ignoreCase, TimeFormat format) {
        // ignoreCase sets the direction. When true, order is ascending and null comes first; when
        // false, both the order and the place of null are reversed.
        if (lhs == null) {
            return rhs == null ? 0 : (ignoreCase ? -1 : 1);
        } else if (rhs == null) {
            return ignoreCase ? 1 : -1;
        }

        if (format == null) {
            // The default pattern needs milliseconds; strings without them fail to parse and fall
            // through to the checks below.
            format = TimeFormat.MilliSecond;
        }

        Date lhd = valueOf(lhs, format);
        Date rhd = valueOf(rhs, format);
        if (lhd != null) {
            if (rhd != null) {
                int ret = lhd.compareTo(rhd);
                // The result is clamped to -1, 0 or 1, and negated when ignoreCase is false.
                return ignoreCase ? (ret < 0 ? -1 : ret > 0 ? 1 : 0) : (ret > 0 ? -1 : ret < 0 ? 1 : 0);
            } else {
                // When ignoreCase is true, a string that parses sorts after one that does not.
                return ignoreCase ? 1 : -1;
            }
        } else if (rhd != null) {
            return ignoreCase ? -1 : 1;
        }

        // Only when neither side parses does the comparison fall back to
        // DzString.enhanceCompareTo.
        return DzString.enhanceCompareTo(lhs, rhs, ignoreCase);
    }

    public String convertTimeString(String str, TimeFormat srcFormat, TimeFormat dstFormat) {
        // Returns null for blank input or a null format, and also when str does not parse, because
        // getShownTime returns null for a null date.
        if ((srcFormat == null) || (dstFormat == null) || DzString.isTrimEmpty(str)) return null;

        return getShownTime(valueOf(str, srcFormat), dstFormat);
    }
}
