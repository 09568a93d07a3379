/*
 * Maps the two list presentations to the stored numbers 0 and 1, and maps back with fromInt, which
 * returns null for any other number.
 */
package com.ralrerix.android.ui.view.transaction;

public enum ListSubtype {
    SPINNER(0), RADIO_GROUP(1);

    int id;

    private ListSubtype(int id) {
        this.id = id;
    }

    public int toInt() {
        return id;
    }

    public static ListSubtype fromInt(int i) {
        ListSubtype rst = null;
        ListSubtype[] subtypes = ListSubtype.values();
        for (ListSubtype subtype : subtypes) {
            if (subtype.toInt() == i) {
                rst = subtype;
                break;
            }
        }
        return rst;
    }

}
