/*
 * Pairs an int value with display text for a settings spinner; toString supplies the text.
 */
package com.ralrerix.android.model.setting;

public class SettingSpinnerItem {

    private String text;
    private int value;

    public SettingSpinnerItem(int value, String text) {
        this.value = value;
        this.text = text;
    }

    public int intValue() {
        return value;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Equality looks only at value, so (1, "Low") equals (1, "Minimal") despite different text.
     */
    @Override
    public boolean equals(Object object) {
        boolean equal = true;

        if (this == object) {
        } else if (!(object instanceof SettingSpinnerItem)) {
            equal = false;
        } else {
            equal = ((SettingSpinnerItem) object).value == value;
        }

        return equal;
    }
}
