package jp.solrevel.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class LockEditText extends EditText {
    public AppCompatActivity originActivity;

    public LockEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        System.out.println("debug: onKeyPreIme " + event);

        // Releasing back while the keyboard is up closes originActivity instead of only hiding the
        // keyboard. originActivity must be set by then.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            this.originActivity.finish();
            return true;
        }

        return false;
    }
}
