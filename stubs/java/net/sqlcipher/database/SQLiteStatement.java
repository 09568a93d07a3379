// Stand-in for SQLCipher's SQLiteStatement, written from this project's callers: android.database.sqlite's statement,
// its errors raised as net.sqlcipher SQLiteException (a query with no row included).
package net.sqlcipher.database;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement stmt;

    SQLiteStatement(android.database.sqlite.SQLiteStatement stmt) {
        this.stmt = stmt;
    }

    public void bindString(int index, String value) { stmt.bindString(index, value); }
    public void bindLong(int index, long value) { stmt.bindLong(index, value); }
    public void bindBlob(int index, byte[] value) { stmt.bindBlob(index, value); }
    public void execute() { SQLiteDatabase.wrap(() -> { stmt.execute(); return null; }); }
    public long executeInsert() { return SQLiteDatabase.wrap(stmt::executeInsert); }
    public long simpleQueryForLong() { return SQLiteDatabase.wrap(stmt::simpleQueryForLong); }
    public String simpleQueryForString() { return SQLiteDatabase.wrap(stmt::simpleQueryForString); }
    public void close() { stmt.close(); }

    @Override
    public String toString() { return stmt.toString(); }
}
