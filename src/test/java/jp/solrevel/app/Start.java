/*
 * Runs MainActivity once under Robolectric with native graphics on a 360x640 dp xhdpi screen. It
 * prints every visible non-empty text in the view tree, each map marker's title and position, and
 * the name of each recommended card. Then it draws the decor view into a bitmap and writes it as a
 * PNG to target/start.png.
 */
package jp.solrevel.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start command (README): launches MainActivity with the stub server, prints the main screen, writes a screenshot. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity main = launch();
        View root = main.getWindow().getDecorView();
        System.out.println("== main screen");
        print(root);
        for (Marker marker : main.mMap.getMarkers()) {
            System.out.println("marker: " + marker.getTitle() + " " + marker.getPosition().latitude + "," + marker.getPosition().longitude);
        }
        // Each entry of recommends holds its name under a nested "Spot" object.
        JSONArray cards = main.json.getJSONArray("recommends");
        for (int i = 0; i < cards.length(); i++) {
            System.out.println("card: " + cards.getJSONObject(i).getJSONObject("Spot").getString("name"));
        }
        // The bitmap takes the decor view's laid-out size. At xhdpi, 2 px per dp, a view filling
        // the 360x640 dp screen is 720x1280 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 is ignored; try-with-resources closes the
            // file even if compress fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png " + root.getWidth() + "x" + root.getHeight());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so INVISIBLE and
        // GONE texts are both left out; the rest is printed depth-first in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
