/*
 * Keeps the search history in a SQLite table named histories, using the db handle and the helpers
 * it gets from Model. The constructor first opens and closes a FavoriteModel so that the shared
 * file and its favorites table exist, then sets its own SQL and creates histories itself. insert
 * adds rows, update links a row to a favorite, list reads the rows newest first, and delete
 * removes a row by id.
 */
package jp.solrevel.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 検索履歴を管理するモデル
 */
public class HistoryModel extends Model {

    /**
     * Local SQLite store of the search history, in the same file as the favorites.
     */
    public HistoryModel(Context context) {
        super(context, DATABASE_VERSION);
        // 同じファイルのfavoritesテーブルは、ファイルを作ったモデルのonCreateでしか作られないので、
        // 先にFavoriteModelで開いておく (ファイルがなければここでfavoritesごと作られる)
        new FavoriteModel(context).close();

        // コンストラクタ
        SQL_CREATE_ENTRIES =
                "CREATE TABLE IF NOT EXISTS " + Columns.TABLE_NAME + " (" +
                        Columns._ID + " INTEGER PRIMARY KEY," +
                        Columns.PRIMARY_TEXT + " TEXT," +
                        Columns.PLACE_ID + " TEXT," +
                        Columns.SECONDARY_TEXT + " TEXT," +
                        Columns.FAVORITE_ID + " INTEGER," +
                        Columns.LAT + " REAL," +
                        Columns.LNG + " REAL )";

        SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + Columns.TABLE_NAME;

        // データベースの準備 (ファイルはもうあるので、onCreateを自分で呼んでテーブルを作る)
        db = getWritableDatabase();
        onCreate(db);
    }

    // データベースへの登録
    public void insert(String primaryText, String placeID, String secondaryText, int favoriteID, double lat, double lng) {
        // _ID is left out, so SQLite gives the row the next rowid, which list sorts on to put the
        // newest first.
        ContentValues values = new ContentValues();
        values.put(Columns.PRIMARY_TEXT, primaryText);
        values.put(Columns.PLACE_ID, placeID);
        values.put(Columns.SECONDARY_TEXT, secondaryText);
        values.put(Columns.FAVORITE_ID, favoriteID);
        values.put(Columns.LAT, lat);
        values.put(Columns.LNG, lng);

        // Callers do not get the new row's id back from this method.
        db.insert(Columns.TABLE_NAME, null, values);
    }

    // お気に入りIDの更新 (0はお気に入りなし)
    public void update(int id, long favoriteId) {
        ContentValues values = new ContentValues();
        values.put(Columns.FAVORITE_ID, favoriteId);

        // The id is bound as a ? argument; an id that matches no row updates nothing and raises no
        // error.
        String selection = Columns._ID + " = ?";
        String[] selectionArgs = { String.valueOf(id) };
        db.update(Columns.TABLE_NAME, values, selection, selectionArgs);
    }

    // listを返す(新しい順)。値はすべて文字列で、secondaryTextとplaceIDはnullのことがある
    public ArrayList<HashMap<String, String>> list() {

        // すべてのレコードを取得
        Cursor cursor = db.query(
                Columns.TABLE_NAME,   // The table to query
                null,             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                Columns._ID + " DESC"               // The sort order
        );

        // An empty table gives an empty list, not null.
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    HashMap<String, String> data = new HashMap<String, String>();
                    // Numbers are turned into strings, e.g. an _ID of 7 becomes "7" and a lat of
                    // 35.5 becomes "35.5", so callers must parse them back.
                    data.put("ID", String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(Columns._ID))));
                    data.put("primaryText", cursor.getString(cursor.getColumnIndexOrThrow(Columns.PRIMARY_TEXT)));
                    // getString returns null for a NULL column, which is how these values end up
                    // null.
                    data.put("placeID", cursor.getString(cursor.getColumnIndexOrThrow(Columns.PLACE_ID)));
                    data.put("secondaryText", cursor.getString(cursor.getColumnIndexOrThrow(Columns.SECONDARY_TEXT)));
                    data.put("favorite_id", String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(Columns.FAVORITE_ID))));
                    data.put("lat", String.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow(Columns.LAT))));
                    data.put("lng", String.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow(Columns.LNG))));

                    list.add(data);
                }
            } finally {
                // finally closes the cursor even when getColumnIndexOrThrow throws for a missing
                // column.
                cursor.close();
            }
        }
        return list;
    }

    public void delete(int id) {
        // Removes the one row whose _ID equals id through Model's delete.
        super.delete(Columns.TABLE_NAME, Columns._ID, id);
    }

    public void trace() {
        super.trace(Columns.TABLE_NAME);
    }

    // Row columns
    public static abstract class Columns implements BaseColumns {
        /**
         * Also used by the DROP statement and by every query here.
         */
        public static final String TABLE_NAME = "histories";
        public static final String PRIMARY_TEXT = "primary_text";
        public static final String PLACE_ID = "place_id";
        public static final String SECONDARY_TEXT = "secondary_text";
        public static final String FAVORITE_ID = "favorite_id";
        public static final String LAT = "lat";
        public static final String LNG = "lng";
    }

}
