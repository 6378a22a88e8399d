/*
 * Shows a captured camera frame and lets the user circle a region of it with a finger.
 * onTouchEvent feeds the gesture into a smoothed Path that onDraw strokes over the image. When the
 * finger lifts, the path's bounds are converted from view pixels to frame pixels and passed with
 * the frame to the listener. setFrame must be called before a gesture ends while a listener is
 * set, since the conversion reads the frame's metadata.
 */
package org.bellebex.splitter.ocr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.gms.vision.Frame;

import org.bellebex.splitter.R;

public class BillPreview extends AppCompatImageView {

    /**
     * Movement below 4 pixels on both axes is ignored, so jitter does not add path segments.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private final Paint mPaint;
    private final Path mPath;
    private BillPreviewListener listener;
    private Frame mFrame;
    private float mX, mY;

    public BillPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(getResources().getColor(R.color.items_mark));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(getResources().getDimension(R.dimen.items_mark_width));
        mPath = new Path();
    }

    public void setFrame(Frame frame) {
        mFrame = frame;
        setImageBitmap(mFrame.getBitmap());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    public void setListener(BillPreviewListener listener) {
        this.listener = listener;
    }

    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Each curve uses the previous point as control and ends at the midpoint to the new
            // point, giving a smooth stroke through the samples.
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touch_up() {
        // Closes the stroke at the last accepted point, not at the lift position, which may be
        // within the tolerance of it.
        mPath.lineTo(mX, mY);
        if (listener != null) {
            RectF rectF = new RectF();
            // Exact bounds (true) use the curve itself rather than its control points, so the
            // selection hugs the drawn stroke.
            mPath.computeBounds(rectF, true);
            Rect rect = getBitmapRect(rectF);
            listener.onSectionSelected(mFrame, rect);
        }
    }

    private Rect getBitmapRect(RectF screenRect) {
        float frameWidth = mFrame.getMetadata().getWidth();
        float frameHeight = mFrame.getMetadata().getHeight();

        // The smaller ratio scales the frame to fit inside the view, as a fit-centred image is
        // drawn; e.g. a 1000x800 view and a 2000x1000 frame give min(0.5, 0.8) = 0.5.
        float ratio = Math.min((getWidth() / frameWidth), (getHeight() / frameHeight));

        // Centring leaves equal margins: in the same example offsetX = (1000 - 1000) / 2 = 0 and
        // offsetY = (800 - 500) / 2 = 150, so screen point (100, 250) maps to frame point (200,
        // 200).
        float offsetX = (getWidth() - (frameWidth * ratio)) / 2;
        float offsetY = (getHeight() - (frameHeight * ratio)) / 2;

        Rect rect = new Rect();
        rect.left = (int) ((screenRect.left - offsetX) / ratio);
        rect.right = (int) ((screenRect.right - offsetX) / ratio);
        rect.top = (int) ((screenRect.top - offsetY) / ratio);
        rect.bottom = (int) ((screenRect.bottom - offsetY) / ratio);
        return rect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
        }
        // Consuming every event keeps the following MOVE and UP events coming to this view after
        // DOWN.
        return true;
    }

    public interface BillPreviewListener {
        void onSectionSelected(Frame frame, Rect section);
    }
}
