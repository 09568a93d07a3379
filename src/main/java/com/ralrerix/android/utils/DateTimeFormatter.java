/*
 * Parses and formats dates, times and date-times using configurable DataFormatter pattern sets,
 * and falls back to the platform's default formats when no pattern applies. Setting the date or
 * time formatter rebuilds a third, combined formatter from both, so the date-time type has custom
 * patterns only after both setters have run. Parsing tries each input pattern in turn and returns
 * epoch milliseconds or INVALID_MILLISECOND. Display and output strings use the display or output
 * pattern of the formatter chosen by the type enum.
 */
package com.ralrerix.android.utils;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateTimeFormatter {
    /**
     * Holds the three pattern sets. The date-time set is derived by updateDateTimeFormatter and is
     * replaced, not edited, whenever the date or time set changes.
     */
    private LocaleFormatter.DataFormatter dateFormatter;
    private LocaleFormatter.DataFormatter timeFormatter;
    private LocaleFormatter.DataFormatter dateTimeFormatter;

    /**
     * Sentinel returned by parse and parseString when no pattern consumes the whole input.
     */
    public static long INVALID_MILLISECOND = -1L;

    /**
     * Chooses which of the three formatters, and which platform default, a call uses.
     */
    public enum EnumDateTimeParserInputType
    {
        INPUT_DATE,
        INPUT_TIME,
        INPUT_DATE_TIME
    }

    /**
     * Each of these getters returns null while its formatter is unset. The date-time getter stays
     * null until both setters have run.
     */
    public String getDateOutputPattern() {
        return dateFormatter == null ? null : dateFormatter.getOutputPattern();
    }

    public String getTimeOutputPattern() {
        return (timeFormatter == null ? null : timeFormatter.getOutputPattern());
    }

    public String getDateTimeOutputPattern() {
        return (dateTimeFormatter == null ? null : dateTimeFormatter.getOutputPattern());
    }

    /**
     * Setting either part rebuilds the combined formatter, so once both are set, the order of
     * setDateFormat and setTimeFormat does not matter.
     */
    public void setDateFormat(LocaleFormatter.DataFormatter dateFormat) {
        dateFormatter = dateFormat;
        updateDateTimeFormatter();
    }

    public void setTimeFormat(LocaleFormatter.DataFormatter timeFormat) {
        timeFormatter = timeFormat;
        updateDateTimeFormatter();
    }

    /**
     * Tries the formatter's input patterns in list order and stops at the first one that parses
     * the whole string, so earlier patterns win on ambiguous text. Null or empty input, or an
     * empty pattern list, yields INVALID_MILLISECOND. A missing formatter falls back to the
     * platform default for the type.
     */
    public long parse(String value, EnumDateTimeParserInputType type) {
        long time = INVALID_MILLISECOND;
        if (value != null && value.length() != 0) {
            LocaleFormatter.DataFormatter formatter = getFormatter(type);
            if (formatter != null) {
                List<String> patterns = formatter.getInputPattern();
                for (String pattern : patterns) {
                    time = parseString(value, pattern, type);
                    if (time != INVALID_MILLISECOND) {
                        break;
                    }
                }
            } else {
                time = parseString(value, null, type);
            }
        }

        return time;
    }

    /**
     * Formats with the display pattern and returns null for a null calendar. A missing formatter
     * or a null display pattern falls back to the platform default for the type.
     */
    public String getDisplayString(Calendar calendar, EnumDateTimeParserInputType type) {
        String result = null;
        if (calendar != null) {
            Date date = calendar.getTime();
            LocaleFormatter.DataFormatter formatHelper = getFormatter(type);
            String pattern = null;
            if (formatHelper != null) {
                pattern = formatHelper.getDisplayPattern();
            }
            if (date != null) {
                result = formatDate(date, pattern, type);
            }
        }

        return result;
    }

    /**
     * Works like getDisplayString but reads the output pattern, so the two methods can render the
     * same instant differently.
     */
    public String getOutputString(Calendar calendar, EnumDateTimeParserInputType type) {
        String result = null;
        if (calendar != null) {
            Date date = calendar.getTime();
            LocaleFormatter.DataFormatter formatHelper = getFormatter(type);
            String pattern = null;
            if (formatHelper != null) {
                pattern = formatHelper.getOutputPattern();
            }

            if (date != null) {
                result = formatDate(date, pattern, type);
            }
        }
        return result;
    }

    /**
     * Maps the type to its field. A null type yields null, which sends callers to the generic
     * default format.
     */
    private LocaleFormatter.DataFormatter getFormatter(EnumDateTimeParserInputType type) {
        return type == EnumDateTimeParserInputType.INPUT_DATE ?
                dateFormatter :
                type == EnumDateTimeParserInputType.INPUT_TIME ?
                        timeFormatter :
                        type == EnumDateTimeParserInputType.INPUT_DATE_TIME ?
                                dateTimeFormatter : null;
    }

    /**
     * Converts one string using one pattern, or the platform default when the pattern is null. A
     * result counts only if parsing stops exactly at the end of the string, so trailing text
     * rejects the match.
     */
    private long parseString(String value, String pattern, EnumDateTimeParserInputType type) {
        long time = INVALID_MILLISECOND;

        // The do-while(false) block lets each break jump straight to the return.
        do {
            if (value == null || value.length() == 0) {
                break;
            }

            DateFormat format;

            if (pattern == null) {
                format = getSystemDefaultDateFormat(type);
            } else {
                // A new SimpleDateFormat is built on each call with the default locale, so month
                // names and markers follow the device locale.
                format = new SimpleDateFormat(pattern);
            }

            ParsePosition position = new ParsePosition(0);

            Date date = format.parse(value, position);

            if (date != null && position.getIndex() == value.length()) {
                time = date.getTime();
            }
            else {
                // try load DateFormat for current locales(default ) which contains year month day etc based on current locales eg fr, nb
                if (pattern == null && type == EnumDateTimeParserInputType.INPUT_DATE_TIME &&
                        position.getErrorIndex() == value.length()) {
                    // This branch runs when the default date-time format ran out of text exactly
                    // at the end, as when the string holds a date but no time, so the string is
                    // retried as a date alone.
                    format = DateFormat.getDateInstance();
                    // Both indexes are reset so the retry starts at the first character with no
                    // error left from the first attempt.
                    position.setIndex(0);
                    position.setErrorIndex(-1);
                    date = format.parse(value, position);
                    if (date != null && position.getIndex() == value.length()) {
                        time = date.getTime();
                        break;
                    }
                }

                // Any other failure, or a failed retry, leaves the sentinel.
                time = INVALID_MILLISECOND;
            }

        } while (false);

        return time;
    }

    /**
     * Returns null for a null date. Otherwise the pattern renders the date, or the platform
     * default for the type does when the pattern is null.
     */
    private String formatDate(Date date, String pattern, EnumDateTimeParserInputType type) {
        String result = null;

        if (date != null) {
            DateFormat dateFormat;
            if (pattern != null) {
                dateFormat = new SimpleDateFormat(pattern);
            } else {
                dateFormat = getSystemDefaultDateFormat(type);
            }
            result = dateFormat.format(date);
        }

        return result;
    }

    /**
     * Date and time types use the platform's date-only and time-only instances. Date-time and a
     * null type use the default SimpleDateFormat pattern, which covers both date and time.
     */
    private DateFormat getSystemDefaultDateFormat(EnumDateTimeParserInputType type) {
        DateFormat format;

        if (type == null) {
            format = new SimpleDateFormat();
        } else {
            switch (type) {
                case INPUT_DATE:
                    format = DateFormat.getDateInstance();
                    break;
                case INPUT_TIME:
                    format = DateFormat.getTimeInstance();
                    break;
                default:
                    format = new SimpleDateFormat();
            }
        }

        return format;
    }

    /**
     * Does nothing until both parts are set. For date inputs [A, B] and time inputs [T], the
     * combined list becomes A, A T, B, B T. So a bare date still parses as a date-time, and each
     * date-only pattern is tried before its timed form.
     */
    private void updateDateTimeFormatter() {
        do {
            if (dateFormatter == null || timeFormatter == null) {
                break;
            }

            // A new DataFormatter is made each time so input patterns from an earlier pairing are
            // not carried over.
            dateTimeFormatter = new LocaleFormatter.DataFormatter();
            dateTimeFormatter.setDisplayPattern(buildDateTimePattern(dateFormatter.getDisplayPattern(), timeFormatter.getDisplayPattern()));
            dateTimeFormatter.setOutputPattern(buildDateTimePattern(dateFormatter.getOutputPattern(), timeFormatter.getOutputPattern()));

            List<String> dateInputs = dateFormatter.getInputPattern();
            List<String> timeInputs = timeFormatter.getInputPattern();

            for (String dateInput : dateInputs) {
                dateTimeFormatter.addInputPattern(dateInput);
                for (String timeInput : timeInputs) {
                    dateTimeFormatter.addInputPattern(buildDateTimePattern(dateInput, timeInput));
                }
            }
        } while (false);
    }

    /**
     * Joins the two patterns with one space, as in dd/MM/yyyy HH:mm:ss. If either side is null the
     * result is null, which makes the combined display or output pattern null and sends formatting
     * to the platform default.
     */
    private String buildDateTimePattern(String datePattern, String timePattern) {
        if (datePattern != null && timePattern != null) {
            return String.format("%s %s", datePattern, timePattern);
        } else {
            return null;
        }
    }
}
