/*
 * Compares, parses, formats and converts points in time across java.util Date, Calendar and
 * TimeZone, Joda DateTime and DateTimeZone, and java.time LocalDateTime, ZonedDateTime and ZoneId.
 * Most cross-library conversions reduce the source to epoch milliseconds plus a zone, translate
 * the zone with the zone-conversion helpers, and rebuild the target from both. The zone-conversion
 * helpers pass null through unchanged. The millis-based builders replace a null zone with the JVM
 * default through the checkOnNull methods, so in most paths a missing zone becomes the system
 * default. No state is shared; each parse or format call builds its own SimpleDateFormat.
 */
package com.belvodex.istf.exec.commons.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

public final class DateUtils {

    /**
     * True when both references are the same, which covers both being null, or when both are
     * non-null with the same epoch millis; a null paired with a non-null gives false.
     */
    public static boolean equal(Date d1, Date d2) {
        return d1 == d2 || (d1 != null && d2 != null && d1.getTime() == d2.getTime());
    }

    /**
     * Joda isEqual compares only the instant, so the same moment expressed in two different zones
     * counts as equal.
     */
    public static boolean equal(DateTime d1, DateTime d2) {
        return d1 == d2 || (d1 != null && d2 != null && d1.isEqual(d2));
    }

    /**
     * For LocalDateTime, isEqual compares the local date and time fields; no zone takes part.
     */
    public static boolean equal(LocalDateTime d1, LocalDateTime d2) {
        return d1 == d2 || (d1 != null && d2 != null && d1.isEqual(d2));
    }

    /**
     * isEqual compares instants, so 12:00+01:00 and 11:00Z are equal here even though equals would
     * also compare the zones.
     */
    public static boolean equal(ZonedDateTime d1, ZonedDateTime d2) {
        return d1 == d2 || (d1 != null && d2 != null && d1.isEqual(d2));
    }

    /**
     * The ordering cases dereference d1 and throw on a null d1, while EQUAL and NOT_EQUAL go
     * through equal and accept nulls; a null cmpOperation throws at the switch. BEFORE_OR_EQUAL is
     * computed as "not after", so identical times satisfy it.
     */
    public static boolean compareDates(LocalDateTime d1, LocalDateTime d2, DateCmpOperation cmpOperation) {
        switch (cmpOperation) {
            case BEFORE:
                return d1.isBefore(d2);
            case BEFORE_OR_EQUAL:
                return !d1.isAfter(d2);
            case AFTER:
                return d1.isAfter(d2);
            case AFTER_OR_EQUAL:
                return !d1.isBefore(d2);
            case EQUAL:
                return DateUtils.equal(d1, d2);
            case NOT_EQUAL:
                return !DateUtils.equal(d1, d2);
            default:
                // Reached only for a constant not listed in the cases above.
                throw new IllegalArgumentException(String.format("Unknown DateCmpOperation '%s'", cmpOperation));
        }
    }

    /**
     * Turns the checked ParseException into an unchecked RuntimeException and keeps the original
     * as its cause.
     */
    public static Date parseDate(String dateSource, String datePattern, TimeZone timeZone, Locale locale) {
        try {
            return parseDateWithParseException(dateSource, datePattern, timeZone, locale);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public static Date parseDateWithParseException(String dateSource, String datePattern, TimeZone timeZone, Locale locale)
            throws ParseException {
        // A new SimpleDateFormat per call keeps this non-thread-safe class from being shared. A
        // null locale falls back to the default locale, and a null timeZone leaves the formatter
        // in the default zone.
        DateFormat dateFormat = locale != null ? new SimpleDateFormat(datePattern, locale) : new SimpleDateFormat(datePattern);
        if (timeZone != null) {
            dateFormat.setTimeZone(timeZone);
        }
        // DateFormat.parse(String) starts at the beginning and need not consume the whole text, so
        // trailing characters after a valid date are ignored.
        return dateFormat.parse(dateSource);
    }

    public static String formatDate(Date date, String datePattern, TimeZone timeZone, Locale locale) {
        DateFormat dateFormat = locale != null ? new SimpleDateFormat(datePattern, locale) : new SimpleDateFormat(datePattern);
        if (timeZone != null) {
            dateFormat.setTimeZone(timeZone);
        }
        return dateFormat.format(date);
    }

    public static DateTime parseJodaDateTime(String dateTimeSource, DateTimeFormatter dateTimeFormatter) {
        return DateTime.parse(dateTimeSource, dateTimeFormatter);
    }

    public static String formatJodaDateTime(DateTime dateTime, DateTimeFormatter dateTimeFormatter) {
        return dateTime.toString(dateTimeFormatter);
    }

    public static LocalDateTime parseLocalDateTime(String dateTimeSource, java.time.format.DateTimeFormatter dateTimeFormatter) {
        return LocalDateTime.parse(dateTimeSource, dateTimeFormatter);
    }

    public static String formatLocalDateTime(LocalDateTime dateTime, java.time.format.DateTimeFormatter dateTimeFormatter) {
        return dateTime.format(dateTimeFormatter);
    }

    public static ZonedDateTime parseZonedDateTime(String dateTimeSource, java.time.format.DateTimeFormatter dateTimeFormatter) {
        return ZonedDateTime.parse(dateTimeSource, dateTimeFormatter);
    }

    public static String formatZonedDateTime(ZonedDateTime dateTime, java.time.format.DateTimeFormatter dateTimeFormatter) {
        return dateTime.format(dateTimeFormatter);
    }

    /**
     * These three defaulting helpers are what the millis-based builders below call, so a null zone
     * passed to those builders means the JVM default zone.
     */
    public static TimeZone checkOnNullTimeZone(TimeZone timeZone) {
        return timeZone != null ? timeZone : TimeZone.getDefault();
    }

    public static DateTimeZone checkOnNullJodaDateTimeZone(DateTimeZone dateTimeZone) {
        return dateTimeZone != null ? dateTimeZone : DateTimeZone.getDefault();
    }

    public static ZoneId checkOnNullZoneId(ZoneId zoneId) {
        return zoneId != null ? zoneId : ZoneId.systemDefault();
    }

    /**
     * Unlike the checkOnNull helpers, these converters return null for null input and leave the
     * defaulting decision to the caller.
     */
    public static DateTimeZone convertTimeZoneToJodaDateTimeZone(TimeZone timeZone) {
        return timeZone != null ? DateTimeZone.forTimeZone(timeZone) : null;
    }

    public static TimeZone convertJodaDateTimeZoneToTimeZone(DateTimeZone dateTimeZone) {
        return dateTimeZone != null ? dateTimeZone.toTimeZone() : null;
    }

    public static ZoneId convertTimeZoneToZoneId(TimeZone timeZone) {
        return timeZone != null ? timeZone.toZoneId() : null;
    }

    public static TimeZone convertZoneIdToTimeZone(ZoneId zoneId) {
        return zoneId != null ? TimeZone.getTimeZone(zoneId) : null;
    }

    /**
     * Matching by ID is tried first. If java.time rejects the Joda ID, ZoneId.of throws
     * DateTimeException and the zone is converted through java.util.TimeZone instead.
     */
    public static ZoneId convertJodaDateTimeZoneToZoneId(DateTimeZone dateTimeZone) {
        if (dateTimeZone == null) {
            return null;
        }
        try {
            return ZoneId.of(dateTimeZone.getID());
        } catch (DateTimeException e) {
            return dateTimeZone.toTimeZone().toZoneId();
        }
    }

    /**
     * This mirrors the Joda-to-ZoneId conversion. DateTimeZone.forID throws
     * IllegalArgumentException for an ID Joda does not know, and the fallback then goes through
     * java.util.TimeZone.
     */
    public static DateTimeZone convertZoneIdToJodaDateTimeZone(ZoneId zoneId) {
        if (zoneId == null) {
            return null;
        }
        try {
            return DateTimeZone.forID(zoneId.getId());
        } catch (IllegalArgumentException e) {
            return DateTimeZone.forTimeZone(TimeZone.getTimeZone(zoneId));
        }
    }

    /**
     * Calendar.getInstance starts at the current time in the default zone and locale; the zone is
     * replaced only when one is given.
     */
    public static Calendar createCalendar(TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();
        if (timeZone != null) {
            calendar.setTimeZone(timeZone);
        }
        return calendar;
    }

    /**
     * The calendar fields reflect epochMillis as seen in the given zone, or in the default zone
     * when timeZone is null.
     */
    public static Calendar createCalendar(long epochMillis, TimeZone timeZone) {
        Calendar calendar = createCalendar(timeZone);
        calendar.setTimeInMillis(epochMillis);
        return calendar;
    }

    public static DateTime convertMillisToJodaDateTime(long epochMillis, DateTimeZone dateTimeZone) {
        DateTimeZone updatedZone = checkOnNullJodaDateTimeZone(dateTimeZone);
        return new DateTime(epochMillis, updatedZone);
    }

    public static long convertJodaDateTimeToMillis(DateTime dateTime) {
        return dateTime.getMillis();
    }

    /**
     * Java.time epoch conversion: the millis are read as a UTC instant and then shown as
     * wall-clock time in the zone, which is the default zone when zoneId is null.
     */
    public static LocalDateTime convertMillisToLocalDateTime(long epochMillis, ZoneId zoneId) {
        ZoneId updatedZoneId = checkOnNullZoneId(zoneId);
        Instant utcInstant = Instant.ofEpochMilli(epochMillis);
        return LocalDateTime.ofInstant(utcInstant, updatedZoneId);
    }

    /**
     * atZone resolves ambiguous wall times. In a one-hour spring-forward gap, 02:30 becomes 03:30;
     * in an overlap, the earlier offset is chosen.
     */
    public static long convertLocalDateTimeToMillis(LocalDateTime dateTime, ZoneId zoneId) {
        ZoneId updatedZoneId = checkOnNullZoneId(zoneId);
        ZonedDateTime zonedDateTime = dateTime.atZone(updatedZoneId);
        return convertZonedDateTimeToMillis(zonedDateTime);
    }

    public static ZonedDateTime convertMillisToZonedDateTime(long epochMillis, ZoneId zoneId) {
        ZoneId updatedZoneId = checkOnNullZoneId(zoneId);
        Instant utcInstant = Instant.ofEpochMilli(epochMillis);
        return ZonedDateTime.ofInstant(utcInstant, updatedZoneId);
    }

    public static long convertZonedDateTimeToMillis(ZonedDateTime dateTime) {
        return dateTime.toInstant().toEpochMilli();
    }

    /**
     * The result holds the wall-clock time in the DateTime's own zone, with the zone itself
     * dropped.
     */
    public static LocalDateTime convertJodaDateTimeToLocalDateTime(DateTime dateTime) {
        ZoneId zoneId = convertJodaDateTimeZoneToZoneId(dateTime.getZone());
        return convertMillisToLocalDateTime(dateTime.getMillis(), zoneId);
    }

    /**
     * The zone is defaulted once so that the millis and the Joda zone are derived from the same
     * zone.
     */
    public static DateTime convertLocalDateTimeToJodaDateTime(LocalDateTime localDateTime, ZoneId zoneId) {
        ZoneId updatedZoneId = checkOnNullZoneId(zoneId);
        long epochMillis = convertLocalDateTimeToMillis(localDateTime, updatedZoneId);
        DateTimeZone dateTimeZone = convertZoneIdToJodaDateTimeZone(updatedZoneId);
        return convertMillisToJodaDateTime(epochMillis, dateTimeZone);
    }

    public static ZonedDateTime convertJodaDateTimeToZonedDateTime(DateTime dateTime) {
        ZoneId zoneId = convertJodaDateTimeZoneToZoneId(dateTime.getZone());
        return convertMillisToZonedDateTime(dateTime.getMillis(), zoneId);
    }

    /**
     * The Joda result keeps both the instant and the zone, with the zone mapped through its ID
     * where Joda knows it.
     */
    public static DateTime convertZonedDateTimeToJodaDateTime(ZonedDateTime zonedDateTime) {
        long epochMillis = convertZonedDateTimeToMillis(zonedDateTime);
        DateTimeZone dateTimeZone = convertZoneIdToJodaDateTimeZone(zonedDateTime.getZone());
        return convertMillisToJodaDateTime(epochMillis, dateTimeZone);
    }

    /**
     * Neither the Calendar conversions nor the Calendar-building helpers carry over calendar
     * system or locale; only the instant and the zone are transferred.
     */
    public static DateTime convertCalendarToJodaDateTime(Calendar calendar) {
        DateTimeZone dateTimeZone = convertTimeZoneToJodaDateTimeZone(calendar.getTimeZone());
        return convertMillisToJodaDateTime(calendar.getTimeInMillis(), dateTimeZone);
    }

    public static Calendar convertJodaDateTimeToCalendar(DateTime dateTime) {
        long epochMillis = convertJodaDateTimeToMillis(dateTime);
        TimeZone timeZone = convertJodaDateTimeZoneToTimeZone(dateTime.getZone());
        return createCalendar(epochMillis, timeZone);
    }

    public static LocalDateTime convertCalendarToLocalDateTime(Calendar calendar) {
        ZoneId zoneId = convertTimeZoneToZoneId(calendar.getTimeZone());
        // Unlike the other LocalDateTime paths, this one passes the zone straight to ofInstant
        // without defaulting it, so it depends on the calendar having a non-null zone.
        return LocalDateTime.ofInstant(calendar.toInstant(), zoneId);
    }

    /**
     * With a null zoneId, the millis are computed in the default zone and convertZoneIdToTimeZone
     * returns null, so createCalendar also keeps the default zone and the two stay consistent.
     */
    public static Calendar convertLocalDateTimeToCalendar(LocalDateTime dateTime, ZoneId zoneId) {
        long epochMillis = convertLocalDateTimeToMillis(dateTime, zoneId);
        TimeZone timeZone = convertZoneIdToTimeZone(zoneId);
        return createCalendar(epochMillis, timeZone);
    }

    public static ZonedDateTime convertCalendarToZonedDateTime(Calendar calendar) {
        ZoneId zoneId = convertTimeZoneToZoneId(calendar.getTimeZone());
        return ZonedDateTime.ofInstant(calendar.toInstant(), zoneId);
    }

    public static Calendar convertZonedDateTimeToCalendar(ZonedDateTime dateTime) {
        long epochMillis = convertZonedDateTimeToMillis(dateTime);
        TimeZone timeZone = convertZoneIdToTimeZone(dateTime.getZone());
        return createCalendar(epochMillis, timeZone);
    }

    /**
     * TimeUnit truncates toward zero, so 1,999,999 ns becomes 1 ms.
     */
    public static long convertNanosToMillis(long nanos) {
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }

    /**
     * TimeUnit saturates on overflow to Long.MAX_VALUE or Long.MIN_VALUE instead of wrapping.
     */
    public static long convertMillisToNanos(long millis) {
        return TimeUnit.MILLISECONDS.toNanos(millis);
    }

    /**
     * Because this value comes from System.nanoTime, it is milliseconds from an arbitrary origin
     * rather than epoch time; only the difference between two calls has meaning.
     */
    public static long getCurrentSystemTime() {
        long nanoTime = GenUtils.getSystemNanoTime();
        return convertNanosToMillis(nanoTime);
    }

    public static LocalDateTime getCurrentDateTime() {
        // Setting MILLI_OF_SECOND to 0 sets the whole nano field to zero, so 10:15:30.123456 in
        // the default zone becomes 10:15:30.
        return LocalDateTime.now().with(ChronoField.MILLI_OF_SECOND, 0);
    }
}
