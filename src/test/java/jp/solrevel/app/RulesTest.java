package jp.solrevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The rules the jobs rest on that need no screen: BabyAge, BitmapResizer, CustomRequest. */
public class RulesTest extends AppTest {

    /** A birth date the given months before (after adding the given days to) today. */
    private static String ago(int months, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.add(Calendar.MONTH, -months);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).format(c.getTime());
    }

    @Test
    public void babyAge_countsWholeMonthsFromTheBirthDay() {
        BabyAge age = new BabyAge(app());
        // the birth day itself counts; 12 months always cross a year boundary
        assertEquals(12, age.diff(ago(12, 0)));
        // the day before the birth day does not (Feb 29 has no match a year before: one month then)
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        int n = tomorrow.get(Calendar.MONTH) == Calendar.FEBRUARY && tomorrow.get(Calendar.DATE) == 29 ? 1 : 12;
        assertEquals(n - 1, age.diff(ago(n, 1)));
        assertEquals(0, age.diff(ago(0, 0)));
        assertEquals(0, age.diff(ago(0, 40)));
        assertEquals(36, age.diff(ago(40, 0)));
        assertEquals(-1, age.diff("2024/01/01"));
        // birth(n) and diff agree for every month from today's date (a month-end birth day only when the run falls near one)
        for (int m = 0; m <= 36; m++) {
            assertEquals("month " + m, m, age.diff(age.birth(m)));
        }
        assertEquals("0000-00-00", age.birth(-1));
    }

    @Test
    public void babyAge_labelsAndSliderPerAgeBand() {
        BabyAge age = new BabyAge(app());
        String pre = app().getString(R.string.プレママ), more = app().getString(R.string.more36);
        assertEquals("", age.disp(" "));
        assertEquals(pre, age.disp("0000-00-00"));
        assertEquals("35ヶ月", age.disp(ago(35, 0)));
        assertEquals(more, age.disp(ago(36, 0)));
        assertEquals("", age.disp("x"));

        assertEquals(-1, age.month(""));
        assertEquals(-1, age.month("0000-00-00"));
        assertEquals(35, age.month(ago(35, 0)));
        assertEquals(-1, age.month(ago(36, 0)));

        assertEquals(0, age.birthToSlide(""));
        assertEquals(0, age.birthToSlide("0000-00-00"));
        assertEquals(0, age.birthToSlide("x"));
        assertEquals(1, age.birthToSlide(ago(0, 0)));
        assertEquals(37, age.birthToSlide(ago(40, 0)));
        assertEquals(pre, age.slideToDisp(0));
        assertEquals("4ヶ月", age.slideToDisp(5));
        assertEquals(more, age.slideToDisp(37));
    }

    private static Uri png(String name, int w, int h) throws Exception {
        File f = new File(app().getCacheDir(), name);
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return Uri.fromFile(f);
    }

    private static String size(Bitmap b) {
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void bitmapResizer_shrinksToCoverTheBoxKeepingAspectNeverEnlarges() throws Exception {
        BitmapResizer resizer = new BitmapResizer(app());
        // both limits: the short side meets its limit, the long side keeps the aspect
        assertEquals("266x200", size(resizer.resize(png("wide.png", 800, 600), 200, 200)));
        assertEquals("200x400", size(resizer.resize(png("tall.png", 300, 600), 200, 200)));
        // one limit: the other side follows the aspect
        assertEquals("400x300", size(resizer.resize(png("wide2.png", 800, 600), 400, 0)));
        // smaller than the box: left as it is
        assertEquals("150x100", size(resizer.resize(png("small.png", 150, 100), 200, 200)));
    }

    @Test
    public void customRequest_replyThatIsNoJsonIsAParseError() throws Exception {
        RequestQueue queue = Volley.newRequestQueue(app(), new MyHurlStack());
        Object[] got = new Object[2];
        queue.add(new CustomRequest(Request.Method.POST, "https://app.example/station", new HashMap<>(),
                r -> got[0] = r, e -> got[1] = e));
        waitFor(() -> got[0] != null || got[1] != null);
        assertTrue(String.valueOf(got[1]), got[1] instanceof ParseError);
        queue.stop();
    }
}
