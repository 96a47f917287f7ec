/*
 * Converts between java.util.Date, Instant, LocalDateTime, LocalDate, LocalTime and ZonedDateTime,
 * and formats and parses them as text with a fixed set of patterns. Formatters for the known
 * patterns are built once into static fields. ofDateTimePattern, ofTimePattern and ofDatePattern
 * hand those out and build a new formatter for any other pattern. Most overloads without a zone
 * argument fill in the JVM default zone, read on each call through getDefaultZoneId, and most
 * methods named Utc fill in ZoneOffset.UTC. The generic parse method inspects a string's
 * separators to pick a reader and then converts to the requested class; parseIso,
 * parseIsoZonedDateTime and parseIsoToInstant delegate to it.
 */
package com.brasavo.carpark;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Date;
import java.util.Objects;

/**
 * All members are static and the constructor is private, so the class is only used through its
 * static methods.
 */
public class DateUtil {

    private DateUtil(){

    }

    /**
     * parse looks for the T separator, the space, the decimal point, the colon, the hyphen and a
     * trailing Z to decide how to read a string; the hyphen serves both as date separator and as
     * offset sign.
     */
    public static final char ISO_UTC_Z_CHAR = 'Z';
    public static final char ISO_DATE_TIME_SEPARATOR_T_CHAR = 'T';
    public static final char ISO_ZONE_X_CHAR = 'X';
    public static final char ISO_DATE_TIME_SEPARATOR_SPACE_CHAR = ' ';
    public static final char ISO_ZONE_PLUS_CHAR = '+';
    public static final char ISO_ZONE_MINUS_CHAR = '-';
    public static final char ISO_ZONE_ID_BRACKET_LEFT_CHAR = '[';

    public static final char ISO_NANO_SEC_POINT_CHAR = '.';

    public static final char ISO_TIME_COLON_CHAR = ':';
    public static final char ISO_DATE_SEPARATOR_CHAR = '-';

    /**
     * XXX prints the offset as +hh:mm, or the letter Z for a zero offset, and needs a value that
     * carries an offset, such as a ZonedDateTime; VV in the next pattern prints the zone id, e.g.
     * Europe/Paris.
     */
    public static final String ISO_8601_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";
    public static final String ISO_8601_VV_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX'['VV']'";
    public static final String ISO_T_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Here Z is a quoted literal: formatting prints the value's own wall-clock fields followed by
     * the letter Z and converts nothing to UTC, so the value passed in must already be UTC, as
     * formatUtc arranges.
     */
    public static final String ISO_UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String ISO_UTC_WITH_MILLIS_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String DATETIME_WITH_MILLIS_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    public static final String DATE_PATTERN = "yyyy-MM-dd";

    public static final String TIME_PATTERN = "HH:mm:ss";

    /**
     * Compact forms with no separators; parse cannot read them because it relies on separators,
     * but the pattern-taking methods can.
     */
    public static final String yyyyMMdd_PATTERN = "yyyyMMdd";
    public static final String yyyyMMddHHmmss_PATTERN = "yyyyMMddHHmmss";
    public static final String yyyyMMddHHmmssSSS_PATTERN = "yyyyMMddHHmmssSSS";
    public static final String HHmmss_PATTERN = "HHmmss";

    /**
     * Formatters for the pattern constants, assigned once in the static block below;
     * DateTimeFormatter is immutable, so these instances are shared across threads and calls.
     */
    public final static DateTimeFormatter ISO_8601_FORMATTER;

    public final static DateTimeFormatter ISO_T_FORMATTER;

    public final static DateTimeFormatter ISO_8601_VV_FORMATTER;

    public final static DateTimeFormatter ISO_UTC_FORMATTER;

    public final static DateTimeFormatter ISO_UTC_WITH_MILLIS_FORMATTER;

    public final static DateTimeFormatter DATETIME_FORMATTER;

    public final static DateTimeFormatter DATETIME_WITH_MILLIS_FORMATTER;

    public final static DateTimeFormatter DATE_FORMATTER;

    public final static DateTimeFormatter TIME_FORMATTER;

    public final static DateTimeFormatter yyyyMMdd_Formatter;

    public final static DateTimeFormatter yyyyMMddHHmmss_Formatter;

    public final static DateTimeFormatter yyyyMMddHHmmssSSS_Formatter;

    public final static DateTimeFormatter HHmmss_Formatter;

    static {

        // Each formatter comes from ofPattern, so it uses the default locale and the SMART
        // resolver style.
        ISO_8601_FORMATTER = DateTimeFormatter.ofPattern(ISO_8601_PATTERN);
        ISO_T_FORMATTER = DateTimeFormatter.ofPattern(ISO_T_PATTERN);
        ISO_8601_VV_FORMATTER = DateTimeFormatter.ofPattern(ISO_8601_VV_PATTERN);
        ISO_UTC_FORMATTER = DateTimeFormatter.ofPattern(ISO_UTC_PATTERN);
        ISO_UTC_WITH_MILLIS_FORMATTER = DateTimeFormatter.ofPattern(ISO_UTC_WITH_MILLIS_PATTERN);

        DATETIME_FORMATTER = DateTimeFormatter.ofPattern(DATETIME_PATTERN);
        DATETIME_WITH_MILLIS_FORMATTER = DateTimeFormatter.ofPattern(DATETIME_WITH_MILLIS_PATTERN);
        DATE_FORMATTER = DateTimeFormatter.ofPattern(DATE_PATTERN);
        TIME_FORMATTER = DateTimeFormatter.ofPattern(TIME_PATTERN);
        yyyyMMdd_Formatter = DateTimeFormatter.ofPattern(yyyyMMdd_PATTERN);
        yyyyMMddHHmmss_Formatter = DateTimeFormatter.ofPattern(yyyyMMddHHmmss_PATTERN);
        yyyyMMddHHmmssSSS_Formatter = DateTimeFormatter.ofPattern(yyyyMMddHHmmssSSS_PATTERN);
        HHmmss_Formatter = DateTimeFormatter.ofPattern(HHmmss_PATTERN);
    }

    /**
     * Zone-bound copy that can format an Instant directly, e.g. Instant.EPOCH becomes 1970-01-01
     * 00:00:00; without a zone the formatter could not read date fields from an Instant.
     */
    private static final DateTimeFormatter DATETIME_FORMATTER_WITH_UTC_ZONE = DATETIME_FORMATTER.withZone(ZoneOffset.UTC);

    /**
     * Captures the JVM default zone once, at class initialisation. Methods using it first compare
     * the current default with this captured zone and otherwise convert the value themselves, so a
     * later change of the default zone is still honoured.
     */
    private static final DateTimeFormatter DATETIME_FORMATTER_WITH_DEFAULT_ZONE = DATETIME_FORMATTER.withZone(ZoneId.systemDefault());

    /**
     * Date used when only a time of day is known: parseTimeToDate, the LocalTime toZonedDateTime
     * overloads and parse place such times on 1970-01-01.
     */
    public static final LocalDate epochDate = LocalDate.of(1970, 1, 1);

    /**
     * Midnight, used by parse when a date-only string has to become a LocalDateTime.
     */
    public static final LocalTime timeZero = LocalTime.of(0, 0, 0);

    /**
     * Read on every call rather than cached, so a change of the JVM default zone affects the next
     * call.
     */
    public static ZoneId getDefaultZoneId() {
        return ZoneId.systemDefault();
    }

    public static DateTimeFormatter ofDateTimePattern(String pattern) {

        // ISO_DATE_TIME reads and prints an optional offset and bracketed zone id after the date
        // and time.
        if (pattern == null || pattern.isEmpty()) {
            return DateTimeFormatter.ISO_DATE_TIME;
        }

        if (DATETIME_PATTERN.equals(pattern)) {
            return DATETIME_FORMATTER;
        }

        if (DATETIME_WITH_MILLIS_PATTERN.equals(pattern)) {
            return DATETIME_WITH_MILLIS_FORMATTER;
        }

        if (ISO_8601_PATTERN.equals(pattern)) {
            return ISO_8601_FORMATTER;
        }

        if (ISO_UTC_PATTERN.equals(pattern)) {
            return ISO_UTC_FORMATTER;
        }

        if (ISO_UTC_WITH_MILLIS_PATTERN.equals(pattern)) {
            return ISO_UTC_WITH_MILLIS_FORMATTER;
        }

        if (ISO_T_PATTERN.equals(pattern)) {
            return ISO_T_FORMATTER;
        }

        if (ISO_8601_VV_PATTERN.equals(pattern)) {
            return ISO_8601_VV_FORMATTER;
        }

        if (yyyyMMddHHmmssSSS_PATTERN.equals(pattern)) {
            return yyyyMMddHHmmssSSS_Formatter;
        }

        if (yyyyMMddHHmmss_PATTERN.equals(pattern)) {
            return yyyyMMddHHmmss_Formatter;
        }

        // Matching uses exact string equality, so a pattern differing only in case or spacing is
        // not cached and is rebuilt on each call.
        return DateTimeFormatter.ofPattern(pattern);

    }

    /**
     * Same lookup for time patterns: null or empty gives ISO_LOCAL_TIME, which accepts HH:mm with
     * optional seconds and fraction, and only TIME_PATTERN and HHmmss_PATTERN are cached.
     */
    public static DateTimeFormatter ofTimePattern(String pattern) {

        if (pattern == null || pattern.isEmpty()) {
            return DateTimeFormatter.ISO_LOCAL_TIME;
        }

        if (TIME_PATTERN.equals(pattern)) {
            return TIME_FORMATTER;
        }
        if (HHmmss_PATTERN.equals(pattern)) {
            return HHmmss_Formatter;
        }

        return DateTimeFormatter.ofPattern(pattern);
    }

    /**
     * Same lookup for date patterns: null or empty gives ISO_DATE, which also allows a trailing
     * offset, and only DATE_PATTERN and yyyyMMdd_PATTERN are cached.
     */
    public static DateTimeFormatter ofDatePattern(String pattern) {

        if (pattern == null || pattern.isEmpty()) {
            return DateTimeFormatter.ISO_DATE;
        }

        if (DATE_PATTERN.equals(pattern)) {
            return DATE_FORMATTER;
        }

        if (yyyyMMdd_PATTERN.equals(pattern)) {
            return yyyyMMdd_Formatter;
        }

        return DateTimeFormatter.ofPattern(pattern);
    }

    /**
     * 格式化时间,按指定时区
     *
     * @param localDateTime 时间
     * @param pattern       格式
     * @param zoneId        时区
     */
    public static String format(LocalDateTime localDateTime, String pattern, ZoneId zoneId) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        Objects.requireNonNull(pattern, "pattern cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        // atZone keeps the wall-clock fields and only attaches the zone, so nothing is converted:
        // 2020-05-24T15:56:15 with +09:00 and ISO_8601_PATTERN gives 2020-05-24T15:56:15+09:00.
        return localDateTime.atZone(zoneId).format(ofDateTimePattern(pattern));
    }

    public static String format(LocalDateTime localDateTime) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        // The fraction of the second is left out of the text, not rounded, so 15:56:15.999 prints
        // as 15:56:15.
        return localDateTime.format(DATETIME_FORMATTER);
    }

    /**
     * 格式化时间 格式中含时区Z 或者时区偏移量X 时按默认时区格式化
     *
     * @param localDateTime 时间
     * @param pattern       格式
     */
    public static String format(LocalDateTime localDateTime, String pattern) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        Objects.requireNonNull(pattern, "pattern cannot be null");

        // Offset letters need a zone to format, and a bare LocalDateTime would throw. Any 'Z', 'X',
        // 'x', 'z', 'O' or 'V' in the pattern text, quoted or not, sends it through the default zone.
        // ISO_UTC_PATTERN, whose 'Z' is a literal, goes this way too.
        if (pattern.lastIndexOf(ISO_UTC_Z_CHAR) > -1 || pattern.lastIndexOf(ISO_ZONE_X_CHAR) > -1
                || pattern.indexOf('x') > -1 || pattern.indexOf('z') > -1
                || pattern.indexOf('O') > -1 || pattern.indexOf('V') > -1) {
            return format(localDateTime, pattern, getDefaultZoneId());
        }

        // An empty pattern also reaches this line and maps to ISO_DATE_TIME, which prints e.g.
        // 2020-05-24T15:56:15 with no offset because the value has none.
        return localDateTime.format(ofDateTimePattern(pattern));
    }

    /**
     * 格式化时间,可自定义时区
     * <p>
     * 返回示例:1970-01-01T00:00:00+09:00
     *
     * @param localDateTime 无时区时间
     * @param zoneId        时区
     */
    public static String formatIso8601(LocalDateTime localDateTime, ZoneId zoneId) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        // The value is taken as wall time in zoneId and printed with that zone's offset at that
        // moment, so a zone with daylight saving shows different offsets in summer and winter.
        return localDateTime.atZone(zoneId).format(ISO_8601_FORMATTER);
    }

    public static String formatUtc(LocalDateTime localDateTime, String pattern) {
        // Treats the LocalDateTime as already being UTC wall time: its fields are printed
        // unchanged and any XXX letters print Z.
        return format(localDateTime, pattern, ZoneOffset.UTC);
    }

    public static String formatUtc(LocalDateTime localDateTime) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        // Output matches format(localDateTime), since DATETIME_FORMATTER prints no offset and
        // attaching UTC changes no field.
        return localDateTime.atZone(ZoneOffset.UTC).format(DATETIME_FORMATTER);
    }

    /**
     * 格式化时间,时区UTC
     * <p>
     * 返回示例:1970-01-01T00:00:00Z
     *
     * @param localDateTime 无时区时间
     */
    public static String formatIsoUtc(LocalDateTime localDateTime) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        // The value is read as UTC wall time and cut to whole seconds before ISO_INSTANT appends
        // Z; e.g. 2020-05-24T15:56:15.908 gives 2020-05-24T15:56:15Z, whereas without the
        // truncation the fraction would be printed.
        return DateTimeFormatter.ISO_INSTANT.format(localDateTime.atZone(ZoneOffset.UTC).toInstant().truncatedTo(ChronoUnit.SECONDS));
    }

    /**
     * 格式化时间,时区UTC，精度到毫秒
     * <p>
     * 返回示例:1970-01-01T00:00:00.000Z
     *
     * @param localDateTime 无时区时间
     */
    public static String formatIsoUtcWithMills(LocalDateTime localDateTime) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        // ISO_INSTANT prints the fraction in groups of three digits and only when it is nonzero,
        // so 15:56:15.908123 gives 15:56:15.908Z and an exact second gives 15:56:15Z.
        return DateTimeFormatter.ISO_INSTANT.format(localDateTime.atZone(ZoneOffset.UTC).toInstant().truncatedTo(ChronoUnit.MILLIS));
    }

    /**
     * 按格式格式化日期
     *
     * @param localDate date
     * @param pattern   format
     */
    public static String format(LocalDate localDate, String pattern) {
        Objects.requireNonNull(localDate, "localDate cannot be null");
        Objects.requireNonNull(pattern, "pattern cannot be null");
        // LocalDate has no time fields, so a pattern with hour or minute letters throws
        // UnsupportedTemporalTypeException here.
        return localDate.format(ofDatePattern(pattern));
    }

    public static String format(LocalDate localDate) {
        Objects.requireNonNull(localDate, "localDate cannot be null");
        return localDate.format(DATE_FORMATTER);
    }

    /**
     * 按格式格式化时间
     *
     * @param localTime time
     * @param pattern   format
     */
    public static String format(LocalTime localTime, String pattern) {
        Objects.requireNonNull(localTime, "localTime cannot be null");
        Objects.requireNonNull(pattern, "pattern cannot be null");
        // LocalTime has no date fields, so a pattern with year, month or day letters throws
        // UnsupportedTemporalTypeException.
        return localTime.format(ofTimePattern(pattern));
    }

    public static String format(LocalTime localTime) {
        Objects.requireNonNull(localTime, "localTime cannot be null");
        return localTime.format(TIME_FORMATTER);
    }

    /**
     * 格式化具体时间
     *
     * @param date    时间
     * @param pattern 时间格式
     */
    public static String formatToDatetime(Date date, String pattern) {

        // The wall time printed depends on the JVM default zone at the moment of the call.
        return formatToDatetime(date, pattern, getDefaultZoneId());
    }

    public static String formatToDatetime(Date date, String pattern, ZoneId zoneId) {
        Objects.requireNonNull(date, "date cannot be null");
        Objects.requireNonNull(pattern, "pattern cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");

        // Fast path reuses the zone-bound formatter only for DATETIME_PATTERN in the zone captured
        // at class load. ZoneId.equals compares ids, so ZoneOffset.UTC and ZoneId.of("UTC") count
        // as different and take the general path, which prints the same text.
        if (DATETIME_PATTERN.equals(pattern) && zoneId.equals(DATETIME_FORMATTER_WITH_DEFAULT_ZONE.getZone())) {
            return DATETIME_FORMATTER_WITH_DEFAULT_ZONE.format(date.toInstant());
        }
        // e.g. new Date(0) with ISO_8601_PATTERN and +09:00 gives 1970-01-01T09:00:00+09:00.
        return ofDateTimePattern(pattern).format(date.toInstant().atZone(zoneId));

    }

    public static String format(Date date) {
        Objects.requireNonNull(date, "date cannot be null");
        ZoneId zoneId = getDefaultZoneId();
        // Same fast-path check as formatToDatetime, with the pattern fixed to yyyy-MM-dd HH:mm:ss.
        if (zoneId.equals(DATETIME_FORMATTER_WITH_DEFAULT_ZONE.getZone())) {
            return DATETIME_FORMATTER_WITH_DEFAULT_ZONE.format(date.toInstant());
        }
        return DATETIME_FORMATTER.format(date.toInstant().atZone(zoneId));
    }

    public static String formatToDate(Date date, String pattern, ZoneId zoneId) {
        Objects.requireNonNull(date, "date cannot be null");
        Objects.requireNonNull(pattern, "pattern cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");

        // The calendar day depends on the zone: new Date(72000000), which is 20:00 UTC on
        // 1970-01-01, gives 1970-01-02 in +08:00.
        LocalDate localDate = date.toInstant().atZone(zoneId).toLocalDate();
        return ofDatePattern(pattern).format(localDate);
    }

    public static String formatToDate(Date date, String pattern) {
        Objects.requireNonNull(date, "date cannot be null");
        Objects.requireNonNull(pattern, "pattern cannot be null");
        // Default-zone form of the method above; the date printed can change if the JVM zone
        // changes.
        return ofDatePattern(pattern).format(date.toInstant().atZone(getDefaultZoneId()).toLocalDate());
    }

    public static String formatToDate(Date date) {
        Objects.requireNonNull(date, "date cannot be null");
        return DATE_FORMATTER.format(date.toInstant().atZone(getDefaultZoneId()).toLocalDate());
    }

    public static String formatToTime(Date date, String pattern) {
        Objects.requireNonNull(date, "date cannot be null");
        Objects.requireNonNull(pattern, "pattern cannot be null");
        // Only the time of day in the default zone is kept and the date is dropped before
        // formatting, so date letters in the pattern throw.
        return ofTimePattern(pattern).format(date.toInstant().atZone(getDefaultZoneId()).toLocalTime());
    }

    public static String formatToTime(Date date) {
        Objects.requireNonNull(date, "date cannot be null");
        return TIME_FORMATTER.format(date.toInstant().atZone(getDefaultZoneId()).toLocalTime());
    }

    public static String formatToTime(Date date, String pattern, ZoneId zoneId) {
        Objects.requireNonNull(date, "date cannot be null");
        Objects.requireNonNull(pattern, "pattern cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");

        // e.g. new Date(0) in +08:00 with TIME_PATTERN gives 08:00:00.
        return ofTimePattern(pattern).format(date.toInstant().atZone(zoneId).toLocalTime());
    }

    /**
     * 格式化时间  可自定义时区
     * <p>
     * 注意：给定的时区为'Z' 则返回示例:'1970-01-01T00:00:00Z'
     * <p>
     * 注意：给定的时区为'+01:00' 则返回示例:1970-01-01T00:00:00+01:00
     *
     * @param date   时间
     * @param zoneId 时区
     */
    public static String formatIso8601(Date date, ZoneId zoneId) {
        Objects.requireNonNull(date, "date cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        // The instant is converted, not reinterpreted: new Date(0) with +01:00 gives
        // 1970-01-01T01:00:00+01:00.
        return ISO_8601_FORMATTER.format(date.toInstant().atZone(zoneId));
    }

    public static String formatUtc(Date date, String pattern) {
        // Prints the instant's UTC wall time with the pattern; any XXX letters in it print Z.
        return formatToDatetime(date, pattern, ZoneOffset.UTC);
    }

    public static String formatUtc(Date date) {
        Objects.requireNonNull(date, "date cannot be null");
        // new Date(0) gives 1970-01-01 00:00:00 whatever the JVM default zone is.
        return DATETIME_FORMATTER_WITH_UTC_ZONE.format(date.toInstant());
    }

    /**
     * 格式化时间,时区UTC
     * <p>
     * 返回示例:1970-01-01T00:00:00Z
     *
     * @param date 时间
     */
    public static String formatIsoUtc(Date date) {
        Objects.requireNonNull(date, "date cannot be null");
        // The milliseconds of the Date are cut off; e.g. new Date(1500) gives
        // 1970-01-01T00:00:01Z.
        return DateTimeFormatter.ISO_INSTANT.format(date.toInstant().truncatedTo(ChronoUnit.SECONDS));
    }

    /**
     * 格式化时间,时区UTC,精度到毫秒
     * <p>
     * 返回示例:1970-01-01T00:00:00.000Z
     *
     * @param date 时间
     */
    public static String formatIsoUtcWithMills(Date date) {
        Objects.requireNonNull(date, "date cannot be null");
        // Truncation removes any sub-millisecond part, which a java.sql.Timestamp passed as a Date
        // can carry through toInstant.
        return DateTimeFormatter.ISO_INSTANT.format(date.toInstant().truncatedTo(ChronoUnit.MILLIS));
    }

    /**
     * 根据格式解析
     * 不支持的格式 时区字符串Z 时区偏移量 如:+08:00
     *
     * @param dateString date字符串
     * @param pattern    格式
     */
    public static LocalDateTime parseLocalDateTime(String dateString, String pattern) {
        Objects.requireNonNull(dateString, "dateString cannot be null");
        Objects.requireNonNull(pattern, "pattern cannot be null");

        // LocalDateTime.parse needs both a date and a time in the text, so a date-only pattern
        // such as yyyy-MM-dd throws DateTimeParseException.
        return LocalDateTime.parse(dateString, ofDateTimePattern(pattern));
    }

    public static LocalDateTime parseLocalDateTime(String dateString) {
        Objects.requireNonNull(dateString, "dateString cannot be null");
        // Only yyyy-MM-dd HH:mm:ss is accepted; a fraction such as .908 makes it throw, unlike
        // parse, which switches to the millisecond formatter.
        return LocalDateTime.parse(dateString, DATETIME_FORMATTER);
    }

    /**
     * 解析ISO格式的日期时间字符串，格式如'1970-01-01T00:00:00Z','1970-01-01T00:00:00+01:00','1970-01-01T00:00:00'
     * <p>
     * 'Z' 结尾时返回UTC时区的LocalDateTime, 否则返回字符串中的本地日期时间部分
     *
     * @param dateString 日期时间字符串
     */
    public static LocalDateTime parseIso(String dateString) {
        Objects.requireNonNull(dateString, "dateString cannot be null");
        // Null is rejected above, but an empty or blank string makes parse return null, which this
        // method passes on to the caller.
        return parse(dateString, LocalDateTime.class);
    }

    /**
     * 解析ISO格式的日期时间字符串，带时区 格式如'1970-01-01T00:00:00Z','1970-01-01T00:00:00+01:00','1970-01-01T00:00:00'
     * 转换为指定时区的LocalDateTime
     *
     * @param dateString 日期时间字符串
     */
    public static LocalDateTime parseISOWithZone(String dateString, ZoneId targetZone) {
        // No null check here: parse returns null for null, empty or blank text, and the next line
        // then throws NullPointerException.
        ZonedDateTime zonedDateTime = parse(dateString, ZonedDateTime.class);
        // Keeps the instant and changes the zone: 2020-05-24T00:00:00Z with target +08:00 gives
        // 2020-05-24T08:00, and a string without offset was first read in the default zone by
        // parse.
        return zonedDateTime.withZoneSameInstant(targetZone).toLocalDateTime();
    }

    /**
     * 将UTC时间字符串转为UTC时区的LocalDateTime
     *
     * @param dateString utc字符串
     */
    public static LocalDateTime parseIsoUtc(String dateString) {
        Objects.requireNonNull(dateString, "dateString cannot be null");
        // Instant.parse expects ISO instant text such as 2020-05-24T15:56:15Z, and the result is
        // its UTC wall time, 2020-05-24T15:56:15.
        Instant instant = Instant.parse(dateString);
        return LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
    }

    public static LocalDate parseLocalDate(String dateStr) {
        Objects.requireNonNull(dateStr, "dateStr cannot be null");
        // Only yyyy-MM-dd is accepted; 2020-5-24 throws because MM and dd each require two digits.
        return LocalDate.parse(dateStr, DATE_FORMATTER);
    }

    public static LocalDate parseLocalDate(String dateStr, String pattern) {
        Objects.requireNonNull(dateStr, "dateStr cannot be null");
        Objects.requireNonNull(pattern, "pattern cannot be null");
        return LocalDate.parse(dateStr, ofDatePattern(pattern));
    }

    public static LocalTime parseLocalTime(String timeStr, String pattern) {
        Objects.requireNonNull(timeStr, "timeStr cannot be null");
        Objects.requireNonNull(pattern, "pattern cannot be null");
        return LocalTime.parse(timeStr, ofTimePattern(pattern));
    }

    public static LocalTime parseLocalTime(String timeStr) {
        Objects.requireNonNull(timeStr, "timeStr cannot be null");
        return LocalTime.parse(timeStr, TIME_FORMATTER);
    }

    public static Date parseDatetime(String dateString, String pattern) {
        // The parsed wall time is interpreted in the JVM default zone.
        return parseDatetime(dateString, pattern, getDefaultZoneId());
    }

    public static Date parseDatetime(String dateString, String pattern, ZoneId zoneId) {
        Objects.requireNonNull(dateString, "dateString cannot be null");
        Objects.requireNonNull(pattern, "pattern cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");

        DateTimeFormatter formatter = ofDateTimePattern(pattern);
        LocalDateTime localDateTime = LocalDateTime.parse(dateString, formatter);
        // atZone resolves wall times that do not exist or occur twice in the zone: a time in a
        // daylight-saving gap moves forward by the length of the gap, and an overlapping time
        // takes the earlier offset.
        return Date.from(localDateTime.atZone(zoneId).toInstant());
    }

    public static Date parseDatetime(String dateString) {
        Objects.requireNonNull(dateString, "dateString cannot be null");
        LocalDateTime localDateTime = LocalDateTime.parse(dateString, DATETIME_FORMATTER);
        // e.g. 1970-01-01 08:00:00 with a default zone of fixed offset +08:00 gives new Date(0).
        return Date.from(localDateTime.atZone(getDefaultZoneId()).toInstant());
    }


    public static Date parseDateToDate(String dateString, String pattern, ZoneId zoneId) {
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        // parseLocalDate performs the null checks on dateString and pattern.
        LocalDate localDate = parseLocalDate(dateString, pattern);
        // The date becomes midnight wall time in zoneId, e.g. 1970-01-02 in UTC gives epoch
        // millisecond 86400000.
        return Date.from(localDate.atStartOfDay().atZone(zoneId).toInstant());
    }

    public static Date parseDateToDate(String dateString, String pattern) {
        return parseDateToDate(dateString, pattern, getDefaultZoneId());
    }

    public static Date parseDateToDate(String dateString) {
        LocalDate localDate = parseLocalDate(dateString);
        // atStartOfDay with a zone picks the first valid time of the day if midnight falls in a
        // daylight-saving gap.
        return Date.from(localDate.atStartOfDay(getDefaultZoneId()).toInstant());
    }


    public static Date parseTimeToDate(String timeString, String pattern, ZoneId zoneId) {
        Objects.requireNonNull(timeString, "timeString cannot be null");
        Objects.requireNonNull(pattern, "pattern cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");

        LocalTime localTime = LocalTime.parse(timeString, ofTimePattern(pattern));

        // The time is pinned to 1970-01-01 in zoneId: 08:00:00 with fixed offset +08:00 gives new
        // Date(0), and 00:00:00 there gives a negative value, -28800000.
        return Date.from(ZonedDateTime.of(epochDate, localTime, zoneId).toInstant());

    }

    public static Date parseTimeToDate(String timeString, String pattern) {
        return parseTimeToDate(timeString, pattern, getDefaultZoneId());
    }

    public static Date parseTimeToDate(String timeString) {
        Objects.requireNonNull(timeString, "timeString cannot be null");

        LocalTime localTime = LocalTime.parse(timeString, TIME_FORMATTER);
        return Date.from(ZonedDateTime.of(epochDate, localTime, getDefaultZoneId()).toInstant());
    }

    /**
     * 解析UTC时间字符串
     *
     * @param dateString utc字符串
     * @param pattern    格式
     */
    public static Date parseUtcToDate(String dateString, String pattern) {
        // Reads the text as UTC wall time with the given pattern, which must contain both date and
        // time fields.
        return parseDatetime(dateString, pattern, ZoneOffset.UTC);
    }

    public static Date parseUtcToDate(String dateString) {
        Objects.requireNonNull(dateString, "dateString cannot be null");

        LocalDateTime localDateTime = LocalDateTime.parse(dateString, DATETIME_FORMATTER);
        // e.g. 1970-01-01 00:00:01 gives new Date(1000) whatever the JVM zone is.
        return Date.from(localDateTime.atZone(ZoneOffset.UTC).toInstant());
    }

    /**
     * 解析UTC时间字符串
     *
     * @param dateString 'Z' 结尾的utc日期字符串
     */
    public static Date parseIsoUtcToDate(String dateString) {
        Objects.requireNonNull(dateString, "dateString cannot be null");

        // Text that Instant.parse does not accept, such as a date without time, throws
        // DateTimeParseException.
        Instant instant = Instant.parse(dateString);
        return Date.from(instant);
    }

    /**
     * 解析ISO格式的日期时间字符串，格式如'1970-01-01T00:00:00Z','1970-01-01T00:00:00+01:00','1970-01-01T00:00:00'
     * <p>
     * 不带时区信息的字符串按默认时区解析
     *
     * @param isoDateString ISO日期时间字符串
     */
    public static Date parseIsoToDate(String isoDateString) {
        // An empty or blank string makes parseIsoToInstant return null, and Date.from then throws
        // NullPointerException.
        return Date.from(parseIsoToInstant(isoDateString));
    }

    public static LocalDateTime toLocalDateTime(Date date) {
        return toLocalDateTime(date, getDefaultZoneId());
    }

    public static LocalDateTime toLocalDateTime(Date date, ZoneId zoneId) {
        Objects.requireNonNull(date, "date cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        // The same instant gives different wall times per zone: new Date(0) gives 1970-01-01T08:00
        // in +08:00.
        return date.toInstant().atZone(zoneId).toLocalDateTime();
    }

    public static Date toDate(LocalDateTime localDateTime) {
        return toDate(localDateTime, getDefaultZoneId());
    }

    public static Date toDate(LocalDateTime localDateTime, ZoneId zoneId) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        // Reverse of toLocalDateTime; wall times in a gap or overlap are resolved by atZone.
        return Date.from(localDateTime.atZone(zoneId).toInstant());
    }

    public static LocalDateTime toUtcLocalDateTime(Date date) {
        Objects.requireNonNull(date, "date cannot be null");
        return date.toInstant().atZone(ZoneOffset.UTC).toLocalDateTime();
    }

    public static Date toUtcDate(LocalDateTime localDateTime) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        // Interprets the value in the JVM default zone, not in UTC, so the result equals
        // toDate(localDateTime).
        return Date.from(localDateTime.atZone(getDefaultZoneId()).toInstant());
    }

    public static Date toUtcDate(LocalDateTime localDateTime, ZoneId zoneId) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        // Same computation as toDate(localDateTime, zoneId).
        return Date.from(localDateTime.atZone(zoneId).toInstant());
    }


    public static LocalDateTime toLocalDateTime(Instant instant) {
        return toLocalDateTime(instant, getDefaultZoneId());
    }

    public static LocalDateTime toLocalDateTime(Instant instant, ZoneId zoneId) {
        Objects.requireNonNull(instant, "instant cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        // ofInstant applies the zone's offset at that instant, e.g. Instant.EPOCH in +08:00 gives
        // 1970-01-01T08:00.
        return LocalDateTime.ofInstant(instant, zoneId);
    }

    public static Date toDate(Instant instant) {
        Objects.requireNonNull(instant, "instant cannot be null");
        // Date.from throws IllegalArgumentException for an instant whose epoch milliseconds do not
        // fit in a long.
        return Date.from(instant);
    }

    public static ZonedDateTime toZonedDateTime(Instant instant) {
        return toZonedDateTime(instant, getDefaultZoneId());
    }

    public static ZonedDateTime toZonedDateTime(Instant instant, ZoneId zoneId) {
        Objects.requireNonNull(instant, "instant cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        return instant.atZone(zoneId);
    }

    public static Instant toInstant(LocalDateTime localDateTime) {
        return toInstant(localDateTime, getDefaultZoneId());
    }

    public static Instant toInstant(LocalDateTime localDateTime, ZoneId zoneId) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        return localDateTime.atZone(zoneId).toInstant();
    }

    public static Instant toInstant(Date date) {
        Objects.requireNonNull(date, "date cannot be null");
        return date.toInstant();
    }

    public static Instant toInstant(ZonedDateTime zonedDateTime) {
        Objects.requireNonNull(zonedDateTime, "zonedDateTime cannot be null");
        return zonedDateTime.toInstant();
    }

    public static LocalDateTime toLocalDateTime(ZonedDateTime zonedDateTime) {
        Objects.requireNonNull(zonedDateTime, "zonedDateTime cannot be null");
        // Drops the zone and keeps the wall-clock fields as they are; no conversion to another
        // zone takes place.
        return zonedDateTime.toLocalDateTime();
    }

    public static Date toDate(ZonedDateTime zonedDateTime) {
        Objects.requireNonNull(zonedDateTime, "zonedDateTime cannot be null");
        return Date.from(zonedDateTime.toInstant());
    }

    public static ZonedDateTime toZonedDateTime(LocalDateTime localDateTime) {
        return toZonedDateTime(localDateTime, getDefaultZoneId());
    }

    public static ZonedDateTime toZonedDateTime(LocalDateTime localDateTime, ZoneId zoneId) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        return localDateTime.atZone(zoneId);
    }

    public static ZonedDateTime toZonedDateTime(Date date) {
        return toZonedDateTime(date, getDefaultZoneId());
    }

    public static ZonedDateTime toZonedDateTime(Date date, ZoneId zoneId) {
        Objects.requireNonNull(date, "date cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        return date.toInstant().atZone(zoneId);
    }

    public static ZonedDateTime toZonedDateTime(LocalDate localDate, LocalTime localTime, ZoneId zoneId) {
        Objects.requireNonNull(localDate, "localDate cannot be null");
        Objects.requireNonNull(localTime, "localTime cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        // ZonedDateTime.of resolves a gap or overlap in the same way as atZone.
        return ZonedDateTime.of(localDate, localTime, zoneId);
    }

    public static ZonedDateTime toZonedDateTime(LocalDate localDate, LocalTime localTime) {

        return toZonedDateTime(localDate, localTime, getDefaultZoneId());
    }

    public static ZonedDateTime toZonedDateTime(LocalTime localTime, ZoneId zoneId) {

        // Places the time on 1970-01-01, so the offset used is the zone's offset on that date,
        // which can differ from its current offset.
        return toZonedDateTime(epochDate, localTime, zoneId);
    }

    public static ZonedDateTime toZonedDateTime(LocalTime localTime) {

        return toZonedDateTime(epochDate, localTime);
    }

    public static String format(Instant instant, String pattern) {
        return format(instant, pattern, getDefaultZoneId());
    }

    public static String format(Instant instant, String pattern, ZoneId zoneId) {
        Objects.requireNonNull(instant, "instant cannot be null");
        Objects.requireNonNull(pattern, "pattern cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");

        // Same fast path as the Date overload: the zone-bound formatter is reused only for
        // DATETIME_PATTERN in the zone captured at class load.
        if (DATETIME_PATTERN.equals(pattern) && zoneId.equals(DATETIME_FORMATTER_WITH_DEFAULT_ZONE.getZone())) {
            return DATETIME_FORMATTER_WITH_DEFAULT_ZONE.format(instant);
        }
        // An Instant has no date or time fields of its own, so it is placed in zoneId before the
        // pattern is applied.
        return ofDateTimePattern(pattern).format(instant.atZone(zoneId));

    }

    public static String format(Instant instant) {
        Objects.requireNonNull(instant, "instant cannot be null");
        ZoneId zoneId = getDefaultZoneId();
        if (zoneId.equals(DATETIME_FORMATTER_WITH_DEFAULT_ZONE.getZone())) {
            return DATETIME_FORMATTER_WITH_DEFAULT_ZONE.format(instant);
        }
        return DATETIME_FORMATTER.format(instant.atZone(zoneId));
    }

    /**
     * 格式化时间  可自定义时区
     * <p>
     * 注意：给定的时区为'Z' 则返回示例:'1970-01-01T00:00:00Z'
     * <p>
     * 注意：给定的时区为'+01:00' 则返回示例:1970-01-01T00:00:00+01:00
     *
     * @param instant 时间
     * @param zoneId  时区
     */
    public static String formatIso8601(Instant instant, ZoneId zoneId) {
        Objects.requireNonNull(instant, "instant cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        // e.g. Instant.EPOCH with ZoneOffset.UTC gives 1970-01-01T00:00:00Z, since XXX writes a
        // zero offset as Z.
        return ISO_8601_FORMATTER.format(instant.atZone(zoneId));
    }

    /**
     * 格式化时间,时区UTC
     * <p>
     * 返回示例:1970-01-01T00:00:00Z
     *
     * @param instant 时间
     */
    public static String formatIsoUtc(Instant instant) {
        Objects.requireNonNull(instant, "instant cannot be null");
        return DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.SECONDS));
    }

    /**
     * 格式化时间,时区UTC,精度到毫秒
     * <p>
     * 返回示例:1970-01-01T00:00:00.000Z
     *
     * @param instant 时间
     */
    public static String formatIsoUtcWithMills(Instant instant) {
        Objects.requireNonNull(instant, "instant cannot be null");
        return DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.MILLIS));
    }

    public static String formatUtc(Instant instant, String pattern) {
        // Prints the instant's UTC wall time with the pattern; any XXX letters print Z.
        return format(instant, pattern, ZoneOffset.UTC);
    }

    public static String formatUtc(Instant instant) {
        Objects.requireNonNull(instant, "instant cannot be null");
        // Instant.EPOCH gives 1970-01-01 00:00:00.
        return DATETIME_FORMATTER_WITH_UTC_ZONE.format(instant);
    }

    public static Instant parseInstant(String dateString, String pattern) {
        return parseInstant(dateString, pattern, getDefaultZoneId());
    }

    public static Instant parseInstant(String dateString, String pattern, ZoneId zoneId) {
        Objects.requireNonNull(dateString, "dateString cannot be null");
        Objects.requireNonNull(pattern, "pattern cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");

        DateTimeFormatter formatter = ofDateTimePattern(pattern);
        LocalDateTime localDateTime = LocalDateTime.parse(dateString, formatter);
        // The text carries no zone of its own, so zoneId decides the instant: 1970-01-01 08:00:00
        // gives Instant.EPOCH with +08:00 and 1970-01-01T08:00:00Z with UTC.
        return localDateTime.atZone(zoneId).toInstant();
    }

    public static Instant parseInstant(String dateString) {
        Objects.requireNonNull(dateString, "dateString cannot be null");
        LocalDateTime localDateTime = LocalDateTime.parse(dateString, DATETIME_FORMATTER);
        return localDateTime.atZone(getDefaultZoneId()).toInstant();
    }

    /**
     * 解析UTC时间字符串
     *
     * @param dateString utc字符串
     * @param pattern    格式
     */
    public static Instant parseUtcToInstant(String dateString, String pattern) {
        return parseInstant(dateString, pattern, ZoneOffset.UTC);
    }

    public static Instant parseUtcToInstant(String dateString) {
        Objects.requireNonNull(dateString, "dateString cannot be null");
        LocalDateTime localDateTime = LocalDateTime.parse(dateString, DATETIME_FORMATTER);
        return localDateTime.atZone(ZoneOffset.UTC).toInstant();
    }

    public static Instant parseIsoUtcToInstant(String dateString) {
        Objects.requireNonNull(dateString, "dateString cannot be null");
        // No default zone takes part here; the text itself has to name the instant.
        return Instant.parse(dateString);
    }

    /**
     * 解析ISO格式的日期时间字符串，格式如'1970-01-01T00:00:00Z','1970-01-01T00:00:00+01:00','1970-01-01T00:00:00'
     * <p>
     * 不带时区信息的字符串按默认时区解析
     *
     * @param isoDateString ISO日期时间字符串
     */
    public static Instant parseIsoToInstant(String isoDateString) {
        Objects.requireNonNull(isoDateString, "dateString cannot be null");
        // Returns null for empty or blank text; text without an offset is read in the default
        // zone, and text ending in Z as UTC.
        return parse(isoDateString, Instant.class);
    }

    public static String format(ZonedDateTime zonedDateTime, String pattern) {
        Objects.requireNonNull(zonedDateTime, "zonedDateTime cannot be null");
        Objects.requireNonNull(pattern, "pattern cannot be null");
        DateTimeFormatter formatter = ofDateTimePattern(pattern);
        // The value's own zone is used for offset letters and nothing is converted; a VV pattern
        // prints that zone's id.
        return zonedDateTime.format(formatter);
    }

    /**
     * 格式化时间为 yyyy-MM-dd HH:mm:ss
     *
     * @param zonedDateTime 时间
     */
    public static String format(ZonedDateTime zonedDateTime) {
        Objects.requireNonNull(zonedDateTime, "zonedDateTime cannot be null");
        return zonedDateTime.format(DATETIME_FORMATTER);
    }

    /**
     * 格式化时间,带时间自身的时区偏移
     * <p>
     * 返回示例:1970-01-01T00:00:00+09:00
     *
     * @param zonedDateTime 时间
     */
    public static String formatIso8601(ZonedDateTime zonedDateTime) {
        Objects.requireNonNull(zonedDateTime, "zonedDateTime cannot be null");
        return zonedDateTime.format(ISO_8601_FORMATTER);
    }

    /**
     * 格式化时间，其中时区是UTC
     * <p>
     * 返回示例:1970-01-01T00:00:00Z
     *
     * @param zonedDateTime 时间
     */
    public static String formatIsoUtc(ZonedDateTime zonedDateTime) {
        Objects.requireNonNull(zonedDateTime, "zonedDateTime cannot be null");
        // Converts to UTC before printing: 1970-01-01T09:00+09:00 gives 1970-01-01T00:00:00Z.
        return DateTimeFormatter.ISO_INSTANT.format(zonedDateTime.toInstant().truncatedTo(ChronoUnit.SECONDS));
    }

    /**
     * 格式化时间，其中时区是UTC,精度保留到毫秒
     * <p>
     * 返回示例:1970-01-01T00:00:00.000Z
     *
     * @param zonedDateTime 时间
     */
    public static String formatIsoUtcWithMills(ZonedDateTime zonedDateTime) {
        Objects.requireNonNull(zonedDateTime, "zonedDateTime cannot be null");
        return DateTimeFormatter.ISO_INSTANT.format(zonedDateTime.toInstant().truncatedTo(ChronoUnit.MILLIS));
    }

    /**
     * 按照指定的格式和默认时区解析日期时间字符串
     *
     * @param dateString 日期时间字符串
     * @param pattern    格式模式
     * @return 解析后的ZonedDateTime
     */
    public static ZonedDateTime parseZonedDateTime(String dateString, String pattern) {

        return parseZonedDateTime(dateString, pattern, getDefaultZoneId());
    }

    /**
     * 按照指定的格式和时区解析日期时间字符串
     *
     * @param dateString 日期时间字符串
     * @param pattern    格式模式
     * @param zoneId     时区ID
     * @return 解析后的ZonedDateTime
     */
    public static ZonedDateTime parseZonedDateTime(String dateString, String pattern, ZoneId zoneId) {
        Objects.requireNonNull(dateString, "dateString cannot be null");
        Objects.requireNonNull(pattern, "pattern cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        // withZone gives the parser a zone when the pattern has none, as with DATETIME_PATTERN,
        // which ZonedDateTime.parse needs: 2020-05-24 15:56:15 with +08:00 gives
        // 2020-05-24T15:56:15+08:00. The cached formatter is not altered, since withZone returns a
        // new one.
        DateTimeFormatter formatter = ofDateTimePattern(pattern).withZone(zoneId);

        return ZonedDateTime.parse(dateString, formatter);
    }


    public static ZonedDateTime parseIsoZonedDateTime(String dateString, ZoneId zoneId) {
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        Objects.requireNonNull(dateString, "dateString cannot be null");
        // Empty or blank text makes parse return null, and the getZone call below then throws
        // NullPointerException.
        ZonedDateTime zonedDateTime = parse(dateString, ZonedDateTime.class);
        // ZoneId.equals compares ids, so a parsed offset +08:00 and a region zone with the same
        // offset count as different and are converted; the instant stays the same either way.
        if (zoneId.equals(zonedDateTime.getZone())) {
            return zonedDateTime;
        }
        return zonedDateTime.withZoneSameInstant(zoneId);
    }

    public static ZonedDateTime parseIsoZonedDateTime(String dateString) {
        Objects.requireNonNull(dateString, "dateString cannot be null");
        return parse(dateString, ZonedDateTime.class);
    }


    /**
     * The LocalDateTime readers return the fields as written, with no zone involved; the Date
     * overloads below first place the instant in a zone.
     */
    public static int getYear(LocalDateTime localDateTime) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        return localDateTime.getYear();
    }

    public static int getMonth(LocalDateTime localDateTime) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        return localDateTime.getMonthValue();
    }

    public static int getDay(LocalDateTime localDateTime) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        return localDateTime.getDayOfMonth();
    }

    public static int getHour(LocalDateTime localDateTime) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        return localDateTime.getHour();
    }

    public static int getMinute(LocalDateTime localDateTime) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        return localDateTime.getMinute();
    }

    public static int getSecond(LocalDateTime localDateTime) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        return localDateTime.getSecond();
    }

    public static int getMillisecond(LocalDateTime localDateTime) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        // getNano counts all nanoseconds within the second, so dividing by 1000000 keeps whole
        // milliseconds: 908123000 gives 908.
        return localDateTime.getNano() / 1000000;
    }

    /**
     * Each Date reader without a zone delegates to its zone-taking overload with the JVM default
     * zone.
     */
    public static int getYear(Date date) {
        return getYear(date, getDefaultZoneId());
    }

    public static int getYear(Date date, ZoneId zoneId) {
        Objects.requireNonNull(date, "date cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        // The year depends on the zone near New Year: new Date(0) gives 1970 in UTC and 1969 in
        // -05:00.
        return date.toInstant().atZone(zoneId).getYear();
    }

    public static int getMonth(Date date) {
        return getMonth(date, getDefaultZoneId());
    }

    public static int getMonth(Date date, ZoneId zoneId) {
        Objects.requireNonNull(date, "date cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        return date.toInstant().atZone(zoneId).getMonthValue();
    }

    public static int getDay(Date date) {
        return getDay(date, getDefaultZoneId());
    }

    public static int getDay(Date date, ZoneId zoneId) {
        Objects.requireNonNull(date, "date cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        return date.toInstant().atZone(zoneId).getDayOfMonth();
    }

    public static int getHour(Date date) {
        return getHour(date, getDefaultZoneId());
    }

    public static int getHour(Date date, ZoneId zoneId) {
        Objects.requireNonNull(date, "date cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        return date.toInstant().atZone(zoneId).getHour();
    }

    public static int getMinute(Date date) {
        return getMinute(date, getDefaultZoneId());
    }

    public static int getMinute(Date date, ZoneId zoneId) {
        Objects.requireNonNull(date, "date cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        return date.toInstant().atZone(zoneId).getMinute();
    }

    public static int getSecond(Date date) {
        return getSecond(date, getDefaultZoneId());
    }

    public static int getSecond(Date date, ZoneId zoneId) {
        Objects.requireNonNull(date, "date cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        return date.toInstant().atZone(zoneId).getSecond();
    }

    public static int getMillisecond(Date date) {
        return getMillisecond(date, getDefaultZoneId());
    }

    public static int getMillisecond(Date date, ZoneId zoneId) {
        Objects.requireNonNull(date, "date cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        // Zone offsets are whole seconds, so the zone does not change this value; e.g. new
        // Date(1590335775908L) gives 908.
        return date.toInstant().atZone(zoneId).getNano() / 1000000;
    }


    /**
     * 获取当前时间戳(毫秒)
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
    /**
     * 获取当前UTC时间
     */
    public static Instant nowInstantUtc() {
        // An Instant is a point on the UTC time line, so the result does not depend on the JVM
        // default zone.
        return Instant.now();
    }
    /**
     * 获取当前本地时间
     */
    public static LocalDateTime now() {
        // Wall time in the JVM default zone, without any zone attached.
        return LocalDateTime.now();
    }

    /**
     * 获取指定时区的当前时间
     */
    public static LocalDateTime now(ZoneId zoneId) {
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        return LocalDateTime.now(zoneId);
    }

    /**
     * 获取当前UTC时间
     */
    public static LocalDateTime nowUtc() {

        // UTC wall time with no offset attached, so formatting it prints no Z.
        return LocalDateTime.now(ZoneOffset.UTC);
    }

    /**
     * 获取当前时间，不包含纳秒（毫秒）
     */
    public static LocalDateTime nowWithoutNano() {
        // withNano(0) clears the whole fraction of the second, milliseconds included, e.g.
        // 15:56:15.908 becomes 15:56:15.
        return LocalDateTime.now().withNano(0);
    }

    /**
     * 获取当前时间，不包含纳秒（毫秒）
     */
    public static LocalDateTime nowWithoutNano(ZoneId zoneId) {
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        return LocalDateTime.now(zoneId).withNano(0);
    }
    /**
     * 获取当前 Date
     */
    public static Date nowDate() {
        return new Date();
    }

    public static Date nowDateWithoutMills() {
        // Integer division drops the milliseconds: 1590335775908 becomes 1590335775000.
        return new Date(System.currentTimeMillis() / 1000 * 1000);
    }
    /**
     * 获取当前 UTC 零点 Instant
     */
    public static Instant nowDateOnlyInstant() {

        // Midnight at the start of the current UTC date, which near midnight can differ from the
        // local date.
        return LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant();
    }

    public static LocalDate nowLocalDate() {
        return LocalDate.now();
    }

    public static LocalDate nowLocalDate(ZoneId zoneId) {
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        return LocalDate.now(zoneId);
    }

    /**
     * 获取当前日期零点 Date
     */
    public static Date nowDateOnly() {

        // LocalDate.now reads today's date in the JVM default zone, and atStartOfDay finds its
        // first valid time there.
        return Date.from(LocalDate.now().atStartOfDay(getDefaultZoneId()).toInstant());
    }

    /**
     * 获取当前日期零点 Date
     */
    public static Date nowDateOnly(ZoneId zoneId) {
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        // Both the date and its midnight come from zoneId, so the result is midnight in that zone,
        // not in the default one.
        return Date.from(LocalDate.now(zoneId).atStartOfDay(zoneId).toInstant());
    }

    public static String nowString() {

        // Prints default-zone wall time; DATETIME_FORMATTER has no offset letters, so the zone
        // does not appear.
        return ZonedDateTime.now().format(DATETIME_FORMATTER);
    }

    public static String nowUtcString() {

        return LocalDateTime.now(ZoneOffset.UTC).format(DATETIME_FORMATTER);
    }

    public static String todayString() {

        // Today's date in the JVM default zone as yyyy-MM-dd.
        return LocalDate.now().format(DATE_FORMATTER);
    }

    public static String currentTimeString() {

        return LocalTime.now().format(TIME_FORMATTER);
    }

    /**
     * 转换为时间戳 (毫秒)
     */
    public static long toTimestamp(LocalDateTime localDateTime) {

        return toTimestamp(localDateTime, getDefaultZoneId());
    }

    /**
     * 转换为时间戳 (毫秒)
     */
    public static long toTimestamp(LocalDateTime localDateTime, ZoneId zoneId) {
        Objects.requireNonNull(localDateTime, "localDateTime cannot be null");
        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        // toEpochMilli throws ArithmeticException when the instant is too far from 1970 for its
        // milliseconds to fit in a long.
        return localDateTime.atZone(zoneId).toInstant().toEpochMilli();
    }

    /**
     * 时间戳转换为时间
     *
     * @param timestamp 时间戳
     * @return LocalDateTime
     */
    public static LocalDateTime fromTimestamp(long timestamp) {

        return fromTimestamp(timestamp, getDefaultZoneId());
    }


    /**
     * 时间戳转换为时间
     *
     * @param timestamp 时间戳 (毫秒）
     * @param zoneId    时区
     * @return LocalDateTime
     */
    public static LocalDateTime fromTimestamp(long timestamp, ZoneId zoneId) {

        Objects.requireNonNull(zoneId, "zoneId cannot be null");
        // Negative timestamps are accepted and give times before 1970: -1000 in UTC gives
        // 1969-12-31T23:59:59.
        return Instant.ofEpochMilli(timestamp)
                .atZone(zoneId)
                .toLocalDateTime();
    }


    /**
     * 时间戳转换为时间
     *
     * @param timestamp 时间戳 (毫秒）
     * @return Date
     */
    public static Date fromTimestampToDate(long timestamp) {

        return new Date(timestamp);
    }

    public static long toTimestamp(Date date) {
        Objects.requireNonNull(date, "date cannot be null");
        return date.getTime();
    }

    /**
     * 判断是否为有效UTC日期
     *
     * @param dateStr 日期字符串
     * @return 是否有效
     */
    public static boolean isValidUtcDate(String dateStr) {
        // Null returns false instead of letting Instant.parse throw.
        if (dateStr == null) {
            return false;
        }
        try {
            // Only the outcome matters and the parsed Instant is discarded; any exception counts
            // as invalid.
            Instant.parse(dateStr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断是否为有效时间
     *
     * @param dateStr 时间字符串
     * @return 是否有效
     */
    public static boolean isValidTime(String dateStr, String pattern) {
        if (dateStr == null || pattern == null) {
            return false;
        }
        try {
            // An invalid pattern makes ofTimePattern throw IllegalArgumentException, which the
            // catch also turns into false; an empty pattern checks against ISO_LOCAL_TIME.
            LocalTime.parse(dateStr, ofTimePattern(pattern));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断是否为有效日期
     *
     * @param dateStr 日期字符串
     * @return 是否有效
     */
    public static boolean isValidDate(String dateStr, String pattern) {
        if (dateStr == null || pattern == null) {
            return false;
        }
        try {
            // Same check with ofDatePattern; an empty pattern checks against ISO_DATE.
            LocalDate.parse(dateStr, ofDatePattern(pattern));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断是否为有效日期时间
     *
     * @param dateStr 日期时间字符串
     * @return 是否有效
     */
    public static boolean isValidDatetime(String dateStr, String pattern) {
        if (dateStr == null || pattern == null) {
            return false;
        }
        try {
            // LocalDateTime.parse needs both date and time from the text, so a date-only pattern
            // yields false.
            LocalDateTime.parse(dateStr, ofDateTimePattern(pattern));
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Reads a date, time or date-time string and converts it to classOfT, which has to be exactly
     * LocalDateTime, LocalDate, LocalTime, ZonedDateTime, Instant, java.util.Date or one of the
     * java.sql Date, Time and Timestamp; classes are compared with ==, so subclasses are rejected.
     * Zoned results for text without zone information use the default zone. Null, empty or blank
     * text returns null instead of throwing.
     */
    public static <T> T parse(String dateString, Class<T> classOfT) {
        if (dateString == null || dateString.isEmpty()) {
            return null;
        }

        // Trims only when the first or last character is a space, so text padded only with tabs or
        // newlines reaches the parsers untrimmed; trim itself removes every leading and trailing
        // character up to the space.
        if (dateString.charAt(0) == ' ' || dateString.charAt(dateString.length() - 1) == ISO_DATE_TIME_SEPARATOR_SPACE_CHAR) {
            dateString = dateString.trim();
            if (dateString.isEmpty()) {
                return null;
            }
        }

        // Checked after the empty-text returns, so a null class with empty text still gives null.
        if (classOfT == null) {
            throw new IllegalArgumentException("classOfT cannot be null");
        }


        // The first T anywhere in the string chooses between the separator-based reading below and
        // the ISO reading further down.
        int tIndex = dateString.indexOf(ISO_DATE_TIME_SEPARATOR_T_CHAR);

        if (tIndex == -1) {

            ZonedDateTime zonedDateTime;

            // With no T, a space means date and time: a point anywhere selects the millisecond
            // formatter, which needs exactly three fraction digits, e.g. 2020-05-24 15:56:15.908,
            // and otherwise yyyy-MM-dd HH:mm:ss is used.
            if (dateString.indexOf(ISO_DATE_TIME_SEPARATOR_SPACE_CHAR) != -1) {
                // 没有解析到T 说明 是普通就的时间 格式为 yyyy-MM-dd HH:mm:ss[.SSS]
                LocalDateTime localDateTime;

                if (dateString.lastIndexOf(ISO_NANO_SEC_POINT_CHAR) != -1) {// 2020-05-24 15:56:15.908
                    // 带毫秒
                    localDateTime = LocalDateTime.parse(dateString, DATETIME_WITH_MILLIS_FORMATTER);
                } else {//  2020-05-24 15:56:15
                    // 不带毫秒
                    localDateTime = LocalDateTime.parse(dateString, DATETIME_FORMATTER);
                }
                // Local types return here without any zone; all other classes continue with the
                // default zone.
                if (LocalDateTime.class == classOfT) {
                    return classOfT.cast(localDateTime);
                } else if (LocalDate.class == classOfT) {
                    return classOfT.cast(localDateTime.toLocalDate());
                } else if (LocalTime.class == classOfT) {
                    return classOfT.cast(localDateTime.toLocalTime());
                } else {
                    zonedDateTime = localDateTime.atZone(getDefaultZoneId());
                }

            } else if (dateString.indexOf(ISO_TIME_COLON_CHAR) != -1) {
                // 时间
                if (classOfT == LocalDate.class) {
                    // A colon without space or T is read as HH:mm:ss, which has no date, so a
                    // LocalDate cannot be produced.
                    throw new DateTimeParseException("Unable to parse date, this may be a time", dateString, 0);
                }

                // Exactly HH:mm:ss is accepted; 15:56 or 15:56:15.908 throws.
                LocalTime localTime = LocalTime.parse(dateString, TIME_FORMATTER);

                if (classOfT == LocalTime.class) {
                    return classOfT.cast(localTime);
                }
                if (classOfT == LocalDateTime.class) {
                    // The time is placed on 1970-01-01, so 15:56:15 gives 1970-01-01T15:56:15.
                    return classOfT.cast(LocalDateTime.of(epochDate, localTime));
                }
                // 默认1970年1月1日
                zonedDateTime = ZonedDateTime.of(epochDate, localTime, getDefaultZoneId());


            } else if (dateString.indexOf(ISO_DATE_SEPARATOR_CHAR) != -1) {

                // 则按照日期格式解析 yyyy-MM-dd
                if (classOfT == LocalTime.class) {
                    // A hyphen without space, T or colon is read as yyyy-MM-dd, which has no time
                    // of day for a LocalTime.
                    throw new DateTimeParseException("Unable to parse time, this may be a date", dateString, 0);
                }

                LocalDate localDate = LocalDate.parse(dateString, DATE_FORMATTER);
                if (classOfT == LocalDate.class) {
                    return classOfT.cast(localDate);
                }
                if (classOfT == LocalDateTime.class) {
                    // Midnight is supplied: 2020-05-24 gives 2020-05-24T00:00.
                    return classOfT.cast(LocalDateTime.of(localDate, timeZero));
                }
                // atStartOfDay with a zone gives the first valid time of the day, which differs
                // from 00:00 only if midnight falls in a daylight-saving gap.
                zonedDateTime = localDate.atStartOfDay(getDefaultZoneId());

            } else {
                // Text with none of T, space, colon or hyphen, such as 20200524, ends here.
                throw new DateTimeParseException("Invalid date string", dateString, 0);
            }

            if (ZonedDateTime.class == classOfT) {
                return classOfT.cast(zonedDateTime);
            }

            // Every remaining type derives from the same instant; the java.sql types are built
            // from its epoch milliseconds.
            Instant instant = zonedDateTime.toInstant();

            if (Instant.class == classOfT) {
                return classOfT.cast(instant);
            }
            if (java.sql.Time.class == classOfT) {
                return classOfT.cast(new java.sql.Time(instant.toEpochMilli()));
            }
            if (java.sql.Date.class == classOfT) {
                return classOfT.cast(new java.sql.Date(instant.toEpochMilli()));
            }
            if (java.sql.Timestamp.class == classOfT) {
                return classOfT.cast(new java.sql.Timestamp(instant.toEpochMilli()));
            }
            if (Date.class == classOfT) {
                return classOfT.cast(Date.from(instant));
            }

            // Any class not handled above, such as OffsetDateTime, ends here.
            throw new IllegalArgumentException("Unsupported conversion type: " + classOfT.getName());
        }

        // With a T and a trailing Z the text is read as an Instant, so local types get UTC wall
        // time: 2020-05-24T15:56:15Z gives LocalDateTime 2020-05-24T15:56:15 and LocalTime
        // 15:56:15, and a ZonedDateTime gets ZoneOffset.UTC as its zone.
        if (dateString.charAt(dateString.length() - 1) == ISO_UTC_Z_CHAR) {// 为utc时间 以Z结尾
            Instant instant = Instant.parse(dateString);

            if (Instant.class == classOfT) {
                return classOfT.cast(instant);
            }
            if (java.sql.Time.class == classOfT) {
                return classOfT.cast(new java.sql.Time(instant.toEpochMilli()));
            }
            if (java.sql.Date.class == classOfT) {
                return classOfT.cast(new java.sql.Date(instant.toEpochMilli()));
            }
            if (java.sql.Timestamp.class == classOfT) {
                return classOfT.cast(new java.sql.Timestamp(instant.toEpochMilli()));
            }
            if (Date.class == classOfT) {
                return classOfT.cast(Date.from(instant));
            }
            if (ZonedDateTime.class == classOfT) {
                return classOfT.cast(instant.atZone(ZoneOffset.UTC));
            }
            if (LocalDateTime.class == classOfT) {
                return classOfT.cast(instant.atZone(ZoneOffset.UTC).toLocalDateTime());
            }
            if (LocalDate.class == classOfT) {
                return classOfT.cast(instant.atZone(ZoneOffset.UTC).toLocalDate());
            }
            if (LocalTime.class == classOfT) {
                return classOfT.cast(instant.atZone(ZoneOffset.UTC).toLocalTime());
            }
            throw new IllegalArgumentException("Unsupported conversion type: " + classOfT.getName());
        }

        // Other strings with a T go through ISO_DATE_TIME, which needs a time after the T and
        // accepts an optional offset and a bracketed region id, e.g.
        // 2020-05-24T15:56:15+01:00[Europe/Paris].
        TemporalAccessor temporal = DateTimeFormatter.ISO_DATE_TIME.parse(dateString);

        // Local types keep the written wall time and drop any offset: 2020-05-24T15:56:15+01:00
        // gives 2020-05-24T15:56:15.
        if (LocalDateTime.class == classOfT) {
            return classOfT.cast(LocalDateTime.from(temporal));
        } else if (LocalDate.class == classOfT) {
            return classOfT.cast(LocalDate.from(temporal));
        } else if (LocalTime.class == classOfT) {
            return classOfT.cast(LocalTime.from(temporal));
        }

        // TemporalQueries.zone returns a region id or, when there is none, the offset, so an
        // offset alone counts as zone information.
        boolean hasZoneInfo = temporal.query(TemporalQueries.zone()) != null;

        ZonedDateTime zonedDateTime;
        if (hasZoneInfo) {
            // With a bracketed region the region becomes the zone; with only an offset the zone is
            // that offset.
            zonedDateTime = ZonedDateTime.from(temporal);
        } else {
            LocalDateTime localDateTime = LocalDateTime.from(temporal);
            // Text without offset is read as wall time in the JVM default zone.
            zonedDateTime = localDateTime.atZone(getDefaultZoneId());
        }

        if (ZonedDateTime.class == classOfT) {
            return classOfT.cast(zonedDateTime);
        }

        Instant instant = zonedDateTime.toInstant();
        if (Instant.class == classOfT) {
            return classOfT.cast(instant);
        }
        if (java.sql.Time.class == classOfT) {
            return classOfT.cast(new java.sql.Time(instant.toEpochMilli()));
        }
        if (java.sql.Date.class == classOfT) {
            return classOfT.cast(new java.sql.Date(instant.toEpochMilli()));
        }
        if (java.sql.Timestamp.class == classOfT) {
            return classOfT.cast(new java.sql.Timestamp(instant.toEpochMilli()));
        }
        if (Date.class == classOfT) {
            return classOfT.cast(Date.from(instant));
        }

        // Unsupported target classes fail here just as in the other branches.
        throw new IllegalArgumentException("Unsupported conversion type: " + classOfT.getName());
    }

}
