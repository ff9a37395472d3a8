/*
 * Wraps one SQLiteDatabase handle for the SDK's tables. Callers must call open() first, which
 * builds a DbOpenHelper and a writable database; they then use query, insert, update, delete or
 * insertCategories, and finally call close(). COLUMNS holds one projection per table, chosen by an
 * int index: 1 for tbl_offer, 2 for tbl_notification and 3 for tbl_category. DbOpenHelper creates
 * the tables and, on upgrade, drops and recreates them.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.FileLogger;

import java.util.Map;

/**
* Operations for SDK Database
*/
public class SdkDatabase {

    /**
     * The row order is the table index that insert, query and queryWithArgs take. Rows 0 and 4
     * have no matching table in onCreate.
     */
    public static final String[][] COLUMNS = {
            new String[]{"sr_no", "t_id", "coins", "type", "app_install_type", "package_name", "status"},
            new String[]{"sr_no", "offer_id", "use_date", "expiry_days", "url", "video_file_name", "image_file_name", "event_uri"},
            new String[]{"sr_no", "notification_id", "app_id", "header", "body", "image_url", "image_local_path", "uuid", "timestamp", "update_time", "repeat_by", "frequency", "dates", "hour", "days"},
            new String[]{"sr_no", "pkg", "category"},
            new String[]{"_i"},
    };

    public Context context = null;
    /**
     * Set by open() and null until then, so every other data method needs open() first.
     */
    public SQLiteDatabase database;
    public DbOpenHelper helper;

    public SdkDatabase(Context context) {
        this.context = context;
    }

    /**
     * Updates the selected rows
     *
     * @param tableName     table name.
     * @param columnNames   table column names.
     * @param columnValues  table column values.
     * @param rowIdentifier specified row identifier
     * @param rowValue      row value
     * @return The number of rows affected
     * @throws Exception if column's length is not equal to value's length
     */
    public int update(String tableName, String[] columnNames, String[] columnValues, String rowIdentifier, String[] rowValue) throws Exception {
        ContentValues ContentValue = new ContentValues();
        if (columnNames.length != columnValues.length) {
            throw new Exception("columns array length not equal to value array length");
        }
        // Each name is paired with the value at the same index. A null rowIdentifier updates every
        // row of the table.
        for (int i = 0; i < columnValues.length; i++) {
            ContentValue.put(columnNames[i], columnValues[i]);
        }
        return database.update(tableName, ContentValue, rowIdentifier, rowValue);
    }

    /**
     * Insert to table
     *
     * @param tableName   : table name.
     * @param table : table.
     * @param columns     values for the table's columns that follow sr_no.
     * @return the row ID of the inserted row, or -1 on error
     */
    public synchronized long insert(String tableName, int table, String[] columns) {
        // columns[i] goes to COLUMNS[table][i + 1], skipping sr_no, which SQLite assigns. Passing
        // more values than the table has columns after sr_no throws
        // ArrayIndexOutOfBoundsException.
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            contentValues.put(COLUMNS[table][i + 1], columns[i]);
        }
        return database.insert(tableName, null, contentValues);
    }

    /**
     * Query the given table
     *
     * @param tableName  : table name.
     * @param table int : table.
     * @param where      query string.
     * @param order      by values.
     * @return Cursor object
     */
    public synchronized Cursor query(String tableName, int table, String where, String order) {
        Cursor cursor;
        try {
            // Any failure, such as a missing table, is swallowed and reported as a null cursor,
            // which callers must check.
            cursor = database.query(tableName, COLUMNS[table], where, null, null, null, order);
        } catch (Exception e) {
            cursor = null;
        }
        return cursor;
    }

    /**
     * Unlike query, this lets SQLException reach the caller and binds whereArg to the ?
     * placeholders.
     */
    public synchronized Cursor queryWithArgs(String tableName, int table, String where, String[] whereArg, String groupBy, String having, String order) throws SQLException {
        return this.database.query(tableName, COLUMNS[table], where, whereArg, groupBy, having, order);
    }

    /**
     * Closes the db handle
     */
    public void close() {
        // Closing the helper also closes the database it opened. helper is null before open(), so
        // close() needs a prior open().
        helper.close();
    }

    /**
     * Builds multi-row INSERT statements as text, quoting each key and value as a SQL literal.
     * Entries are flushed in batches: with counter starting at 0, the first statement carries 51
     * rows and later ones carry 50, so 120 entries give 51, 50 and 19. A null value is stored as
     * the text null, via String.valueOf.
     */
    public synchronized void insertCategories(Map<String, String> categoryMap) {
        StringBuilder stringBuilder = new StringBuilder();
        int counter = 0;
        for (String key : categoryMap.keySet()) {
            stringBuilder.append("(");

            // single quotes are doubled so the values stay inside their SQL literals
            String pkgName = "'" + String.valueOf(key).replace("'", "''") + "'";
            stringBuilder.append(pkgName);
            stringBuilder.append(",");

            String category = "'" + String.valueOf(categoryMap.get(key)).replace("'", "''") + "'";
            stringBuilder.append(category);
            stringBuilder.append(")");
            stringBuilder.append(",");
            if (counter == 50) {
                // Removes the trailing comma after the last tuple before the statement runs.
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                FileLogger.logDebug("Insert : " + stringBuilder.toString());
                database.execSQL("insert into tbl_category (pkg,category) values " + stringBuilder.toString());
                stringBuilder = new StringBuilder();
                counter = 0;
            }
            counter++;
        }
        // Writes whatever is left after the last full batch; an empty map sends no statement.
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            FileLogger.logDebug("Insert : " + stringBuilder.toString());
            database.execSQL("insert into tbl_category (pkg,category) values " + stringBuilder.toString());
        }
    }

    public synchronized boolean delete(String tableName, String where, String[] whereArg) {
        return database.delete(tableName, where, whereArg) > 0;
    }

    /**
     * Each call creates a new helper and replaces any previous handles without closing them.
     */
    public synchronized SdkDatabase open() throws SQLException {
        helper = new DbOpenHelper(context);
        database = helper.getWritableDatabase();
        return this;
    }

    public static class DbOpenHelper extends SQLiteOpenHelper {

        public DbOpenHelper(Context context) {
            // Schema version 4; an installed database with a lower version goes through onUpgrade.
            super(context, "tellalin_sdk", null, 4);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table tbl_category (sr_no integer primary key autoincrement, pkg text, category text);");
            db.execSQL("create table tbl_offer (sr_no integer primary key autoincrement, offer_id text, use_date text, expiry_days text, url text,video_file_name text, image_file_name text, event_uri text default null);");
            db.execSQL("create table tbl_notification (sr_no integer primary key autoincrement, notification_id text, app_id text, header text, body text,image_url text, image_local_path text, uuid text, timestamp text, update_time text, repeat_by text, frequency text, dates text, hour text, days text);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades do not migrate data. Every SDK table is dropped and recreated, including
            // tbl_transaction, which onCreate does not create, so all stored offers, notifications
            // and categories are lost.
            FileLogger.logError("DataBase : Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS tbl_transaction");
            db.execSQL("DROP TABLE IF EXISTS tbl_offer");
            db.execSQL("DROP TABLE IF EXISTS tbl_notification");
            db.execSQL("DROP TABLE IF EXISTS tbl_category");
            onCreate(db);
        }

    }
}
