/*
 * Builds a map marker icon by drawing a drawable over a downloaded sponsor image, then sets it on
 * the given Marker. The constructor loads the drawable named by origin and the screen density. run
 * sizes a canvas by markerStatus and downloads the first URL in the background. onPostExecute then
 * composites the images on the UI thread. If the list is empty, the URL is malformed or the
 * download fails, the marker keeps its icon.
 */
package jp.solrevel.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class MakeMarker {
    String origin;
    ArrayList<String> urls;
    /**
     * Scaled density. The sizes in run are in dp and are multiplied by it.
     */
    float density;
    AppCompatActivity activity;
    Marker output;
    Bitmap imageBitmap;
    String markerStatus;


    public MakeMarker(AppCompatActivity activity, Marker output, String markerStatus, String origin, ArrayList<String> urls){
        this.activity = activity;
        this.output = output;
        this.markerStatus = markerStatus;
        this.origin = origin;
        this.urls = urls;
        DisplayMetrics disp = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(disp);
        density = disp.scaledDensity;
        // Looked up by resource name, so origin must match a drawable name in this package.
        imageBitmap = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(origin, "drawable", activity.getPackageName()));
    }

    public void run(){
        // ixy: offset of the marker icon, ssize: size of the sponsor image (both in dp)
        float[] ixy = new float[2];
        float[] ssize = new float[2];
        Bitmap backBitmap;
        // Example: status "2" at density 2 gives a canvas 42 px taller than the icon. The icon is
        // drawn at y=42, and the sponsor image is scaled to 99×73 px.
        if(markerStatus.equals("1")){
            backBitmap = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight() + Math.round(17.f * density), Bitmap.Config.ARGB_8888);
            ixy[0] = 0; ixy[1] = 17;
            ssize[0] = 37; ssize[1] = 27;
        } else if(markerStatus.equals("2")){
            backBitmap = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight() + Math.round(21.f * density), Bitmap.Config.ARGB_8888);
            ixy[0] = 0; ixy[1] = 21;
            ssize[0] = 49.5f; ssize[1] = 36.5f;
        } else if(markerStatus.equals("3")){
            backBitmap = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight() + Math.round(28.f * density), Bitmap.Config.ARGB_8888);
            ixy[0] = 0; ixy[1] = 28;
            ssize[0] = 62.f; ssize[1] = 45.5f;
        } else if(markerStatus.equals("focus")){
            backBitmap = Bitmap.createBitmap(Math.round(91 * density), Math.round(90 * density), Bitmap.Config.ARGB_8888);
            ixy[0] = 17; ixy[1]= 7;
            ssize[0] = 52; ssize[1] = 59.5f;
        } else {
            backBitmap = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight() + Math.round(13.f * density), Bitmap.Config.ARGB_8888);
            ixy[0] = 0; ixy[1] = 13;
            ssize[0] = 28; ssize[1] = 20.5f;
        }
        Canvas canvas = new Canvas(backBitmap);

        if(urls.size() > 0){
            URL url = null;
            try {
                url = new URL(urls.get(0));
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return;
            }
            Uri.Builder builder = new Uri.Builder();
            // Only the first URL is used. The Uri.Builder argument is ignored by doInBackground.
            new AsyncHttpRequest(url, backBitmap, canvas, ixy, ssize).execute(builder);
        }
    }

    class AsyncHttpRequest extends AsyncTask<Uri.Builder, Void, String> {
        private URL url;
        private Bitmap sponsorBitmap;
        private Bitmap backBitmap;
        private Canvas canvas;
        private float[] ixy;
        private float[] ssize;

        public AsyncHttpRequest(URL url, Bitmap backBitmap, Canvas canvas, float[] ixy, float[] ssize) {
            this.url = url;
            this.backBitmap = backBitmap;
            this.canvas = canvas;
            this.ixy = ixy;
            this.ssize = ssize;
        }

        @Override
        protected String doInBackground(Uri.Builder... params) {
            // Runs off the UI thread. An IOException leaves sponsorBitmap null, and onPostExecute
            // then skips drawing.
            try {
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.connect();
                InputStream is = con.getInputStream();
                sponsorBitmap = BitmapFactory.decodeStream(is);
                is.close();
                con.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            if (sponsorBitmap == null) {
                return;
            }
            // The sponsor is scaled without filtering and drawn at the top-left. The icon is drawn
            // afterwards, so it sits on top.
            sponsorBitmap = Bitmap.createScaledBitmap(sponsorBitmap, Math.round(ssize[0] * density), Math.round(ssize[1] * density), false);
            canvas.drawBitmap(sponsorBitmap, 0, 0, null);
            canvas.drawBitmap(imageBitmap, ixy[0] * density, ixy[1] * density, null);
            try {
                // Any failure setting the icon is only logged.
                output.setIcon(BitmapDescriptorFactory.fromBitmap(backBitmap));
            } catch (Exception e){
                Log.d("MakeMarker", e.getMessage());
            }
        }
    }
}
