package jp.solrevel.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class LockEditText extends EditText {
    public AppCompatActivity orginActivity;

    public LockEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        System.out.println("debug: onKeyPreIme " + event);

        // Releasing back while the keyboard is up closes orginActivity instead of only hiding the
        // keyboard. orginActivity must be set by then.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            this.orginActivity.finish();
            return true;
        }

        return false;
    }
}
