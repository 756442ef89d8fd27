/*
 * Button that keeps a row index and spot image id (both -1 until set) and a count label that
 * countUp raises by one.
 */
package jp.solrevel.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

public class LikeButton extends AppCompatButton {
    int row = -1;
    int spotImageId = -1;
    TextView countLabel = null;

    public LikeButton(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public LikeButton(Context context) {
        super(context);
    }

    public LikeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void countUp(){
        // The label must already hold integer text, or parseInt throws.
        int count = Integer.parseInt(countLabel.getText().toString());
        countLabel.setText(String.valueOf(count + 1));
    }
}
