// Stand-in for SQLCipher's SQLiteDatabase, written from this project's callers. SQLCipher needs Android's native code, so
// the data is kept in a plain android.database.sqlite file and the key is kept in force by a salted SHA-256 of it in the
// table cipher_key_check: a keyed file opens only with its key, a plain file (empty key) only with none; otherwise open
// fails with "file is not a database". PRAGMA rekey re-stamps the key, other cipher_* PRAGMAs are accepted and ignored,
// and rawExecSQL's ATTACH ... KEY / SELECT sqlcipher_export / DETACH copy the schema and rows into a file with that key.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {
    private static final String KEY_TABLE = "cipher_key_check";
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern PRAGMA = Pattern.compile("\\s*PRAGMA\\s+(\\w+)\\s*=?\\s*(.*?)\\s*;?\\s*", FLAGS);
    private static final Pattern ATTACH = Pattern.compile("\\s*ATTACH\\s+DATABASE\\s+('(?:[^']|'')*')\\s+AS\\s+(\\w+)\\s+KEY\\s+('(?:[^']|'')*')\\s*;?\\s*", FLAGS);
    private static final Pattern EXPORT = Pattern.compile("\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*", FLAGS);
    private static final Pattern DETACH = Pattern.compile("\\s*DETACH\\s+(?:DATABASE\\s+)?(\\w+)\\s*;?\\s*", FLAGS);

    public interface CursorFactory {
    }

    interface Op<T> {
        T run();
    }

    static <T> T wrap(Op<T> op) {
        try {
            return op.run();
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    final android.database.sqlite.SQLiteDatabase db;
    private final Map<String, String[]> attached = new HashMap<>();

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Does nothing here, whereas SQLCipher loads its native libraries in this call; the plain file
     * needs none.
     */
    public static void loadLibs(Context context) {
    }

    static SQLiteDatabase openOrCreateDatabase(String path, String key, SQLiteDatabaseHook hook) {
        SQLiteDatabase d = new SQLiteDatabase(wrap(() -> android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null)));
        try {
            if (hook != null) hook.preKey(d);
            wrap(() -> { d.checkKey(key == null ? "" : key); return null; });
            if (hook != null) hook.postKey(d);
            return d;
        } catch (RuntimeException e) {
            d.close();
            throw e;
        }
    }

    private void checkKey(String key) {
        boolean stamped = DatabaseUtils.longForQuery(db, "SELECT count(*) FROM sqlite_master WHERE name=?", new String[]{KEY_TABLE}) > 0;
        if (!stamped) {
            if (key.isEmpty()) return;
            if (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM sqlite_master WHERE name<>'android_metadata'", null) > 0) throw notADatabase();
            stamp(key);
            return;
        }
        try (android.database.Cursor c = db.rawQuery("SELECT salt, hash FROM " + KEY_TABLE, null)) {
            if (key.isEmpty() || !c.moveToFirst() || !Arrays.equals(c.getBlob(1), hash(c.getBlob(0), key))) throw notADatabase();
        }
    }

    private void stamp(String key) {
        db.execSQL("DROP TABLE IF EXISTS " + KEY_TABLE);
        if (key.isEmpty()) return;
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        db.execSQL("CREATE TABLE " + KEY_TABLE + " (salt BLOB, hash BLOB)");
        ContentValues v = new ContentValues();
        v.put("salt", salt);
        v.put("hash", hash(salt, key));
        db.insertOrThrow(KEY_TABLE, null, v);
    }

    private static byte[] hash(byte[] salt, String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            return md.digest(key.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SQLiteException notADatabase() {
        return new SQLiteException("file is not a database");
    }

    private static String unquote(String s) {
        return s.length() > 1 && s.startsWith("'") && s.endsWith("'") ? s.substring(1, s.length() - 1).replace("''", "'") : s;
    }

    public void execSQL(String sql) {
        Matcher m = PRAGMA.matcher(sql);
        String pragma = m.matches() ? m.group(1).toLowerCase(Locale.ROOT) : "";
        if (pragma.equals("rekey")) {
            wrap(() -> { stamp(unquote(m.group(2))); return null; });
        } else if (!pragma.startsWith("cipher")) {
            wrap(() -> { db.execSQL(sql); return null; });
        }
    }

    public void rawExecSQL(String sql) {
        Matcher m;
        if ((m = ATTACH.matcher(sql)).matches()) {
            // ATTACH only records the path and key under the alias; unlike SQLCipher, nothing is
            // attached, so any statement naming the alias, other than sqlcipher_export and DETACH,
            // reaches SQLite without it.
            attached.put(m.group(2).toLowerCase(Locale.ROOT), new String[]{unquote(m.group(1)), unquote(m.group(3))});
        } else if ((m = EXPORT.matcher(sql)).matches()) {
            String[] target = attached.get(m.group(1).toLowerCase(Locale.ROOT));
            if (target == null) throw new SQLiteException("unknown database " + m.group(1));
            export(target[0], target[1]);
        } else if ((m = DETACH.matcher(sql)).matches()) {
            if (attached.remove(m.group(1).toLowerCase(Locale.ROOT)) == null) throw new SQLiteException("no such database: " + m.group(1));
        } else {
            execSQL(sql);
        }
    }

    private void export(String path, String key) {
        SQLiteDatabase to = openOrCreateDatabase(path, key, null);
        try {
            wrap(() -> {
                // Unlike SQLCipher's export of everything, the copy leaves out the key-check
                // table, android_metadata and sqlite_ internals; tables are created and filled
                // first, then indexes, triggers and views follow, and the user version goes
                // across.
                try (android.database.Cursor s = db.rawQuery("SELECT type, name, sql FROM sqlite_master WHERE sql NOT NULL"
                        + " AND name NOT LIKE 'sqlite_%' AND name NOT IN ('android_metadata', ?) ORDER BY type<>'table'", new String[]{KEY_TABLE})) {
                    while (s.moveToNext()) {
                        to.db.execSQL(s.getString(2));
                        if (s.getString(0).equals("table")) copyRows(s.getString(1), to.db);
                    }
                }
                to.db.setVersion(db.getVersion());
                return null;
            });
        } finally {
            to.close();
        }
    }

    private void copyRows(String table, android.database.sqlite.SQLiteDatabase to) {
        try (android.database.Cursor r = db.rawQuery("SELECT * FROM \"" + table + "\"", null)) {
            while (r.moveToNext()) {
                ContentValues v = new ContentValues();
                for (int i = 0; i < r.getColumnCount(); i++) {
                    String col = r.getColumnName(i);
                    switch (r.getType(i)) {
                        case android.database.Cursor.FIELD_TYPE_INTEGER: v.put(col, r.getLong(i)); break;
                        case android.database.Cursor.FIELD_TYPE_FLOAT: v.put(col, r.getDouble(i)); break;
                        case android.database.Cursor.FIELD_TYPE_STRING: v.put(col, r.getString(i)); break;
                        case android.database.Cursor.FIELD_TYPE_BLOB: v.put(col, r.getBlob(i)); break;
                        default: v.putNull(col);
                    }
                }
                to.insertOrThrow(table, null, v);
            }
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        return wrap(() -> new SQLiteStatement(db.compileStatement(sql)));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return wrap(() -> new Cursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return wrap(() -> db.delete(table, whereClause, whereArgs));
    }

    boolean isOpen() {
        return db.isOpen();
    }

    void close() {
        db.close();
    }
}
