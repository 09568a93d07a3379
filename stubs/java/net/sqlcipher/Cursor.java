// Stand-in for SQLCipher's net.sqlcipher.Cursor, written from this project's callers: a wrapper over android.database's cursor.
package net.sqlcipher;

import android.database.CursorWrapper;

public class Cursor extends CursorWrapper {
    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
