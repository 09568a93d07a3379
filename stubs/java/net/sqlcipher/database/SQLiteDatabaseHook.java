// Stand-in for SQLCipher's SQLiteDatabaseHook, written from this project's callers: called before and after the key is applied.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
