/*
 * Converts between birth date strings in "yyyy-MM-dd" form and a baby's age in whole months, for
 * display text and a 0 to 37 slider position. "0000-00-00" marks the pre-birth state, and ages are
 * capped at 36 months. diff does the month counting, and the other methods map its result, blanks
 * and the marker to strings, -1 or slider steps.
 */
package jp.solrevel.app;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class BabyAge {

    Context context;
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);

    public BabyAge(Context context) {
        this.context = context;
    }

    public String disp(String birth) {
        if (StringUtils.isBlank(birth)) return "";
        if (birth.equals("0000-00-00")) return context.getString(R.string.プレママ);
        int diff = diff(birth);
        if (diff >= 36) return context.getString(R.string.more36);
        if (diff == -1) return "";
        return context.getString(R.string.perMonth, String.valueOf(diff));
    }

    /**
     * -1 means there is no usable month age: blank, the marker, 36 or more months, or an
     * unparsable date. birth(-1) maps it back to the marker.
     */
    public int month(String birth) {
        if (StringUtils.isBlank(birth)) return -1;
        if (birth.equals("0000-00-00")) return -1;
        int diff = diff(birth);
        if (diff >= 36) return -1;
        return diff;
    }

    /**
     * Counts whole months from birth to now, at most 36, and returns -1 if the date does not
     * parse. Example: birth 2020-01-31, now 2020-03-15: birth plus 1 month is Feb 29, which is not
     * after now, so the loop sets Mar 31 and count becomes 1; Mar 31 is after now, so it returns
     * 1. A birth date in the future gives 0.
     */
    public int diff(String birth) {
        try {
            Date birthDate = formatter.parse(birth);
            Calendar birthCalendar = Calendar.getInstance();
            Calendar nowCalendar = Calendar.getInstance();
            birthCalendar.setTime(birthDate);
            nowCalendar.setTime(new Date(System.currentTimeMillis()));
            int count = 0;
            birthCalendar.add(Calendar.MONTH, 1);
            // Before each check, birthCalendar holds birth plus (count + 1) months.
            while (birthCalendar.compareTo(nowCalendar) <= 0) {
                // 月末生まれでずれないよう、毎回誕生日から数える
                birthCalendar.setTime(birthDate);
                birthCalendar.add(Calendar.MONTH, count + 2);
                count++;
                // Stops the loop once past 36 months, so the result never exceeds 36.
                if (count > 36) return 36;
            }
            return count;
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * Inverse of month: today minus the given months, e.g. 3 on 2021-05-10 gives 2021-02-10.
     */
    public String birth(int month) {
        if (month == -1) return "0000-00-00";
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -month);
        return formatter.format(cal.getTime());
    }

    /**
     * Slider step 0 is pre-birth, blank or unparsable (diff -1 gives 0), and steps 1 to 37 stand
     * for 0 to 36 months.
     */
    public int birthToSlide(String birth) {
        if (StringUtils.isBlank(birth)) return 0;
        if (birth.equals("0000-00-00")) return 0;
        int diff = diff(birth);
        if (diff > 36) diff = 36;
        return diff + 1;
    }

    /**
     * Inverse of birthToSlide: step 37 shows the 36-plus text, and other steps show slide minus 1
     * months.
     */
    public String slideToDisp(int slide) {
        if (slide == 0) return context.getString(R.string.プレママ);
        if (slide == 37) return context.getString(R.string.more36);
        return context.getString(R.string.perMonth, String.valueOf(slide - 1));
    }
}
