/*
 * Keeps app-wide state on the Application object that the screens read and write: the main screen
 * that is currently open, the server user JSON, and a flag telling the spot detail to open a
 * one-tap comment after rating. It also builds one analytics Tracker on first use and offers
 * static helpers for a touch effect that darkens a button while it is pressed and for reading this
 * package's version code and name.
 */
package jp.solrevel.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

/**
 * アプリ全体で共有する値 (AndroidManifestのapplication)
 */
public class AppController extends Application {

    // Google Analytics のトラッキングID (仮)
    private static final String TRACKING_ID = "UA-00000000-0";

    /**
     * Built on the first getDefaultTracker call and reused afterwards.
     */
    private Tracker mTracker;

    // 表示中のメイン画面 (MainActivityがセットする。nullなら各画面はすぐに閉じる)
    public MainActivity mainActivity;

    // サーバーのユーザー {"User": {...}}
    public JSONObject solrevelUser;

    // 評価のあと、スポット詳細の再読み込みでワンタップコメントを出す
    public boolean launchOnetapComment = false;

    /**
     * Obtain the shared Tracker instance.
     */
    public synchronized Tracker getDefaultTracker() {
        // The method is synchronized, so two threads calling at once still end up sharing a single
        // tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(TRACKING_ID);
        }
        return mTracker;
    }

    // 押している間だけボタンを暗くする
    public static void buttonEffect(View button) {
        // Replaces any touch listener already on the view, and the view needs a background because
        // both branches call getBackground().
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The colour is ARGB, a partly transparent black, and SRC_ATOP draws it
                        // only over the background's own pixels, so transparent parts stay clear.
                        v.getBackground().setColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    // CANCEL also clears the tint, for presses that slide away or are taken over
                    // by a parent view.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                // falseを返してクリックはそのまま通す
                return false;
            }
        });
    }

    // バージョンコード
    public static int GetVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        // Stays 0 if the lookup fails, so callers get 0 instead of an exception.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.d("debug", "GetVersionCode NameNotFoundException!!");
        }
        return versionCode;
    }

    // バージョン名
    public static String GetVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        // Stays an empty string if the lookup fails.
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.d("debug", "GetVersionName NameNotFoundException!!");
        }
        return versionName;
    }
}
