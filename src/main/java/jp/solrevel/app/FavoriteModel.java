package jp.solrevel.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * お気に入り管理を行うモデル
 */
public class FavoriteModel extends Model  {

    private RequestQueue mQueue;

    /**
     * Local SQLite store of favorites, both spots (spot_id set) and map positions (spot_id NULL).
     */
    public FavoriteModel(Context context) {
        super(context, DATABASE_VERSION);

        // コンストラクタ
        SQL_CREATE_ENTRIES =
                "CREATE TABLE " + Columns.TABLE_NAME + " (" +
                        Columns._ID + " INTEGER PRIMARY KEY," +
                        Columns.TITLE + " TEXT," +
                        Columns.SPOT_ID + " INTEGER," +
                        Columns.LAT + " REAL," +
                        Columns.LNG + " REAL," +
                        Columns.ZOOM + " REAL," +
                        Columns.IS_SENT + " INT )";

        // Both SQL strings must be assigned before the database is opened below, because opening
        // is what creates the table.
        SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + Columns.TABLE_NAME;

        // データベースの準備
        db = getWritableDatabase();
    }

    /**
     * Asks the server for the nearest spot name and stores the favorite under that name. On any
     * error it stores the cleaned-up title instead. spot_id stays NULL either way, so the entry is
     * listed as a map location.
     */
    public void insert(final String title, final Double lat, final Double lng, final Float zoom) {
        // The queue is created lazily once and reused by later calls on this model.
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(context, new MyHurlStack());
        }
        // context must be a SolrevelActivity with a signed-in Firebase user.
        final String url = "https://service.example/spots/near_spot.json?lat=" + lat +"&lng=" + lng + "&firebase_id=" + ((SolrevelActivity)context).mAuth.getCurrentUser().getUid();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            insertSpot(response.getJSONObject("Spot").getString("name"), null, lat, lng, zoom);
                            String message = app.mainActivity.getString(R.string.favorite_message, response.getJSONObject("Spot").getString("name"));
                            Toast.makeText(app.mainActivity, message, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("debug", "FavoriteModel insert JSONException!!");
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("debug", "Response.ErrorListener!! near_spot.json. " + error.toString());

                Log.d("debug", "title = " + title);
                // Example: "〒150-0001 日本、東京都" loses "〒150-0001", then "日本、", and is trimmed to
                // "東京都". The second pattern removes every "日本" in the title, not just a leading
                // one.
                String regEx="〒\\d+-\\d+";
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(title);
                String cleanedTitle = m.replaceAll("");
                String regEx2="日本,?、?";
                Pattern p2 = Pattern.compile(regEx2);
                Matcher m2 = p2.matcher(cleanedTitle);
                cleanedTitle = m2.replaceAll("");

                insertSpot(cleanedTitle.trim(), null, lat, lng, zoom);
                String message = app.mainActivity.getString(R.string.favorite_message, cleanedTitle.trim());
                Toast.makeText(app.mainActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
        // Adding request to request queue
        req.setRetryPolicy(new DefaultRetryPolicy(10000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(req);

        // Firebase Analytics
        mFirebaseAnalytics.logEvent("地図の上お気に入り", null);

        // Google Analytics
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("お気に入り")
                .setAction("地図上")
                .build());

    }

    // データベースへの登録
    public void insertSpot(String title, Integer spot_id, Double lat, Double lng, Float zoom) {
        // insert用にデータを作成
        ContentValues values = new ContentValues();
        values.put(Columns.TITLE, title);
        // spot_id may be null. IS_SENT is never set, so it stays NULL and list() reads it as 0.
        values.put(Columns.SPOT_ID, spot_id);
        values.put(Columns.LAT, lat);
        values.put(Columns.LNG, lng);
        values.put(Columns.ZOOM, zoom);

        // データベースへ書き込み(inserted rowのidが変える: エラー時は-1)
        db.insert(Columns.TABLE_NAME, null, values);

        // Firebase Analytics
        mFirebaseAnalytics.logEvent("施設詳細お気に入り", null);

        // Google Analytics
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("お気に入り")
                .setAction("スポット詳細")
                .build());
    }

    // データベースへの登録 (履歴から)
    public long insertFromHistory(String title, Double lat, Double lng, int zoom) {

        // insert用にデータを作成
        ContentValues values = new ContentValues();
        values.put(Columns.TITLE, title);
        values.put(Columns.LAT, lat);
        values.put(Columns.LNG, lng);
        // An int zoom goes into a REAL column and is read back as a double.
        values.put(Columns.ZOOM, zoom);

        // データベースへ書き込み(inserted rowのidが変える: エラー時は-1)
        db.insert(Columns.TABLE_NAME, null, values);

        // Firebase Analytics
        mFirebaseAnalytics.logEvent("履歴のお気に入り", null);

        // Google Analytics
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("お気に入り")
                .setAction("履歴")
                .setLabel(title)
                .build());

        // Get the inserted row id
        Cursor c = db.query(
                Columns.TABLE_NAME,   // The table to query
                null,             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                Columns._ID + " DESC",               // The sort order
                "1"
        );

        if (c != null) {
            try {
                if (c.moveToNext()) {
                    return c.getLong(c.getColumnIndexOrThrow(Columns._ID));
                }
            } finally {
                c.close();
            }
        }
        return 0L;
    }


    // id がすでに存在するかチェック
    public boolean isExist(int id) {
        //	0の場合はfalseを返す
        if (id == 0) {
            return false;
        }

        // idを指定してレコードを取得
        String selection = Columns._ID + " = ?";
        String[] selectionArgs = { String.valueOf(id) };
        Cursor cursor = db.query(
                Columns.TABLE_NAME,   // The table to query
                null,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        try {
            if (cursor.getCount() != 0) {
                return true;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    // spot_id がすでに存在するかチェック
    public boolean isExistSpot(int spot_id) {
        //	0の場合はfalseを返す
        if (spot_id == 0) {
            return false;
        }

        // spot_idを指定してレコードを取得
        String selection = Columns.SPOT_ID + " = ?";
        String[] selectionArgs = { String.valueOf(spot_id) };
        Cursor cursor = db.query(
                Columns.TABLE_NAME,   // The table to query
                null,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        try {
            if (cursor.getCount() != 0) {
                return true;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    // listを返す(新しい順)
    public ArrayList<HashMap<String, Object>> list() {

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

        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        // すべての行をリスト化してレスポンスを生成
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    HashMap<String, Object> row = new HashMap<String, Object>();
                    row.put("ID", cursor.getLong(cursor.getColumnIndexOrThrow(Columns._ID)));
                    row.put("title", cursor.getString(cursor.getColumnIndexOrThrow(Columns.TITLE)));
                    // getLong reads a NULL spot_id as 0, which is what callers test for map
                    // locations.
                    row.put("spot_id", cursor.getLong(cursor.getColumnIndexOrThrow(Columns.SPOT_ID)));
                    row.put("lat", cursor.getDouble(cursor.getColumnIndexOrThrow(Columns.LAT)));
                    row.put("lng", cursor.getDouble(cursor.getColumnIndexOrThrow(Columns.LNG)));
                    row.put("zoom", cursor.getDouble(cursor.getColumnIndexOrThrow(Columns.ZOOM)));
                    row.put("is_sent", cursor.getInt(cursor.getColumnIndexOrThrow(Columns.IS_SENT)));

                    list.add(row);
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    public int getId(int spot_id) {
        //	0の場合は0を返す
        if (spot_id == 0) {
            return 0;
        }

        // spot_idを指定してレコードを取得
        String selection = Columns.SPOT_ID + " = ?";
        String[] selectionArgs = { String.valueOf(spot_id) };
        Cursor cursor = db.query(
                Columns.TABLE_NAME,   // The table to query
                null,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        try {
            if (cursor.getCount() == 0) {
                return 0;
            }
            // If several rows share a spot_id, the first row returned is used. The long _id is
            // narrowed to int.
            cursor.moveToFirst();
            return (int)cursor.getLong(cursor.getColumnIndexOrThrow(Columns._ID));
        } finally {
            cursor.close();
        }
    }

    public void delete(int _id) {
        super.delete(Columns.TABLE_NAME, Columns._ID, _id);
    }

    public void trace() {
        super.trace(Columns.TABLE_NAME);
    }

    // Row columns
    public static abstract class Columns implements BaseColumns {
        public static final String TABLE_NAME = "favorites";
        public static final String TITLE = "title";
        public static final String SPOT_ID = "spot_id";
        public static final String LAT = "lat";
        public static final String LNG = "lng";
        public static final String ZOOM = "zoom";
        public static final String IS_SENT = "is_sent";
    }

}
