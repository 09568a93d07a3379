/*
 * Names the log table and its columns, shared by the create statement, inserts and queries in
 * DBLogAdapter.
 */
package com.ralrerix.android.utils.logging;

import android.provider.BaseColumns;

public final class DBLogContract {
    /* Inner class that defines the table contents */
    public static class LogEntry implements BaseColumns {
        public static final String TABLE_NAME = "log";
        public static final String COLUMN_NAME_LEVEL = "level";
        public static final String COLUMN_NAME_MESSAGE = "msg";
        /**
         * Holds epoch milliseconds; DBLogAdapter.query sorts on it newest first.
         */
        public static final String COLUMN_NAME_TIMESTAMP = "time";
        public static final String COLUMN_NAME_TAG = "tag";
        public static final String COLUMN_NAME_CLASS = "class";
        public static final String COLUMN_NAME_METHOD = "method";
        public static final String COLUMN_NAME_STACK = "stack";
    }
}
