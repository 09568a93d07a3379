package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.content.Context;

import com.ralrerix.android.model.transaction.control.EnumDataType;
import com.ralrerix.android.ui.adapter.DynamicListChildAdapter;
import com.ralrerix.android.utils.DateTimeFormatter;
import com.ralrerix.android.utils.LocaleFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * <p>
 * Controller which gives data for a dynamic list and keeps its current selections.
 */
public class DynamicListChildDataController<T> {

    /**
     * -1 means no type has been set yet. Only type 14 changes how text is displayed.
     */
    private int dataType = -1;
    private int locale = LocaleFormatter.DEFAULT_LOCALE_ID;
    /**
     * the list of current selections. cannot be null.
     */
    private List<T> currentSelections;

    /**
     * Listener notified when the selection changes.
     */
    public interface OnSelectionChangeListener<T> {
        public void onSelectionChanged(T o, int index, boolean selected);

        public void clearSelection();
    }

    /**
     * Constructor of class
     */
    public DynamicListChildDataController() {
        // Created here and only cleared or refilled afterwards, so references returned by
        // getCurrentSelections stay live.
        currentSelections = new ArrayList<T>();
    }

    public void setDataType(int type) {
        dataType = type;
    }

    public int getDataType() {
        return dataType;
    }

    /**
     * Gets the current locale in use.
     *
     * @return the current locale.
     */
    public int getLocale() {
        return this.locale;
    }

    /**
     * Sets the current locale in use.
     *
     * @param locale The current locale.
     */
    public void setLocale(int locale) {
        this.locale = locale;
    }

    /**
     * Tells whether the UI control that will display the data provided by this controller is capable of
     * displaying a SearchBox or not. The default is that it cannot.
     *
     * @return true if it has search box, false otherwise.
     */
    public boolean hasSearchBox() {
        return false;
    }

    /**
     * Returns a flag indicating if a search pattern is required in order to perform a search.
     *
     * @return True if a pattern is required for a search
     */
    public boolean isSearchRequired() {
        return false;
    }

    /**
     * Tells whether the adapter that displays the data provided by this controller should
     * show the elements or not. If true all the elements of the list will be displayed
     * otherwise only its count will be displayed.
     *
     * @return true if elements needs to be shown, false otherwise
     */
    public boolean isShowElements() {
        return false;
    }

    /**
     * Executes a search using the given text as a pattern.
     *
     * @param context the activity performing the search.
     * @param text text to use as pattern in the search.
     * @return EnumSearchType that can either mean no action was taken or the text was transformed.
     * The text can then be obtained with {@link #getCurrentSearchPattern()}
     */
    public DynamicListChildAdapter.EnumSearchType performSearch(Activity context, String text) {
        return DynamicListChildAdapter.EnumSearchType.SEARCH_NOT_PERFORMED;
    }

    /**
     * Gets the current search pattern used in the search.
     *
     * @return the pattern, or null.
     */
    public String getCurrentSearchPattern() {
        return null;
    }

    /**
     * Does nothing here. Subclasses that have data to load override it.
     */
    public void load(Activity context, int viewMode) {

    }

    /**
     * Gets the count of elements.
     *
     * @return the count.
     */
    public int getTotalSize() {
        // Counts the current selections, not all the elements that could be listed.
        return (currentSelections == null) ? 0 : currentSelections.size();
    }


    public T get(int position) {
        // A position at or past the end gives null instead of throwing.
        return (currentSelections == null || currentSelections.size() <= position) ? null : currentSelections.get(position);
    }

    /**
     * Gets the display text for the given element. Date values are reformatted for the current locale.
     *
     * @param parentSearchresult the element.
     * @param context the context used to load locale information.
     * @return the display text for the element, or null.
     */
    public String getDisplayText(T parentSearchresult, Context context) {
        // getObjectName returns null in this class, so this base class always returns null.
        // Subclasses must override it.
        if (parentSearchresult == null || context == null || getObjectName(parentSearchresult) == null) {
            return null;
        }

        String name = getObjectName(parentSearchresult);
        String displayText = name;

        if (dataType == EnumDataType.DssDataTypeDate) {
            LocaleFormatter localeFormatter = LocaleFormatter.getInstance();
            localeFormatter.loadLocaleInfo(getLocale(), context);
            DateTimeFormatter df = localeFormatter.getDateTimeFormatter();

            // If the name does not parse as a date, the raw name is shown unchanged.
            long milliseconds = df.parse(name,
                    DateTimeFormatter.EnumDateTimeParserInputType.INPUT_DATE);

            if (milliseconds != DateTimeFormatter.INVALID_MILLISECOND) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(milliseconds);

                displayText = df.getOutputString(calendar,
                        DateTimeFormatter.EnumDateTimeParserInputType.INPUT_DATE);

                // Falls back to the raw name when the formatter has no output.
                if (displayText == null) {
                    displayText = name;
                }
            }
        }

        return displayText;
    }

    protected String getObjectName(T object) {
        return null;
    }

    public boolean isSelected(T element) {
        if (null != element) {
            // Linear scan using equals. Null entries and a null argument never match.
            for (T mElement : currentSelections) {
                if (mElement != null && mElement.equals(element)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the internal list itself, so changes made by the caller change the selections.
     */
    public List<T> getCurrentSelections() {
        return currentSelections;
    }

    /**
     * Replaces the current selections with the given elements; a null collection is ignored.
     *
     * @param elements the new selections.
     */
    public void updateCurrentSelections(Collection<? extends T> elements) {
        // A null collection leaves the selections unchanged. An empty collection clears them.
        if (elements != null) {
            if (currentSelections != null) {
                // Filled in place so that the same list object is kept.
                currentSelections.clear();
            }

            if (currentSelections == null) {
                currentSelections = new ArrayList<T>();

            }
            currentSelections.addAll(elements);
        }
    }
}
