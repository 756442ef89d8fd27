package jp.solrevel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView whose image is clipped to the shape of a drawable named by the "target"
 * attribute.
 */
public class RoundImageView extends NetworkImageView {

    Drawable mMaskDrawable;
    Paint mMaskedPaint;
    Paint mCopyPaint;
    Rect mBounds;
    RectF mBoundsF;
    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskedPaint = new Paint();
        // SRC_ATOP keeps the image only where the layer below already has pixels, with that
        // layer's alpha.
        mMaskedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        // Made in code (no attributes), the view has no mask and draws its image plainly.
        if (attrs == null) {
            return;
        }
        String target = attrs.getAttributeValue("http://solrevel/app", "target");
        // Must name a drawable in this package; an unknown name gives id 0 and getDrawable then
        // throws Resources.NotFoundException.
        int id = getResources().getIdentifier(target, "drawable", context.getPackageName());

        mCopyPaint = new Paint();
        mMaskDrawable = getResources().getDrawable(id);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mBounds = new Rect(0, 0, w, h);
        mBoundsF = new RectF(mBounds);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMaskDrawable == null) {
            super.onDraw(canvas);
            return;
        }
        // Order matters: the mask goes into the outer layer first, then the image into an inner
        // layer that is composited with SRC_ATOP when restoreToCount pops both.
        int sc = canvas.saveLayer(
                mBoundsF, /* bounds to draw into */
                mCopyPaint, /* the paint to apply to the bitmap when it's
                           released back to the parent */
                Canvas.ALL_SAVE_FLAG
                /* flags, see documentation */);

        mMaskDrawable.setBounds(mBounds);
        mMaskDrawable.draw(canvas);

        canvas.saveLayer(
                mBoundsF, /* bounds to draw into */
                mMaskedPaint, /* the paint to apply to the bitmap when it's
                           released back to the parent */
                Canvas.ALL_SAVE_FLAG
                /* flags, see documentation */);

        super.onDraw(canvas);

        canvas.restoreToCount(sc);
    }

}
