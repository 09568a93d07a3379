// Stand-in for SQLCipher's SQLiteException, written from this project's callers.
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String message) {
        super(message);
    }
}
