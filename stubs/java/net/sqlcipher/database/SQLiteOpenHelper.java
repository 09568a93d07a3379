// Stand-in for SQLCipher's SQLiteOpenHelper, written from this project's callers: opens the file under
// Context.getDatabasePath with the given key (see SQLiteDatabase), runs the hook, onCreate/onUpgrade by version, onOpen.
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final int version;
    private final SQLiteDatabaseHook hook;
    private SQLiteDatabase database;

    /**
     * Unlike the SQLCipher and Android helpers, which throw IllegalArgumentException for a version
     * below 1, this stub accepts any version, and the factory argument is ignored.
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, SQLiteDatabaseHook hook) {
        this.context = context;
        this.name = name;
        this.version = version;
        this.hook = hook;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen()) return database;
        File file = context.getDatabasePath(name);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), password, hook);
        try {
            int current = SQLiteDatabase.wrap(db.db::getVersion);
            if (current != version) {
                db.db.beginTransaction();
                try {
                    if (current == 0) onCreate(db); else onUpgrade(db, current, version);
                    db.db.setVersion(version);
                    db.db.setTransactionSuccessful();
                } finally {
                    db.db.endTransaction();
                }
            }
            onOpen(db);
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        return database = db;
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) database.close();
        database = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }
}
