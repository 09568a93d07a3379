/*
 * Holds one date/time value as six integer fields and converts it to and from strings, with the
 * delegate's data type choosing the layout. Subclasses call parseValueString to fill the fields,
 * change them, and then call updateDateTime. updateDateTime rebuilds the raw string with
 * getValueString and reformats it for display with getLocaledString. It passes both strings to the
 * editable controller only when the raw string differs from originalValue. Unreadable input leaves
 * today's date at midnight in the fields.
 */
package com.ralrerix.android.ui.controller.transaction;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.transaction.control.EnumDataType;
import com.ralrerix.android.utils.DateTimeFormatComparator;
import com.ralrerix.android.utils.DateTimeFormatFromBackend;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The lint suppression covers the SimpleDateFormat objects built here from explicit patterns, one
 * of them with no explicit locale.
 */
@SuppressLint("SimpleDateFormat")
public abstract class DateTimePopoverController extends AbstractPopoverController {

    /**
     * Month runs 1 to 12 and hour runs 0 to 23, so each read from Calendar adds one to MONTH and
     * uses HOUR_OF_DAY.
     */
    protected int mYear, mMonth, mDay, mHour, mMinute, mSecond;
    /**
     * updateDateTime compares against this raw string and reports nothing while getValueString
     * still equals it.
     */
    protected String originalValue;

    public DateTimePopoverController(AbstractEditableController eController, IDataInputControlDelegate delegate) {
        super(eController, delegate);
    }

    /**
     * Tries the 12-hour pattern first and then the 24-hour one, and accepts a result only when the
     * whole string is consumed. For example, "03/05/2024 14:30:00" fails the first pattern because
     * no AM/PM marker follows, then parses with the second to month 3, day 5, hour 14.
     */
    private void parseTimeStampString(String time) {
        if (time == null || time.length() == 0) {
            this.setDefaultValue();
            return;
        }

        // Define a list of possible time formats to try
        String[] timeFormats = {"MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy HH:mm:ss"};

        Date date = null;
        ParsePosition thePosition = new ParsePosition(0);

        for (int i = 0; i < timeFormats.length; i++) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(timeFormats[i], Locale.US);
            // Reset before each attempt because a partial match by an earlier pattern leaves the
            // index past zero.
            thePosition.setIndex(0);

            date = dateFormat.parse(time, thePosition);
            if (date != null && thePosition.getIndex() == time.length()) {
                break; // Exit the loop if a format is successfully parsed
            }
        }

        // Uses the last attempt's result, so this rejects both unreadable strings and strings with
        // trailing characters.
        if (date == null || thePosition.getIndex() != time.length()) {
            this.setDefaultValue();
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH) + 1;
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);
        mSecond = calendar.get(Calendar.SECOND);
    }
    /**
     * Splits on slashes, spaces and colons and fixes the date at 1900-01-01. "2:05:09 PM" gives
     * four tokens, second 9 and hour 14. "12:00 AM" gives three tokens, second 0 and hour 0. Null
     * input or a non-numeric token throws, and parseValueString catches it.
     */
    private void parseTimeString(String time) {
        String[] original = time.split("[/ :]");

        for (int i = 0; i < original.length; i++) {
            mYear = 1900;
            mMonth = 1;
            mDay = 1;

            mHour = Integer.parseInt(original[0]);
            mMinute = Integer.parseInt(original[1]);
            mSecond = original.length > 3 ? Integer.parseInt(original[2]) : 0;
            // Any last token other than PM takes the AM branch, where only hour 12 changes, to 0.
            if (original[original.length - 1].equals("PM")) {
                if (mHour != 12)
                    mHour += 12;
            } else {
                if (mHour == 12)
                    mHour = 0;
            }
        }
    }

    /**
     * DateFormat.parse throws ParseException only when the start of the string cannot be read, and
     * that case falls back to today. The time fields are always zeroed here.
     */
    private void parseDateString(String time) {
        if (time == null || time.length() == 0) {
            this.setDefaultValue();
            return;
        }

        String timeFormat = "MM/dd/yyyy";
        SimpleDateFormat dateFormat = new SimpleDateFormat(timeFormat, Locale.US);
        try {
            Date date = dateFormat.parse(time);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            mYear = calendar.get(Calendar.YEAR);
            mMonth = calendar.get(Calendar.MONTH) + 1;
            mDay = calendar.get(Calendar.DAY_OF_MONTH);

            mHour = 0;
            mMinute = 0;
            mSecond = 0;
            return;
        } catch (ParseException e) {
            this.setDefaultValue();
            return;
        }

    }

    /**
     * Today's date from the device clock with the time set to 00:00:00.
     */
    private void setDefaultValue() {
        Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH) + 1;
        mDay = calendar.get(Calendar.DAY_OF_MONTH);

        mHour = mMinute = mSecond = 0;
    }

    /**
     * Any other type is parsed as a timestamp. Any exception leaves the default value in place.
     */
    protected void parseValueString(String time) {
        // Also catches the unchecked exceptions thrown by parseTimeString, which has no
        // empty-input check of its own.
        try {
            switch (mDelegate.getDataType()) {
                case EnumDataType.DssDataTypeDate:
                    this.parseDateString(time);
                    break;
                case EnumDataType.DssDataTypeTime:
                    this.parseTimeString(time);
                    break;
                case EnumDataType.DssDataTypeTimeStamp:
                    this.parseTimeStampString(time);
                    break;
                default: {
                    this.parseTimeStampString(time);
                }
            }
        } catch (Exception e) {
            // if parsing fails, set default value
            this.setDefaultValue();
        }
    }

    @SuppressLint("DefaultLocale") private String getTimeStampString() {
        // The conversion ((mHour + 11) % 12) + 1 maps hour 0 to 12, 13 to 1 and 12 to 12, with PM
        // from hour 12 on. For example, 14:05:09 on 5 March 2024 gives "3/5/2024 2:05:09 PM".
        return String.format("%d/%d/%d %d:%02d:%02d %s", mMonth, mDay, mYear, ((mHour + 11) % 12) + 1, mMinute, mSecond, mHour >= 12 ? "PM" : "AM");
    }

    @SuppressLint("DefaultLocale") private String getTimeString() {
        // Minutes and seconds are not padded here, so 14:05:09 gives "2:5:9 PM".
        return String.format("%d:%d:%d %s", ((mHour + 11) % 12) + 1, mMinute, mSecond, mHour >= 12 ? "PM" : "AM");
    }

    @SuppressLint("DefaultLocale") private String getDateString() {
        // Gives an unpadded month and a two-digit day, so 5 March 2024 becomes "3/05/2024".
        return String.format("%d/%02d/%02d", mMonth, mDay, mYear);
    }



    /**
     * Reformats a raw date or timestamp into the backend's pattern for the current locale ID. Time
     * values, other types and strings that the US pattern cannot read come back unchanged.
     */
    private String getLocaledString(String original)
    {
        int dateType = getEditableController().getDataType();
        int localeId;

        if (dateType == EnumDataType.DssDataTypeTime) {
            return original;
        }

        String originalFormat = null;
        if (dateType == EnumDataType.DssDataTypeTimeStamp) {
            // With more than two year digits SimpleDateFormat takes the year literally, so "2024"
            // from getTimeStampString stays 2024.
            originalFormat = "M/dd/yy h:mm:ss a";
        }
        else if (dateType == EnumDataType.DssDataTypeDate) {
            originalFormat = "M/dd/yy";
        }

        if (originalFormat != null)
        {
            SimpleDateFormat sdf = new SimpleDateFormat(originalFormat, Locale.US);
            Date date = null;

            try {
                date = sdf.parse(original);
                if (date == null) {
                    return original;
                }
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            } finally {
                // Runs after a caught ParseException as well, which is how an unreadable string is
                // returned as is.
                if (date == null) {
                    return original;
                }

                DateTimeFormatComparator dfc = DateTimeFormatComparator.getInstance();
                Context cx = MstrApplication.getInstance().getContext();
                // The comparator singleton gets the application context before getLocaleID is
                // read.
                dfc.setContext(cx);
                localeId = DateTimeFormatComparator.getInstance().getLocaleID();
                String format = "";
                if (dateType == EnumDataType.DssDataTypeTimeStamp) {
                    format = DateTimeFormatFromBackend.getDateTimeFormat(localeId);
                }
                else if (dateType == EnumDataType.DssDataTypeDate) {
                    format = DateTimeFormatFromBackend.getDateFormat(localeId);
                }

                // Only dates and timestamps reach this point, so format has been set from the
                // backend for that type.
                SimpleDateFormat sdfLocale = new SimpleDateFormat(format);
                String target = sdfLocale.format(date);
                return target;
            }
        }
        return original;
    }

    protected String getValueString() {
        String value;
        // Unknown types fall back to the timestamp layout, matching the default branch of
        // parseValueString.
        switch (mDelegate.getDataType()) {
            case EnumDataType.DssDataTypeDate: {
                value = this.getDateString();
                break;
            }
            case EnumDataType.DssDataTypeTime: {
                value = this.getTimeString();
                break;
            }
            case EnumDataType.DssDataTypeTimeStamp: {
                value = this.getTimeStampString();
                break;
            }
            default: {
                value = this.getTimeStampString();
                break;
            }
        }
        return value;
    }

    protected void updateDateTime() {
        String timeString = this.getValueString();
        // An unchanged value never reaches onValueChanged.
        if (!timeString.equals(originalValue)) {
            String localizedTimeString = this.getLocaledString(timeString);
            this.getEditableController().onValueChanged(localizedTimeString, timeString);
        }
    }

    @Override
    public void setRotationDelegate(IPopoverControllerRotationDelegate delegate) {
        super.setRotationDelegate(delegate);
        // Links back so the rotation delegate holds this controller after the superclass has
        // stored the delegate.
        delegate.setPopoverController(this);
    }

    @Override
    public void onDismiss(DialogFragment dialog) {
        super.onDismiss(dialog);
    }
}
