// Stand-in for SQLCipher's net.sqlcipher.SQLException, written from this project's callers; the base of SQLiteException.
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(String message) {
        super(message);
    }
}
