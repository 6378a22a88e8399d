/*
 * Draws a coloured block one quarter of the view's width that moves across four slots and blends
 * between four fixed colours. setProgress stores the slot index and a fraction toward the next
 * slot, then requests a redraw. onDraw places the block from that position and paints it with the
 * blended colour from getColor. evaluateColor does the per-channel blend and is static, so it
 * needs no view.
 */
package org.bellebex.splitter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.bellebex.splitter.R;

public class ProgressView extends View {
    /**
     * One colour per slot, filled in init from colour resources.
     */
    private int[] colors;
    private Paint paint;
    /**
     * Slot 0–3; colors[index] throws for anything outside that range.
     */
    private int index;
    /**
     * Fraction of the way toward the next slot, used by both the position and the colour maths.
     */
    private float prec;

    public ProgressView(Context context) {
        super(context);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called from each constructor; it resets progress to slot 0 with no offset.
     */
    public void init() {
        colors = new int[4];
        colors[0] = getResources().getColor(R.color.md_light_blue_700);
        colors[1] = getResources().getColor(R.color.md_pink_700);
        colors[2] = getResources().getColor(R.color.md_orange_700);
        colors[3] = getResources().getColor(R.color.md_green_700);

        paint = new Paint();
        paint.setColor(colors[0]);

        index = 0;
        prec = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(getColor());
        // With width 400, index 1 and prec 0.5, the block spans x = 150 to 250.
        canvas.drawRect((index + prec) * canvas.getWidth() / 4.0f, 0, (index + 1 + prec) * canvas.getWidth() / 4.0f, canvas.getHeight(), paint);
    }

    public int getColor() {
        // The end colour is clamped to the last entry, so at index 3 the start and end colours are
        // the same and prec does not change the colour.
        return evaluateColor(prec, colors[index], colors[Math.min(index + 1, colors.length - 1)]);
    }

    public void setProgress(int index, float prec) {
        this.index = index;
        this.prec = prec;
        invalidate();
    }

    /**
     * Splits both ARGB ints into four 8-bit channels and moves each one linearly by fraction,
     * truncating toward zero. For a channel going from 0 to 255 at fraction 0.5: 0 + (int) 127.5 =
     * 127. Fraction 0 returns startValue and fraction 1 returns endValue.
     */
    public static int evaluateColor(float fraction, int startValue, int endValue) {
        int startA = (startValue >> 24) & 0xff;
        int startR = (startValue >> 16) & 0xff;
        int startG = (startValue >> 8) & 0xff;
        int startB = startValue & 0xff;

        int endA = (endValue >> 24) & 0xff;
        int endR = (endValue >> 16) & 0xff;
        int endG = (endValue >> 8) & 0xff;
        int endB = endValue & 0xff;

        return (startA + (int) (fraction * (endA - startA))) << 24 |
                (startR + (int) (fraction * (endR - startR))) << 16 |
                (startG + (int) (fraction * (endG - startG))) << 8 |
                (startB + (int) (fraction * (endB - startB)));
    }
}
