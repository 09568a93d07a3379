/*
 * Level numbers for group-by nesting: report and page take negative values, layout takes 0, groups
 * take 1 to 99 and the body takes 100.
 */
package com.ralrerix.android.model.rw;

public interface EnumRWGroupByLevels {
    static final int RWLEVEL_REPORT = -1;
    static final int RWLEVEL_PAGE = -2;
    static final int RWLEVEL_LAYOUT = 0;
    static final int RWLEVEL_GROUP_START = 1;
    static final int RWLEVEL_GROUP_END= 99;
    static final int RWLEVEL_BODY = 100;
}
