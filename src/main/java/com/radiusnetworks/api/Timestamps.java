package com.radiusnetworks.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one timestamp format used in the JSON sent to and received from the Radius
 * servers: ISO-8601 with milliseconds and a zone offset, written in UTC
 * (e.g. {@code 2015-03-18T14:05:09.123Z}).
 */
public final class Timestamps
{
    public static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private Timestamps()
    {
    }

    /**
     * SimpleDateFormat is not thread safe, so each call gets its own.
     */
    private static SimpleDateFormat newFormat()
    {
        SimpleDateFormat format = new SimpleDateFormat(ISO_8601_FORMAT, Locale.US);
        format.setTimeZone(UTC);
        format.setLenient(false);
        return format;
    }

    /**
     * @return the date formatted as an ISO-8601 timestamp, or null for a null date
     */
    public static String valueOf(final Date date)
    {
        if (null == date)
        {
            return null;
        }
        return newFormat().format(date);
    }

    /**
     * @return the time of the calendar formatted as an ISO-8601 timestamp, or null for
     * a null calendar
     */
    public static String valueOf(final Calendar calendar)
    {
        if (null == calendar)
        {
            return null;
        }
        return valueOf(calendar.getTime());
    }

    /**
     * Parses a timestamp written by {@link #valueOf(Date)} (any zone offset is accepted).
     */
    public static Date parseDate(final String timestamp) throws ParseException
    {
        if (null == timestamp)
        {
            throw new ParseException("timestamp cannot be null", 0);
        }
        return newFormat().parse(timestamp);
    }

    /**
     * Parses a timestamp written by {@link #valueOf(Date)} into a calendar.
     */
    public static Calendar parseCalendar(final String timestamp) throws ParseException
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parseDate(timestamp));
        return calendar;
    }
}
