/*
 * Opens the single database file at version 1 and lets subclasses create tables when the file is
 * first created. It wraps raw SQL calls so that any failure surfaces as ExceptionSDK with the
 * database code.
 */
package br.com.obvirex.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper for the app's one database file. Subclasses create their tables in createTable.
 */
public class BaseDB extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "fivepress.db";
    public static final int DATABASE_VERSION = 1;

    public BaseDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    public void createTable(SQLiteDatabase db) {
    }

    /**
     * Left empty, so raising the version would open the file without changing any table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor query(String sql) throws ExceptionSDK {
        try {
            // The caller owns the returned cursor and must close it.
            return getWritableDatabase().rawQuery(sql, null);
        } catch (Exception e) {
            throw new ExceptionSDK(ExceptionSDK.CODE_DATABASE);
        }
    }

    public void execute(String sql) throws ExceptionSDK {
        try {
            getWritableDatabase().execSQL(sql);
        } catch (Exception e) {
            throw new ExceptionSDK(ExceptionSDK.CODE_DATABASE);
        }
    }

    public void begin() {
        getWritableDatabase().beginTransaction();
    }

    /**
     * Both steps are needed: marking success without ending the transaction leaves it open.
     */
    public void commit() {
        getWritableDatabase().setTransactionSuccessful();
        getWritableDatabase().endTransaction();
    }

    /**
     * Ending without setTransactionSuccessful discards the changes made since begin.
     */
    public void roolback() {
        getWritableDatabase().endTransaction();
    }
}
