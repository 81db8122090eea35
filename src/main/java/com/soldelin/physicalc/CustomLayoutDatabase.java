/*
 * Stores custom button layouts in one SQLite table, where each row holds an auto-assigned id, a
 * name, a default page number and a contents string. SQLiteOpenHelper calls onCreate to build the
 * table from createTableSql when the database file is first made. Each public method opens the
 * writable database and caches it in layoutDb before reading or writing. getAllLayouts and
 * getLayout build CustomLayout objects from column positions 0 to 3, so they depend on the column
 * order declared in createTableSql.
 */
package com.soldelin.physicalc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.jvm.internal.Intrinsics;

public final class CustomLayoutDatabase extends SQLiteOpenHelper {
    /**
     * Handle set by each public method just before use, so the methods can be called in any order.
     */
    private SQLiteDatabase layoutDb;
    private final Context context;

    /**
     * Deletes the row whose id equals layoutId; an id with no row deletes nothing. The id is
     * written as a quoted literal, and SQLite's numeric affinity on the integer column still lets
     * it match.
     */
    public final void deleteLayout(int layoutId) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        Intrinsics.checkNotNullExpressionValue(writableDatabase, "writableDatabase");
        this.layoutDb = writableDatabase;
        if (writableDatabase != null) {
            writableDatabase.delete(tableName, idColumn + " = '" + layoutId + "'", null);
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("layoutDb");
        throw null;
    }

    /**
     * Overwrites the name, default page and contents of the row with id layoutId and keeps its id;
     * if no row has that id, nothing is written and no row is added.
     */
    public final void updateLayout(int layoutId, String name, int defaultPage, String contents) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(contents, "contents");
        SQLiteDatabase writableDatabase = getWritableDatabase();
        Intrinsics.checkNotNullExpressionValue(writableDatabase, "writableDatabase");
        this.layoutDb = writableDatabase;
        ContentValues contentValues = new ContentValues();
        contentValues.put(nameColumn, name);
        contentValues.put(defaultColumn, Integer.valueOf(defaultPage));
        contentValues.put(contentsColumn, contents);
        SQLiteDatabase database = this.layoutDb;
        if (database != null) {
            database.update(tableName, contentValues, idColumn + " = '" + layoutId + "'", null);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("layoutDb");
            throw null;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Intrinsics.checkNotNullParameter(database, "database");
    }

    /**
     * Counts rows through a readable handle; the read methods use it to return early on an empty
     * table, and getAllLayouts also uses it to size its array.
     */
    private final long countLayouts() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), tableName);
    }

    /**
     * The new row gets its id from AUTOINCREMENT.
     */
    public final void insertLayout(String name, int defaultPage, String contents) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(contents, "contents");
        SQLiteDatabase writableDatabase = getWritableDatabase();
        Intrinsics.checkNotNullExpressionValue(writableDatabase, "writableDatabase");
        this.layoutDb = writableDatabase;
        if (writableDatabase != null) {
            Cursor query = writableDatabase.query(tableName, null, null, null, null, null, null);
            ContentValues contentValues = new ContentValues();
            contentValues.put(nameColumn, name);
            contentValues.put(defaultColumn, Integer.valueOf(defaultPage));
            contentValues.put(contentsColumn, contents);
            SQLiteDatabase database = this.layoutDb;
            if (database != null) {
                // All three values are set and the id comes from AUTOINCREMENT; the row id
                // returned by insert is not kept, so callers that need it must read it back.
                database.insert(tableName, null, contentValues);
                query.close();
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("layoutDb");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("layoutDb");
        throw null;
    }

    /**
     * Returns every row as a CustomLayout in cursor order, or an empty array when the table is
     * empty or reading fails. One query reads the column names and a second query selects those
     * columns, so positions 0 to 3 follow the declared table order.
     */
    public final CustomLayout[] getAllLayouts() {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        Intrinsics.checkNotNullExpressionValue(writableDatabase, "writableDatabase");
        this.layoutDb = writableDatabase;
        if (((int) countLayouts()) == 0) {
            return new CustomLayout[0];
        }
        SQLiteDatabase database = this.layoutDb;
        if (database != null) {
            Cursor query = database.query(tableName, null, null, null, null, null, null);
            Intrinsics.checkNotNullExpressionValue(query, "dbCursor");
            String[] columnNames = query.getColumnNames();
            query.close();
            SQLiteDatabase database2 = this.layoutDb;
            if (database2 != null) {
                Cursor query2 = database2.query(tableName, columnNames, null, null, null, null, null, null);
                query2.moveToFirst();
                try {
                    // Each pass reads the current row and then advances, so with three rows
                    // indices 0, 1 and 2 get the first, second and third rows.
                    CustomLayout[] layouts = new CustomLayout[((int) countLayouts())];
                    int length = layouts.length;
                    for (int i = 0; i < length; i++) {
                        layouts[i] = new CustomLayout(query2.getInt(0), query2.getString(1), query2.getInt(2), query2.getString(3));
                        query2.moveToNext();
                    }
                    query2.close();
                    return layouts;
                } catch (Exception unused) {
                    DisplayUtilsKt.showToast("Error - notify developer with error code 3919", this.context, 0, true);
                    query2.close();
                    return new CustomLayout[0];
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("layoutDb");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("layoutDb");
            throw null;
        }
    }

    private static final String tableName;
    private static final String idColumn;
    private static final String nameColumn;
    private static final String defaultColumn;
    private static final String contentsColumn;
    private static final String createTableSql;
    static {
        tableName = "custom_layouts";
        idColumn = "_id";
        nameColumn = "layouts_name";
        defaultColumn = "layout_default";
        contentsColumn = "layouts_contents";
        // Cursor reads rely on this column order: 0 id, 1 name, 2 default page, 3 contents.
        createTableSql = "CREATE TABLE " + tableName + " (" + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," + nameColumn + " TEXT," + defaultColumn + " INTEGER," + contentsColumn + " TEXT);";
        String str = "INSERT INTO " + tableName + " (" + nameColumn + "," + defaultColumn + "," + contentsColumn + ") VALUES (";
        String str2 = "SELECT " + tableName + " ( " + nameColumn + " , " + defaultColumn + " , " + contentsColumn + ") VALUES (";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        // Runs only when the database file is first created, so the table is created once.
        db.execSQL(createTableSql);
    }

    private static final String databaseName;
    private static final int databaseVersion;

    /**
     * databaseName and databaseVersion are set by the later static block, which runs during class
     * initialization before any constructor call.
     */
    public CustomLayoutDatabase(Context context) {
        super(context, databaseName, null, databaseVersion);
        this.context = context;
    }

    /**
     * Scans rows for an id equal to layoutId. An empty table yields a placeholder with id -2 and
     * name UNKNOWN, and a table with no match yields the resource default layout with id -2 and
     * default page 1. Example: with ids 1 and 4, layoutId 4 returns the second row, while layoutId
     * 7 returns the resource default.
     */
    public final CustomLayout getLayout(int layoutId) {
        if (((int) countLayouts()) == 0) {
            return new CustomLayout(-2, "UNKNOWN", 0, "");
        }
        SQLiteDatabase writableDatabase = getWritableDatabase();
        Intrinsics.checkNotNullExpressionValue(writableDatabase, "writableDatabase");
        this.layoutDb = writableDatabase;
        if (writableDatabase != null) {
            Cursor query = writableDatabase.query(tableName, null, null, null, null, null, null);
            Intrinsics.checkNotNullExpressionValue(query, "dbCursor");
            String[] columnNames = query.getColumnNames();
            SQLiteDatabase database = this.layoutDb;
            if (database != null) {
                Cursor query2 = database.query(tableName, columnNames, null, null, null, null, null, null);
                // The empty table has already returned, so moveToFirst lands on a row and the
                // do-while checks it before calling moveToNext.
                query2.moveToFirst();
                do {
                    if (query2.getInt(0) == layoutId) {
                        CustomLayout layout = new CustomLayout(query2.getInt(0), query2.getString(1), query2.getInt(2), query2.getString(3));
                        query2.close();
                        query.close();
                        return layout;
                    }
                } while (query2.moveToNext());
                query2.close();
                query.close();
                String string = this.context.getResources().getString(R.string.default_button_layout_name);
                Intrinsics.checkNotNullExpressionValue(string, "context.resources.getStr\u2026fault_button_layout_name)");
                String string2 = this.context.getResources().getString(R.string.default_button_layout_contents);
                Intrinsics.checkNotNullExpressionValue(string2, "context.resources.getStr\u2026t_button_layout_contents)");
                return new CustomLayout(-2, string, 1, string2);
            }
            Intrinsics.throwUninitializedPropertyAccessException("layoutDb");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("layoutDb");
        throw null;
    }

    static {
        databaseName = "custom_layouts_database";
        databaseVersion = 1;
    }
}
