// Small working replacement for SimpleTooltip, written from the app's callers (AddSpotActivity,
// SpotDetailActivity), not from the library's source: show() puts a PopupWindow with the text in the given
// colours above (Gravity.TOP) or below (any other gravity) the anchor view, with an arrow pointing at it.
// A tap on it or outside it closes it. animated and transparentOverlay are kept only: no animation, no overlay.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    private final Builder builder;
    private PopupWindow popupWindow;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        final View anchor = builder.anchorView;
        anchor.post(new Runnable() {
            @Override
            public void run() {
                showNow(anchor);
            }
        });
    }

    private void showNow(View anchor) {
        Context context = builder.context;
        final float density = context.getResources().getDisplayMetrics().density;
        // Only Gravity.TOP puts the tooltip above the anchor here, and every other gravity puts it
        // below. The library can also place it at the START or END side of the anchor.
        final boolean above = builder.gravity == Gravity.TOP;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView textView = new TextView(context);
        textView.setText(builder.text);
        textView.setTextColor(builder.textColor);
        GradientDrawable background = new GradientDrawable();
        background.setColor(builder.backgroundColor);
        background.setCornerRadius(4 * density);
        textView.setBackground(background);
        int pad = (int) (8 * density);
        textView.setPadding(pad, pad, pad, pad);

        View arrow = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                paint.setColor(builder.arrowColor);
                Path path = new Path();
                if (above) {
                    path.moveTo(0, 0);
                    path.lineTo(getWidth(), 0);
                    path.lineTo(getWidth() / 2f, getHeight());
                } else {
                    path.moveTo(getWidth() / 2f, 0);
                    path.lineTo(getWidth(), getHeight());
                    path.lineTo(0, getHeight());
                }
                path.close();
                canvas.drawPath(path, paint);
            }
        };
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams((int) (12 * density), (int) (8 * density));
        if (above) {
            content.addView(textView);
            content.addView(arrow, arrowParams);
        } else {
            content.addView(arrow, arrowParams);
            content.addView(textView);
        }
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        int maxWidth = anchor.getRootView().getWidth();
        content.measure(View.MeasureSpec.makeMeasureSpec(maxWidth > 0 ? maxWidth : (int) (320 * density), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();

        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int x = Math.max(0, location[0] + anchor.getWidth() / 2 - width / 2);
        int y = above ? location[1] - height : location[1] + anchor.getHeight();

        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        Log.d("SimpleTooltip", "show \"" + builder.text + "\" at " + x + "," + y);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text;
        private int gravity = Gravity.BOTTOM;
        private int textColor;
        private int backgroundColor;
        private int arrowColor;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * The flag is ignored in this stub, which never animates. The library animates the shown
         * tooltip when the flag is set.
         */
        public Builder animated(boolean animated) {
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder arrowColor(int arrowColor) {
            this.arrowColor = arrowColor;
            return this;
        }

        /**
         * Ignored in this stub, which draws no overlay. The library draws an overlay behind the
         * tooltip, transparent or not as this flag says.
         */
        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        /**
         * This stub does no check here, so a missing anchor view fails only later, in show(). The
         * library's build() throws IllegalArgumentException when the context or the anchor view is
         * missing.
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
