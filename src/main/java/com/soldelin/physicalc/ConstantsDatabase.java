/*
 * Stores user-defined constants in a SQLite table and converts rows to and from Constant objects.
 * The helper creates the table on first open and adds the base and exponent columns when upgrading
 * from version 2. Callers address rows by position, not by key: getAllConstants gives each
 * Constant its row position as id. deleteConstant and updateConstant move a cursor to that
 * position, read the row's _id from the first column, and then act on that key. Each public method
 * stores the writable database it opened in the shared constantDb field before it queries.
 */
package com.soldelin.physicalc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

public final class ConstantsDatabase extends SQLiteOpenHelper {
    /**
     * Used only to show an error toast when reading rows fails.
     */
    private Context context;

    public ConstantsDatabase(Context context) {
        super(context, ConstantsDatabase.databaseName, null, databaseVersion);
        this.context = context;

    }

    private final long countConstants() {
        return DatabaseUtils.queryNumEntries(this.getReadableDatabase(),
                tableName);
    }


    public final void deleteConstant(int id) {

        SQLiteDatabase db = this.getWritableDatabase();
        constantDb = db;

        Cursor c = constantDb
                .query(tableName, null, null, null, null, null, null);

        c.moveToFirst();

        // moveToFirst followed by move(id) lands on the row at zero-based position id in the query
        // result. For example, with keys 3 and 7 in the table, id 1 reaches the row with _id 7,
        // and getInt(0) returns 7 because _id is the first column.
        c.move(id);

        //Delete entry
        int currentRow = c.getInt(0);
        // Deletes by primary key rather than by position, so only the one row with that key is
        // removed.
        constantDb.delete(tableName, idColumn + " = " + "'" + currentRow + "'" , null);
        c.close();

    }
    public final void updateConstant(int id, String name, String symbol, String units, double value, String base, String exponent) {


        SQLiteDatabase db = this.getWritableDatabase();
        constantDb = db;

        Cursor c = constantDb
                .query(tableName, null, null, null, null, null, null);

        c.moveToFirst();

        c.move(id);

        ContentValues values = new ContentValues();
        String col1 = nameColumn;
        String col2 = symbolColumn;
        String col3 = unitsColumn;
        String col4 = valueColumn;

        values.put(col1, name);
        values.put(col2, symbol);
        values.put(col3, units);
        values.put(col4, value);


        String col5 = baseColumn;
        String col6 = exponentColumn;

        values.put(col5,base);
        values.put(col6,exponent);
        int currentRow = c.getInt(0);
        // Updates by the _id read at the chosen position; all six value columns are overwritten
        // and _id is left as it is.
        constantDb.update(tableName, values, idColumn + " = " + "'" + currentRow + "'" , null);
        c.close();

    }


    public final void insertConstant(String name, String symbol, String units, double value, String base, String exponent) {


        SQLiteDatabase db = this.getWritableDatabase();
        constantDb = db;
        Cursor c = constantDb
                .query(tableName, null, null, null, null, null, null);

        c.getColumnNames();
        c.close();
        ContentValues values = new ContentValues();
        String col1 = nameColumn;
        String col2 = symbolColumn;
        String col3 = unitsColumn;
        String col4 = valueColumn;

        values.put(col1, name);
        values.put(col2, symbol);
        values.put(col3, units);
        values.put(col4, value);

        String col5 = baseColumn;
        String col6 = exponentColumn;

        values.put(col5,base);
        values.put(col6,exponent);

        // No _id is supplied, so SQLite's AUTOINCREMENT assigns a new key larger than any key used
        // before.
        constantDb.insert(tableName, null, values);

    }

    public final Constant[] getAllConstants() {

        SQLiteDatabase db = this.getWritableDatabase();
        constantDb = db;

        Constant[] constantList = new Constant[0];
        // An empty table returns a zero-length array before any cursor is opened.
        if ((int)countConstants() == 0) {
            return constantList;
        }
        Cursor c = constantDb
                .query(tableName, null, null, null, null, null, null);

        String[] columnNames = c.getColumnNames();
        c.close();




        constantDb = db;
        c = constantDb.query(tableName, columnNames, null, null, null, null, null, null);
        c.moveToFirst();

        try {

            int count = (int)countConstants();
            constantList = new Constant[count];
        for (int i = 0; i < count; i++) {
            // Columns are read by index in table order: _id, name, symbol, units, value, base,
            // exponent. The loop position i becomes the Constant's id, which is the position
            // deleteConstant and updateConstant expect.
            constantList[i] = new Constant(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getDouble(4), c.getString(5), c.getString(6), i);
            c.moveToNext();
        }
            c.close();
        }
        catch(Exception e) {

            // Any exception while building the list shows a toast and discards the partly filled
            // array by returning an empty one.
            DisplayUtilsKt.showToast("Error - notify developer with error code 3918", context, Toast.LENGTH_SHORT, true);
            c.close();
            return new Constant[0];
        }
        return constantList;
    }

    public void onCreate(SQLiteDatabase database) {
        database.execSQL(createTableSql);
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Only an upgrade from version 2 changes the schema. It appends the two text columns, so
        // existing rows get null base and exponent; onCreate already includes both columns for new
        // tables.
        if(oldVersion ==2)
        {
            database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "+baseColumn+ " TEXT;");
            database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "+exponentColumn+ " TEXT;");
        }

    }
    private SQLiteDatabase constantDb;
    private static String databaseName = "constants_database";
    private static int databaseVersion = 3;
    private static String tableName = "user_constants";
    private static String idColumn = "_id";
    private static String nameColumn = "constants_name";
    private static String symbolColumn = "constants_symbol";
    private static String unitsColumn = "constants_units";
    private static String valueColumn = "constants_value";

    private static String baseColumn = "constants_base";
    private static String exponentColumn = "constants_exponent";
    private static String createTableSql = "CREATE TABLE " + tableName + " (" + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," + nameColumn + " TEXT," + symbolColumn + " TEXT," + unitsColumn + " TEXT," + valueColumn + " DOUBLE PRECISION,"+baseColumn+" TEXT,"+exponentColumn+" TEXT);";

}
