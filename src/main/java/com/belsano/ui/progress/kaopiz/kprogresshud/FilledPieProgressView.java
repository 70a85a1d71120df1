/*
 * Draws progress as a white pie wedge that grows clockwise from the top, framed by a white outline
 * circle. setProgress stores the value and requests a redraw, onSizeChanged sizes the wedge's
 * bounds, and onDraw turns progress and maxProgress into a sweep angle. The view always measures
 * itself as a 40dp square.
 */
package com.belsano.ui.progress.kaopiz.kprogresshud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

class FilledPieProgressView extends View implements ProgressDrawing {
    private int maxProgress = 100;
    private int progress = 0;

    private Paint strokePaint;
    private Paint fillPaint;
    private RectF arcBounds;

    private void initPaints() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // A hairline stroke on top of the fill softens the wedge's edges.
        fillPaint.setStrokeWidth(DensityUtil.dpToPx(0.1f, getContext()));
        fillPaint.setColor(Color.WHITE);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(DensityUtil.dpToPx(2, getContext()));
        strokePaint.setColor(Color.WHITE);

        arcBounds = new RectF();
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public FilledPieProgressView(Context context) {
        super(context);
        initPaints();
    }

    @Override
    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sweep is progress as a share of a full turn; progress 25 with maxProgress 100 gives 90
        // degrees, a quarter of the pie.
        float progressDegree = (360f * progress) / maxProgress;
        // Canvas angles start at three o'clock, so 270 starts the wedge at twelve o'clock;
        // useCenter true closes the arc to the centre, making a wedge rather than a curved line.
        canvas.drawArc(arcBounds, 270, progressDegree, true, fillPaint);
        int strokeOffset = DensityUtil.dpToPx(4, getContext());
        // The radius uses the same 4dp inset as arcBounds, so the outline circle sits on the
        // wedge's outer edge.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - strokeOffset, strokePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The parent's measure specs are ignored, so the view is 40dp by 40dp wherever it is
        // placed.
        int size = DensityUtil.dpToPx(40, getContext());
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int strokeOffset = DensityUtil.dpToPx(4, getContext());
        // The bounds depend on the final size, so they are set here and not when the paints are
        // created.
        arcBounds.set(strokeOffset, strokeOffset, w - strokeOffset, h - strokeOffset);
    }
}
