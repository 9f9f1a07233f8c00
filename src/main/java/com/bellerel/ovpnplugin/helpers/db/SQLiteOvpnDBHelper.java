/*
 * Keeps the downloaded server list in one SQLite table behind a single helper for the process.
 * Instance creates that helper once, on the application context. insertOrUpdate writes a batch of
 * servers keyed by host name. The readers count rows, return a filtered and sorted cursor, or map
 * one row found by id into a Server. A schema version change drops and recreates the table, so
 * stored rows do not survive it.
 */
package com.bellerel.ovpnplugin.helpers.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bellerel.ovpnplugin.model.Server;

import java.util.List;

/**
 * The server table, one helper per process.
 */
public class SQLiteOvpnDBHelper extends SQLiteOpenHelper {

    /**
     * Sort direction; its name() is appended as is to the ORDER BY clause in getAllRows.
     */
    public enum EOrder { ASC, DESC }

    private static final String DATABASE_NAME = "ovpn_servers.db";
    /**
     * Raising this number runs onUpgrade, which discards every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The host name column has no UNIQUE constraint. insertOrUpdate keeps host names unique by
     * trying an update before it inserts.
     */
    private static final String SQL_CREATE = "CREATE TABLE " + ServerTable.TABLE_NAME + " ("
            + ServerTable.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + ServerTable.COLUMN_HOST_NAME + " TEXT, "
            + ServerTable.COLUMN_IP + " TEXT, "
            + ServerTable.COLUMN_SCORE + " INTEGER, "
            + ServerTable.COLUMN_PING + " INTEGER, "
            + ServerTable.COLUMN_SPEED + " INTEGER, "
            + ServerTable.COLUMN_COUNTRY_LONG + " TEXT, "
            + ServerTable.COLUMN_COUNTRY_SHORT + " TEXT, "
            + ServerTable.COLUMN_NUM_VPN_SESSIONS + " INTEGER, "
            + ServerTable.COLUMN_UPTIME + " INTEGER, "
            + ServerTable.COLUMN_TOTAL_USERS + " INTEGER, "
            + ServerTable.COLUMN_TOTAL_TRAFFIC + " TEXT, "
            + ServerTable.COLUMN_LOG_TYPE + " TEXT, "
            + ServerTable.COLUMN_OPERATOR + " TEXT, "
            + ServerTable.COLUMN_MESSAGE + " TEXT, "
            + ServerTable.COLUMN_OPENVPN_CONFIG_DATA + " TEXT, "
            + ServerTable.COLUMN_PORT + " INTEGER, "
            + ServerTable.COLUMN_PROTOCOL + " TEXT)";

    /**
     * All four placeholders are bound to the same pattern. SQLite's LIKE compares the INTEGER port
     * by its text form, so a search for "119" matches port 1194.
     */
    private static final String SQL_LIKE = ServerTable.COLUMN_COUNTRY_LONG + " LIKE ? OR "
            + ServerTable.COLUMN_PROTOCOL + " LIKE ? OR "
            + ServerTable.COLUMN_IP + " LIKE ? OR "
            + ServerTable.COLUMN_PORT + " LIKE ?";

    private static SQLiteOvpnDBHelper sInstance;

    /**
     * Synchronized so that two threads calling this for the first time cannot each build a helper.
     */
    public static synchronized SQLiteOvpnDBHelper Instance(Context context) {
        if (sInstance == null) {
            // Uses the application context, so the long-lived singleton holds no activity.
            sInstance = new SQLiteOvpnDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private SQLiteOvpnDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table before recreating it, so an upgrade loses all stored servers until the
        // next download.
        db.execSQL("DROP TABLE IF EXISTS " + ServerTable.TABLE_NAME);
        onCreate(db);
    }

    /**
     * Updates the row with each server's host name, or inserts a new one, in one transaction.
     */
    public void insertOrUpdate(List<Server> servers) {
        SQLiteDatabase db = getWritableDatabase();
        // The whole batch is stored or none of it is. A failure part way through leaves the table
        // as it was.
        db.beginTransaction();
        try {
            for (Server server : servers) {
                ContentValues values = server.toContentValues();
                // update returns the number of rows changed. 0 means the host name is new, so the
                // row is inserted. A known host keeps its id and gets fresh values. If a host
                // appears twice in one list, the later entry overwrites the earlier one.
                if (db.update(ServerTable.TABLE_NAME, values, ServerTable.COLUMN_HOST_NAME + " = ?",
                        new String[]{server.hostName}) == 0) {
                    db.insert(ServerTable.TABLE_NAME, null, values);
                }
            }
            // Without this call, endTransaction rolls back every write in the batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean anyRowExists() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), ServerTable.TABLE_NAME) > 0;
    }

    /**
     * Rows whose country, protocol, ip or port contain {@code like}, ordered by the given column.
     */
    public Cursor getAllRows(String orderByColumn, EOrder order, String like) {
        // The filter is wrapped in % on both sides, and any % or _ inside it also acts as a
        // wildcard. An empty filter gives "%%", which matches any row with a non-null value in one
        // of the four columns.
        String pattern = "%" + like + "%";
        // orderByColumn is concatenated without quoting, so callers must pass a real column name.
        return getReadableDatabase().query(ServerTable.TABLE_NAME, ServerTable.ALL_COLUMNS, SQL_LIKE,
                new String[]{pattern, pattern, pattern, pattern}, null, null, orderByColumn + " " + order.name());
    }

    public Server getRow(long id) {
        Cursor cursor = getReadableDatabase().query(ServerTable.TABLE_NAME, ServerTable.ALL_COLUMNS,
                ServerTable.COLUMN_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            // Returns null when no row has this id. The finally block closes the cursor whether
            // the mapping returns or throws.
            return cursor.moveToFirst() ? Server.fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }
}
