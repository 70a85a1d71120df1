/*
 * Keeps a one-line text view's text on a single line by shrinking its font until the text fits the
 * width. A private copy of the paint measures candidate sizes, starting from the size captured at
 * construction and stepping down one pixel at a time to a floor. The fit runs when the text
 * changes and when the width changes, and the result is applied in sp.
 */
package com.belsano.ui.textView;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class FitTextView extends TextView{
    // Attributes
    private Paint textPaint;
    /**
     * Captured once so each fit starts from the first size, not from a size an earlier fit already
     * shrank.
     */
    private float originalTextSize;
    /**
     * Floor in pixels below which the text is never shrunk, even if it still overflows.
     */
    private float minTextSize = 3;

    public FitTextView(Context context) {
        this(context, null);
    }

    private void initPaint() {
        textPaint = new TextPaint();
        // Measuring with a copy means trial sizes never change the paint the view draws with.
        textPaint.set(this.getPaint());
        originalTextSize = getTextSize();
    }

    public FitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(this.getGravity() | Gravity.CENTER_VERTICAL);
        setLines(1);

        initPaint();
    }

    public static float pixelsToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // setTextSize(float) expects sp, so the pixel size found by fitting is divided by the
        // scaled density.
        return px / scaledDensity;
    }

    // Shrinks the text one pixel at a time until it fits the width, but not below minTextSize
    private void fitTextToWidth(String text, int width) {
        if (width > 0) {
            // Padding is not drawn into, so a 200px view with 10px padding on each side leaves
            // 180px for text.
            int availableWidth = width - getPaddingLeft() - getPaddingRight();
            float trySize = originalTextSize;

            textPaint.setTextSize(trySize);
            while (textPaint.measureText(text) > availableWidth) {
                trySize -= 1;
                if (trySize <= minTextSize) {
                    trySize = minTextSize;
                    break;
                }
                textPaint.setTextSize(trySize);
            }

            setTextSize(pixelsToSp(getContext(), trySize));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only width affects the fit, so height-only changes skip the work.
        if (w != oldw) {
            fitTextToWidth(getText().toString(), w);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        // Before layout getWidth() is 0 and the fit is skipped; onSizeChanged fits the text once a
        // width is known.
        fitTextToWidth(text.toString(), getWidth());

        super.onTextChanged(text, start, before, after);
    }
}
