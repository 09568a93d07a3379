/*
 * Supplies the options of a list input control as string pairs and maps the delegate's current raw
 * value to a position in them, plus the text to show before and after a pick. Each constant builds
 * its list differently: stepped numbers, a list taken from the delegate, or a JSON data set.
 * getSelection takes the list from getData and returns an index, with -1 for no match. That index
 * feeds getInitialDisplayValue and getWritebackDisplayValue. needToShowLabel switches the shown
 * text between the two halves of a pair, and toInt/fromInt map each constant to a stored number.
 */
package com.ralrerix.android.ui.view.transaction;

import android.util.Pair;

import com.ralrerix.android.model.transaction.control.IControlModel;
import com.ralrerix.android.model.transaction.control.ListControlModelImpl;
import com.ralrerix.android.ui.controller.transaction.AbstractEditableController;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public enum ListInputType {

    /**
     * Generates options from min to max in steps of interval, with the same text in both halves of
     * every pair.
     */
    CALCULATED(0) {

        @Override
        public List<Pair<String, String>> getData(IListInputControlDelegate delegate) {

            double min = delegate.getMinValue(), max = delegate.getMaxValue(), interval = delegate.getInterval();

            // The integer path is taken only when min, max and interval are all whole; for
            // example, 0, 10 and 2.5 take the BigDecimal path.
            boolean isNumber = (Math.floor(min) == min) && (Math.floor(max) == max) && (Math.floor(interval) == interval);

            List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
            if (isNumber) {
                int nMin = (int) min, nMax = (int) max, nInterval = (int) interval;
                // max is included only if a step lands on it exactly: min 1, max 10, interval 3
                // gives 1, 4, 7, 10, while max 9 gives 1, 4, 7.
                for (int i = nMin; i <= nMax; i += nInterval) {
                    String value = i + "";
                    result.add(new Pair<String, String>(value, value));
                }
            } else {
                // BigDecimal.valueOf goes through the double's shortest string, so steps of 0.1
                // add exactly; min 0, max 0.3 gives "0.0", "0.1", "0.2", "0.3" with no drift from
                // binary doubles.
                BigDecimal start = BigDecimal.valueOf(min), end = BigDecimal.valueOf(max), add = BigDecimal.valueOf(interval);

                BigDecimal current = start;
                while (current.compareTo(end) <= 0) {
                    String value = current.toString();
                    result.add(new Pair<String, String>(value, value));
                    current = current.add(add);
                }
            }
            return result;
        }

        @Override
        public String getUnsetValue(IListInputControlDelegate delegate, String defaultValue) {
            // Computed lists have no unset label of their own, so the caller's default is returned
            // unchanged.
            return defaultValue;
        }

        @Override
        public String getValue(IListInputControlDelegate delegate) {
            return delegate.getOriginalValue();
        }

        @Override
        public String getRawValue(IListInputControlDelegate delegate) {
            return delegate.getRawValue();
        }

        @Override
        public int getSelection(IListInputControlDelegate delegate, List<Pair<String, String>> data) {
            int result = -1;
            String value = getRawValue(delegate);

            if (data == null || value == null) {
                // no selection if data is null or value is null
                return result;
            }

            // The integer test must match the one in getData, so the comparison fits the way the
            // list strings were built.
            double min = delegate.getMinValue(), max = delegate.getMaxValue(), interval = delegate.getInterval();
            boolean isNumber = (Math.floor(min) == min) && (Math.floor(max) == max)
                    && (Math.floor(interval) == interval);

            if (isNumber) {
                // Exact string match, so a raw value of "05" or "5.0" does not select the option
                // "5".
                for (int j = 0; j < data.size(); j++) {
                    if (value.equals(data.get(j).first)) {
                        result = j;
                        break;
                    }
                }
            } else {
                // compareTo ignores scale, so "1.50" matches "1.5". A raw value that is not a
                // number gives no selection.
                BigDecimal dValue;
                try {
                    dValue = new BigDecimal(value);
                } catch (NumberFormatException e) {
                    return result;
                }
                for (int j = 0; j < data.size(); j++) {
                    if (dValue.compareTo(new BigDecimal(data.get(j).first)) == 0) {
                        result = j;
                        break;
                    }
                }
            }
            return result;
        }

    },

    /**
     * Options come as they are from the delegate's value list; the raw value is matched against
     * the second half of each pair, and the first half is shown.
     */
    MANUAL(1) {
        @Override
        public List<Pair<String, String>> getData(IListInputControlDelegate delegate) {
            return delegate.getValueList();
        }

        @Override
        public String getUnsetValue(IListInputControlDelegate delegate, String defaultValue) {
            String value = delegate.getUnsetValue();
            // A null or whitespace-only unset value falls back to defaultValue.
            if ((value != null && value.trim().length() == 0) || value == null) {
                value = defaultValue;
            }
            return value;
        }

        @Override
        public String getValue(IListInputControlDelegate delegate) {
            return delegate.getOriginalValue();
        }

        @Override
        public String getRawValue(IListInputControlDelegate delegate) {
            return delegate.getRawValue();
        }

        @Override
        public int getSelection(IListInputControlDelegate delegate, List<Pair<String, String>> data) {
            int result = -1;
            String value = getRawValue(delegate);

            if (data == null || value == null) {
                // no selection if data is null or value is null
                return result;
            }

            for (int j = 0; j < data.size(); j++) {
                // The first pair whose second half equals the raw value wins; later duplicates are
                // never selected.
                if (value.equals(data.get(j).second)) {
                    result = j;
                    break;
                }
            }

            return result;
        }

        @Override
        public String getInitialDisplayValue(IListInputControlDelegate delegate, List<Pair<String, String>> data,
                int selection) {
            // With no match, label mode shows the delegate's unset text directly; otherwise
            // getUnsetValue falls back to the current value when that text is blank.
            if (selection == -1) {
                return needToShowLabel(delegate) ? delegate.getUnsetValue() :
                        getUnsetValue(delegate, getValue(delegate));
            } else {
                return data.get(selection).first;
            }
        }
    },

    /**
     * Builds pairs from a JSON array of objects, with "v" as the first half and "k" as the second.
     */
    DATA_SET(2) {
        @Override
        public List<Pair<String, String>> getData(IListInputControlDelegate delegate) {
            List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
            try {
                JSONArray array = delegate.getDataset();
                for (int i = 0; i < array.length(); i++) {
                    // An entry that is not an object yields null here, and the exception that
                    // follows ends the loop with the pairs added so far kept; a null data set
                    // gives an empty list.
                    JSONObject obj = array.optJSONObject(i);
                    // optString gives an empty string for a missing key, so such entries still get
                    // a pair.
                    String value = obj.optString("v");
                    String label = obj.optString("k");
                    result.add(new Pair<String, String>(value, label));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public String getUnsetValue(IListInputControlDelegate delegate, String defaultValue) {
            return defaultValue;
        }

        @Override
        public String getValue(IListInputControlDelegate delegate) {
            return delegate.getOriginalValue();
        }

        @Override
        public String getRawValue(IListInputControlDelegate delegate) {
            return delegate.getRawValue();
        }

        @Override
        public int getSelection(IListInputControlDelegate delegate, List<Pair<String, String>> data) {
            int result = -1;
            String value = getRawValue(delegate);

            if (data == null || value == null) {
                // no selection if data is null or value is null
                return result;
            }

            for (int j = 0; j < data.size(); j++) {
                // The raw value is compared with the "k" half of each pair.
                if (value.equals(data.get(j).second)) {
                    result = j;
                    break;
                }
            }

            return result;
        }

        @Override
        public String getWritebackDisplayValue(IListInputControlDelegate delegate, List<Pair<String, String>> data,
                int selectedPosition) {
            // Label mode writes back the "v" half of the chosen pair, otherwise the "k" half;
            // selectedPosition must be a valid index.
            return needToShowLabel(delegate) ? data.get(selectedPosition).first : data.get(selectedPosition).second;
        }

        @Override
        public String getInitialDisplayValue(IListInputControlDelegate delegate, List<Pair<String, String>> data,
                int position) {
            if (position == -1) {
                return needToShowLabel(delegate) ? delegate.getUnsetValue() :
                        getUnsetValue(delegate, getValue(delegate));
            } else {
                // When a match is found outside label mode, the delegate's original value is shown
                // rather than text from the list.
                return needToShowLabel(delegate) ? data.get(position).first : getValue(delegate);
            }
        }
    },;

    /**
     * Stored number used by toInt and fromInt.
     */
    int id;

    private ListInputType(int id) {
        this.id = id;
    }

    /**
     * Returns true only for an AbstractEditableController whose model is a ListControlModelImpl
     * with display mode 1; any other delegate gets false.
     */
    protected static boolean needToShowLabel(IListInputControlDelegate delegate) {
        if (delegate instanceof AbstractEditableController) {
            IControlModel model = ((AbstractEditableController) delegate).getModel();
            if (model instanceof ListControlModelImpl) {
                return ((ListControlModelImpl) model).getProperty().getDisplayMode() == 1;
            }
        }
        return false;
    }

    public int toInt() {
        return id;
    }

    /**
     * Linear search over the constants; a number with no constant returns null, which callers must
     * handle.
     */
    public static ListInputType fromInt(int i) {
        ListInputType rst = null;
        ListInputType[] subtypes = ListInputType.values();
        for (ListInputType subtype : subtypes) {
            if (subtype.toInt() == i) {
                rst = subtype;
                break;
            }
        }
        return rst;
    }

    public abstract List<Pair<String, String>> getData(IListInputControlDelegate delegate);

    public abstract String getUnsetValue(IListInputControlDelegate delegate, String defaultValue);

    public abstract String getValue(IListInputControlDelegate delegate);

    public abstract String getRawValue(IListInputControlDelegate delegate);

    public abstract int getSelection(IListInputControlDelegate delegate, List<Pair<String, String>> data);

    /**
     * Default used by CALCULATED: with a match it shows the delegate's original value, not the
     * list text.
     */
    public String getInitialDisplayValue(IListInputControlDelegate delegate, List<Pair<String, String>> data,
                                         int position) {
        if (position == -1) {
            return needToShowLabel(delegate) ? delegate.getUnsetValue() : getUnsetValue(delegate, getValue(delegate));
        } else {
            return getValue(delegate);
        }
    }

    /**
     * Returns the first half of the chosen pair; -1 or an out-of-range position throws.
     */
    public String getWritebackDisplayValue(IListInputControlDelegate delegate,
                                           List<Pair<String, String>> data, int selectedPosition) {
        return data.get(selectedPosition).first;
    }
}
