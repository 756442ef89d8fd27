/*
 * Lets the user pick up to four photos for a spot, add a caption to each, and upload them together
 * in one POST. Two modes share the four image/comment slots. When the launching intent carries
 * postImagePath, that photo fills slot 0 and maxSelectableCount drops to 3, so the picker fills
 * slots 1 to 3. Otherwise the picker opens at once and fills from slot 0. onResume obtains the
 * storage or media permission, onPostResume sets up the first content once, onActivityResult
 * redraws the slots from the picked paths kept in mSelectPath, and the post button reads those
 * paths back, resizes and Base64-encodes each image and sends them with the captions.
 */
package jp.solrevel.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import cc.dagger.photopicker.PhotoPicker;
import cc.dagger.photopicker.picker.PhotoFilter;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.solrevel.app.imagloader.PicassoImageLoader;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddImageActivity extends SolrevelActivity {

    private static final String TAG = AddImageActivity.class.getSimpleName();

    AppController app;
    int spot_id;
    ProgressBar indicator;
    /**
     * Path of a photo handed in by the launching screen; when non-null the screen runs in single
     * mode and this photo is always sent first, as image_data_1.
     */
    String postImagePath;
    private RequestQueue mQueue;
    ArrayList<ImageButton> images = new ArrayList<>();
    ArrayList<EditText> comments = new ArrayList<>();
    public FirebaseAnalytics mFirebaseAnalytics;
    public Tracker mTracker;
    /**
     * Serves as both the picker limit and the mode flag: 4 means the picker fills all slots, and 3
     * means slot 0 is taken by postImagePath. Code below tests for 3 to detect single mode, so
     * changing these values changes both meanings.
     */
    int maxSelectableCount = 4;
    /**
     * Set after the first onPostResume so the initial slot setup or picker launch happens once,
     * not on every return to this screen (for example back from the picker itself).
     */
    boolean isViewShowed = false;

    private static final int PERMISSIONS_REQUEST_CODE = 1;
    /**
     * Swapped in onCreate for READ_MEDIA_IMAGES on Android 13 and newer, before onResume first
     * checks it.
     */
    private String[] mRequiredPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * True while a permission request is pending; onResume uses it to open the picker once the
     * user has granted the request, then clears it.
     */
    private boolean showPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_image);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Obtain the shared Tracker instance.
        app = (AppController) getApplication();
        mTracker = app.getDefaultTracker();
        // The post button later writes app.mainActivity.isAnyAction, so the screen cannot run
        // without it.
        if(app.mainActivity == null) {
            // mainActivityが読み込まれていない場合は終了
            finish();
            return;
        }
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(this, new MyHurlStack());
        }
        Intent intent = getIntent();
        // A missing spot_id extra yields 0, which is sent to the server as it is.
        spot_id = intent.getIntExtra("spot_id", 0);
        postImagePath = intent.getStringExtra("postImagePath");

        // close / cancel / post buttons
        final Typeface font = Typeface.createFromAsset(getAssets(), "solrevel.ttf");
        Button closeButton = (Button)findViewById(R.id.closeButton);
        closeButton.setTypeface(font);
        closeButton.setText("\u2613");
        closeButton.setOnClickListener(mClickListener);
        Button cancelButton = (Button)findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(mClickListener);
        Button postButton = (Button)findViewById(R.id.postButton);
        postButton.setOnClickListener(mClickListener);

        images.add((ImageButton)findViewById(R.id.image1Button));
        images.add((ImageButton)findViewById(R.id.image2Button));
        images.add((ImageButton)findViewById(R.id.image3Button));
        images.add((ImageButton)findViewById(R.id.image4Button));
        comments.add((EditText)findViewById(R.id.comment1));
        comments.add((EditText)findViewById(R.id.comment2));
        comments.add((EditText)findViewById(R.id.comment3));
        comments.add((EditText)findViewById(R.id.comment4));
        // images and comments are filled in the same order, so index i links a slot's button to
        // its caption; captions start disabled until a photo lands in that slot.
        for(int i=0; i<images.size(); i++) {
            ImageButton image = images.get(i);
            image.setOnClickListener(clickedImage);
            EditText comment = comments.get(i);
            comment.setEnabled(false);
        }

        indicator = findViewById(R.id.progressBar);
        indicator.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mRequiredPermissions[0] = Manifest.permission.READ_MEDIA_IMAGES;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // onPostResume follows onResume, so in multi mode the picker opens here only if onResume
        // found the permission granted; otherwise showImagePicker does nothing and onResume opens
        // it after the grant.
        if(!isViewShowed) {
            if(postImagePath != null) {
                // シングル投稿
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    images.get(0).setBackgroundDrawable(null);
                } else {
                    //noinspection deprecation
                    images.get(0).setBackground(null);
                }
                // Slot 0 gets a 200x200 preview rotated by its Exif data; if the file cannot be
                // read, the slot shows no picture but its caption is still enabled.
                BitmapResizer resizer = new BitmapResizer(getBaseContext());
                try {
                    Bitmap thumbnail = resizer.resize(Uri.fromFile(new File(postImagePath)), 200, 200);
                    Bitmap thumbnailRotate = ExifUtil.rotateBitmap(this.postImagePath, thumbnail);
                    images.get(0).setImageBitmap(thumbnailRotate);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                images.get(0).setScaleType(ImageView.ScaleType.CENTER_CROP);
                comments.get(0).setEnabled(true);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    comments.get(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_text));
                } else {
                    //noinspection deprecation
                    comments.get(0).setBackground(getResources().getDrawable(R.drawable.edit_text));
                }
                // Marks single mode: the picker may add at most three more photos, and
                // onActivityResult and clickedImage read this value.
                maxSelectableCount = 3;
            }
            else {
                showImagePicker();
            }
            isViewShowed = true;
        }

    }

    // Called when the user touches the button
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancelButton:
                case R.id.closeButton:
                    finish();
                    break;

                case R.id.postButton:
                    // Upload order is postImagePath first, then picks in picker order. For
                    // example, a handed-in photo plus two picks gives image_data_1 to image_data_3
                    // with captions from comment1 to comment3, which matches the slots
                    // onActivityResult filled from index 1.
                    ArrayList<String> imagePaths = new ArrayList<>();
                    if(StringUtils.isNotBlank(postImagePath)) {
                        imagePaths.add(postImagePath);
                    }
                    Log.d("debug", "mSelectPath.size = " + mSelectPath.size());
                    for(int i=0; i<mSelectPath.size(); i++) {
                        imagePaths.add(mSelectPath.get(i));
                    }
                    // With no handed-in photo and nothing picked, this shows an alert and returns
                    // before the button is disabled, so the user can pick and press again.
                    if(imagePaths.size() == 0) {
                        new AlertDialog.Builder(AddImageActivity.this)
                                .setTitle(getString(R.string.エラー))
                                .setMessage(getString(R.string.画像を選択して下さい))
                                .setPositiveButton("OK", null)
                                .show();
                        return;
                    }

                    Map<String, String> params = new HashMap<String, String>();

                    // send countを増える操作は指の間違えでボタン二度押しの可能性あり
                    // view.setEnableをfalseとすることで２度押しを防げる
                    v.setEnabled(false);
                    try {
                        params.put("user_id", app.solrevelUser.getJSONObject("User").getString("id"));
                        params.put("spot_id", String.valueOf(spot_id));
                        BitmapResizer resizer = new BitmapResizer(getBaseContext());
                        // Each image is scaled to fit 800x800, corrected for Exif rotation,
                        // encoded as JPEG at quality 100 and then as Base64 with the DEFAULT flag,
                        // which breaks lines every 76 characters; the numbered keys start from 1.
                        for(int i=0; i<imagePaths.size(); i++) {
                            Uri image = Uri.fromFile(new File(imagePaths.get(i)));
                            Bitmap thumbnail = null;
                            try {
                                thumbnail = resizer.resize(image, 800, 800);
                                // Exif情報を読み込む
                                thumbnail = ExifUtil.rotateBitmap(imagePaths.get(i), thumbnail);
                            } catch (IOException e) {
                                e.printStackTrace();
                                dispErrorAlert();
                                // Returning here abandons the whole post: nothing is queued, no
                                // analytics are sent, and the alert's OK closes the screen.
                                return;
                            }
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);  //画像を圧縮
                            byte[] dataByte = baos.toByteArray();
                            int num = i + 1;
                            params.put("image_data_" + num, Base64.encodeToString(dataByte, Base64.DEFAULT)); //変換方式を決定し、エンコード
                            params.put("comment_" + num, comments.get(i).getText().toString());
                        }

                        final Button postButton = (Button)findViewById(R.id.postButton);
                        postButton.setEnabled(false);

                        indicator.setVisibility(View.VISIBLE);
                        // The Firebase uid is taken from the signed-in user at send time and added
                        // to the query string.
                        String url = "https://spot-service.example/spot_images/add_from_app.json?firebase_id=" + mAuth.getCurrentUser().getUid();
                        final CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, url, params,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject object) {
                                        // 結果をセット
                                        try {
                                            Log.d("debug", "object = " + object.toString());
                                            boolean success = object.getBoolean("success");
                                            // On success the caller gets RESULT_OK; a reply
                                            // without a boolean success field is only logged and
                                            // the progress bar stays shown.
                                            if (success) {
                                                Intent intent = new Intent();
                                                AddImageActivity.this.setResult(RESULT_OK, intent);
                                                finish();
                                            } else {
                                                // エラーを表示
                                                dispErrorAlert();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d("debug", "Response.ErrorListener!! url = " + url);
                                indicator.setVisibility(View.GONE);
                                dispErrorAlert();
                            }
                        });
                        // Volley policy: one attempt with a 30-second timeout, no retries and
                        // backoff multiplier 1, so a timeout goes straight to the error listener.
                        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                                30000,
                                0,
                                1
                        ));
                        mQueue.add(jsObjRequest);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Analytics and the isAnyAction flag are recorded as soon as the request is
                    // queued, before any reply arrives.
                    mFirebaseAnalytics.logEvent("写真投稿", null);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("スポット詳細")
                            .setAction("写真投稿")
                            .build());

                    app.mainActivity.isAnyAction = true;
                    break;
            }
        }
    };

    // Called when the user touches the button
    private View.OnClickListener clickedImage = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("debug", "tag = " + v.getTag());
            // Tags must be numeric strings. In single mode the slot-0 tag leaves the handed-in
            // photo fixed, and every other slot reopens the picker for the whole selection.
            if(Integer.parseInt((String)(v.getTag())) == 0 && maxSelectableCount == 3) {
                // シングルモードの場合は何もしない
            }
            else {
                showImagePicker();
            }
        }
    };

    /**
     * ACTION_MOVE is matched but not acted on; every event goes on to the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Paths of photos chosen in the picker. Each picker result replaces the whole list;
     * postImagePath is never in it.
     */
    private ArrayList<String> mSelectPath = new ArrayList<>();
    private void showImagePicker() {
        // Without the permission this does nothing; onResume calls it again after the grant.
        if(mPermissionsGranted) {
            PhotoPicker.init(new PicassoImageLoader(), null);
            // Passing mSelectPath preselects the earlier choices, so reopening lets the user edit
            // the set rather than add to it; maxPickSize caps it at 4 or 3.
            PhotoPicker.load()
                    .showCamera(true)
                    .filter(PhotoFilter.build().showGif(false))
                    .gridColumns(3)
                    .multi()
                    .maxPickSize(maxSelectableCount)  // 最大選択画像数
                    .selectedPaths(mSelectPath)
                    .start(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Below Android 6 permissions are granted at install, so no runtime request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPermissionsGranted = hasPermissions(AddImageActivity.this, mRequiredPermissions);
            // The system dialog pauses and resumes this activity, and showPermission stops
            // onResume from asking again while a request is pending.
            if(!mPermissionsGranted && !showPermission) {
                ActivityCompat.requestPermissions(this, mRequiredPermissions, PERMISSIONS_REQUEST_CODE);
                showPermission = true;
            }
        } else {
            mPermissionsGranted = true;
        }

        // This runs on the resume after the dialog. If the user granted, it opens the picker and
        // clears the flag; if the user denied, the flag stays true, so no further request is made
        // until the activity is created anew.
        if(mPermissionsGranted && showPermission) {
            showImagePicker();
            showPermission = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 201: photo picker result
        if (requestCode == PhotoPicker.REQUEST_SELECTED && resultCode == RESULT_OK) {
            // In single mode slot 0 keeps the handed-in photo, so clearing and filling begin at
            // index 1.
            int startIndex = 0;
            if(maxSelectableCount == 3) {
                startIndex = 1;
            }
            // All slots from startIndex are first reset to the empty placeholder with captions
            // disabled, so slots left over from a larger earlier selection are cleared.
            for(int i = startIndex; i<images.size(); i++) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    images.get(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.menufooter_photo));
                } else {
                    //noinspection deprecation
                    images.get(i).setBackground(getResources().getDrawable(R.drawable.menufooter_photo));
                }
                images.get(i).setImageBitmap(null);
                comments.get(i).setEnabled(false);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    comments.get(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_text_add_image));
                } else {
                    //noinspection deprecation
                    comments.get(i).setBackground(getResources().getDrawable(R.drawable.edit_text_add_image));
                }
            }
            mSelectPath = data.getStringArrayListExtra(PhotoPicker.EXTRA_RESULT);
            BitmapResizer resizer = new BitmapResizer(this);
            int num = startIndex;
            for(String path: mSelectPath) {
                // num counts from startIndex, and paths past slot index 3 are skipped; the
                // picker's maxPickSize keeps the count within the slots. For example, single mode
                // with three picks fills slots 1, 2 and 3.
                if(num < 4) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        images.get(num).setBackgroundDrawable(null);
                    } else {
                        //noinspection deprecation
                        images.get(num).setBackground(null);
                    }
                    try {
                        Bitmap thumbnail = resizer.resize(Uri.fromFile(new File(path)), 200, 200);
                        // 回転する
                        thumbnail = ExifUtil.rotateBitmap(path, thumbnail);
                        images.get(num).setImageBitmap(thumbnail);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    images.get(num).setScaleType(ImageView.ScaleType.CENTER_CROP);
                    comments.get(num).setEnabled(true);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        comments.get(num).setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_text));
                    } else {
                        //noinspection deprecation
                        comments.get(num).setBackground(getResources().getDrawable(R.drawable.edit_text));
                    }
                }
                num++;
            }
        }
    }

    /**
     * Shared failure dialog; its OK ends the screen without setting a result, so the caller sees
     * the default RESULT_CANCELED.
     */
    private void dispErrorAlert() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.エラー))
                .setMessage(getString(R.string.投稿できませんでした))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue's dispatcher threads end with the screen.
        if (mQueue != null) {
            mQueue.stop();
        }
    }
}
