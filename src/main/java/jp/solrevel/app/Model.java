/*
 * Wraps a SQLite database named by DATABASE_NAME, whose schema comes from SQL statements the
 * caller assigns to public fields. onCreate runs SQL_CREATE_ENTRIES, and any version change, up or
 * down, runs SQL_DELETE_ENTRIES and then onCreate again. delete and trace work on the public db
 * field, which this class never assigns, so callers must set it before using them.
 */
package jp.solrevel.app;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class Model extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "sqllite4.db";

    public SQLiteDatabase db;
    public FirebaseAnalytics mFirebaseAnalytics;
    public AppController app;
    public Tracker mTracker;
    Context context;
    // テーブル作成
    public String SQL_CREATE_ENTRIES;
    public String SQL_DELETE_ENTRIES;

    public Model(Context context, int version) {
        // The version argument is the schema version given to SQLiteOpenHelper; DATABASE_VERSION is
        // not read here. Opening with a different version triggers onUpgrade or onDowngrade.
        super(context, DATABASE_NAME, null, version);
        this.context = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // The context must be an Activity whose Application is an AppController, or these casts
        // throw ClassCastException.
        app = (AppController) ((Activity)context).getApplication();
        mTracker = app.getDefaultTracker();
    }
    /**
     * SQL_CREATE_ENTRIES must be set before the helper first opens the database, because this runs
     * it.
     */
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_CREATE_ENTRIES);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    // DB更新
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop the table and recreate it
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades reuse the upgrade path, so any version change drops the table and recreates
        // it, and its rows are lost.
        onUpgrade(db, oldVersion, newVersion);
    }

    // 特定データの削除
    public void delete(String table_name, String column, int id) {
        // Define 'where' part of query.
        String selection = column + " = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { String.valueOf(id) };
        // Issue SQL statement.
        db.delete(table_name, selection, selectionArgs);
    }

    // カラムとデータチェック
    public void trace(String table_name) {
        // Logs every row of the table as name(TYPE) : value pairs. For example, a row with id 3
        // and name "a" logs "id(INTEGER) : 3, name(STRING) : a, ".
        Cursor cursor = db.query(table_name, null, null, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String result = "";
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        result += cursor.getColumnName(i);
                        switch(cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                result += "(INTEGER) : " + cursor.getInt(i) + ", ";
                                break ;
                            case Cursor.FIELD_TYPE_FLOAT:
                                result += "(FLOAT) : " + cursor.getDouble(i) + ", ";
                                break ;
                            case Cursor.FIELD_TYPE_STRING:
                                result += "(STRING) : " + cursor.getString(i) + ", ";
                                break ;
                            // Null and blob columns fall here and are read with getString.
                            default:
                                result += "(unknown) : " + cursor.getString(i) + ", ";
                                break ;
                        }
                    }
                    Log.d("debug", result);
                }
            } finally {
                // The finally block closes the cursor even if reading a row throws.
                cursor.close();
            }
        }
    }
}
