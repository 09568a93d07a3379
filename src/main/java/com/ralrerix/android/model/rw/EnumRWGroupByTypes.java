/*
 * Integer codes for the four kinds of group-by unit, numbered 1 to 4.
 */
package com.ralrerix.android.model.rw;

public interface EnumRWGroupByTypes {
    static final int RWGROUP_SPECIAL = 1;
    static final int RWGROUP_ATTRIBUTE = 2;
    static final int RWGROUP_CONSOLIDATION = 3;
    static final int RWGROUP_CUSTOMGROUP = 4;
}
