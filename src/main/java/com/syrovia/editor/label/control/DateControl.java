/*
 * Shows a date and time as text that cannot be typed into. The displayed instant is mDate, or the
 * current time when mDate is null, shifted by the day and hour offsets and formatted with the date
 * and time patterns joined by a space. New instants arrive through onDateTimeChanged. It compares
 * the shown text before and after, and only when asked to refresh and the text has changed does it
 * raise a change on the pShownDateTime marker property.
 */
package com.syrovia.editor.label.control;

import android.text.TextUtils;

import com.syrovia.editor.DzFactory;
import com.syrovia.editor.DzProperty;
import com.syrovia.editor.DzProvider;
import com.syrovia.editor.DzSerializer;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.utils.DateTimeChanged;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间控件：显示当前日期时间（加上日、小时偏移），格式为日期格式和时间格式（SimpleDateFormat 模式）。
 */
public class DateControl extends TextControl implements DateTimeChanged.IDateTimeChangedObserver {
    public static final DzProperty pDateFormat = new DzProperty(DateControl.class, "dateFormat", "yyyy-MM-dd", 4226);
    public static final DzProperty pTimeFormat = new DzProperty(DateControl.class, "timeFormat", "", 4226);
    /** 日期偏移（天） */
    public static final DzProperty pDateOffset = new DzProperty(DateControl.class, "dateOffset", 0, 4226);
    /** 时间偏移（小时） */
    public static final DzProperty pHourOffset = new DzProperty(DateControl.class, "hourOffset", 0, 4226);
    /** 标记显示的日期时间已改变（不保存） */
    public static final DzProperty pShownDateTime = new DzProperty(BaseControl.__DummyClass.class, "__DateTime", "", 130);

    /**
     * Registers the control under the tag name Time. The environment passed in is cast to
     * EnvironmentManager.
     */
    protected static final DzFactory.ClassCreator CREATOR = new DzFactory.ClassCreator(DateControl.class, new DzSerializer.DzSerializeClass() {
        @Override
        public String getTagName() {
            return "Time";
        }

        @Override
        public Object createInstance(DzSerializer.DzEnvironment environment) {
            return new DateControl((EnvironmentManager) environment);
        }
    });

    /** 显示的时刻，null 时为当前时刻 */
    protected Date mDate = null;

    public DateControl(EnvironmentManager environment) {
        super(environment);
    }

    @Override
    public DzFactory.ClassCreator getCreator() {
        return CREATOR;
    }

    public String getDateFormat() {
        return getString(pDateFormat);
    }

    public boolean setDateFormat(String format) {
        return setString(pDateFormat, format);
    }

    public String getTimeFormat() {
        return getString(pTimeFormat);
    }

    public boolean setTimeFormat(String format) {
        return setString(pTimeFormat, format);
    }

    public int getDateOffset() {
        return getInteger(pDateOffset);
    }

    public boolean setDateOffset(int days) {
        return setInteger(pDateOffset, days);
    }

    public int getHourOffset() {
        return getInteger(pHourOffset);
    }

    public boolean setHourOffset(int hours) {
        return setInteger(pHourOffset, hours);
    }

    /**
     * 格式化后的日期时间。两种格式都为空时只显示日期。
     */
    public String formatDateTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date == null ? new Date() : date);
        // Offsets are applied with Calendar.add, so rollover is handled: the last day of a month
        // plus one day becomes the first day of the next month, and an hour offset of -3 at 01:00
        // gives 22:00 of the previous day.
        calendar.add(Calendar.DAY_OF_MONTH, getDateOffset());
        calendar.add(Calendar.HOUR_OF_DAY, getHourOffset());
        String dateFormat = getDateFormat(), timeFormat = getTimeFormat();
        String pattern;
        // Empty formats fall back. Both empty uses the default date pattern, one empty uses only
        // the other, and both set gives for example yyyy-MM-dd HH:mm.
        if (TextUtils.isEmpty(dateFormat) && TextUtils.isEmpty(timeFormat)) pattern = (String) pDateFormat.DefValue;
        else if (TextUtils.isEmpty(timeFormat)) pattern = dateFormat;
        else if (TextUtils.isEmpty(dateFormat)) pattern = timeFormat;
        else pattern = dateFormat + " " + timeFormat;
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(calendar.getTime());
        } catch (IllegalArgumentException e) {
            return new SimpleDateFormat((String) pDateFormat.DefValue, Locale.getDefault()).format(calendar.getTime());
        }
    }

    @Override
    public String getShownContent() {
        return formatDateTime(mDate);
    }

    @Override
    public boolean isShownContentEmpty() {
        // Never empty, because some instant is always formatted.
        return false;
    }

    @Override
    public String getEmptyContent() {
        return "";
    }

    @Override
    public boolean canInputContent() {
        return false;
    }

    @Override
    public void onDateTimeChanged(Date date, boolean refreshView, boolean fromUser) {
        // Both texts use the current formats and offsets, so only a visible change raises a
        // notification. With pattern yyyy-MM-dd, a new instant on the same day gives equal texts
        // and nothing is raised.
        String oldText = getShownContent();
        // The instant is stored even when refreshView is false, so a later draw shows it without
        // any notification.
        mDate = date;
        String newText = getShownContent();
        if (refreshView && !newText.equals(oldText)) {
            onInternalPropertyChanged();
            onPropertyChanged(pShownDateTime, oldText, newText, DzProvider.ChangedType.Set);
        }
    }
}
