/*
 * Serves as a shared base activity that makes sure a Firebase user exists, signing in anonymously
 * when none is present, and sets authed once that attempt is finished. It also offers a static
 * check that every listed permission is granted, and a helper that requests the notification
 * permission through a launcher registered when the activity is constructed.
 */
package jp.solrevel.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 *  SolrevelActivity
 *
 *  (Firebase Authで実装のため共通の親として実装）
 */

public class SolrevelActivity extends AppCompatActivity {

    private final static String TAG = "SolrevelActivity";

    // [START declare_auth]
    public FirebaseAuth mAuth;
    // [END declare_auth]

    // 権限が取れているかどうかを保持する
    public boolean mPermissionsGranted = true;

    // 認証済みがどうか
    public boolean authed = false;

    // [権限]
    // 権限ダイアログの結果を受け取るランチャー（結果は特に使わない）
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // Both branches are empty, so the user's choice only shows up in later permission
                // checks. Registering in a field initializer meets the rule that
                // registerForActivityResult runs before the activity is started.
                if (isGranted) {
        // 許可された
    } else {
        // 拒否された
    }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // [START initialize_auth]
        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // 未ログインなら認証してもらう
        if (mAuth.getCurrentUser() == null) {
            // Sign-in is asynchronous, so authed stays false until the callback runs; code reading
            // authed right after onCreate can still see false.
            mAuth.signInAnonymously()
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            Log.d(TAG, "signInAnonymously:onComplete:" + task.isSuccessful());
                            // 認証失敗時はユーザーがいないのでnullを表示
                            Log.d(TAG, "uid new = " + (mAuth.getCurrentUser() != null ? mAuth.getCurrentUser().getUid() : null));

                            // Set even when sign-in failed, so authed marks that the attempt
                            // finished, not that a user exists.
                            authed = true;
                        }
                    });
        } else {
            Log.d(TAG, "uid = " + mAuth.getCurrentUser().getUid());
            // An already signed-in user makes authed true immediately, with no network call.
            authed = true;
        }

    }

    /**
     * 必要な権限を取得できたかどうかを確認する
     * @param context
     * @param permissions 調べたい権限の全て
     * @return 全て許可済みならtrue
     */
    public static boolean hasPermissions(Context context, String [] permissions) {
        // Stops at the first permission that is not granted; an empty array returns true.
        for (String permission : permissions) {//指定された権限を一つ一つチェック
            if (context.checkCallingOrSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // [通知パーミッション]
    void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 nothing happens. When a rationale should be shown, no request is made
            // either, so only the remaining case opens the system prompt.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // FCM SDK (and your app) can post notifications.
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // 説明が必要な場合は何もしない
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

}
