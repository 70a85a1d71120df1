/*
 * Draws circular progress as a ring: a white arc for the completed share and a grey arc for the
 * rest, both starting at the top and running clockwise. setProgress stores the value and redraws.
 * setMaxProgress only stores, so a new maximum shows at the next redraw. The view measures itself
 * as a fixed 40 dp square.
 */
package com.belsano.ui.progress.kaopiz.kprogresshud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.belsano.manifest.R;

/**
 * Android implemented drawing pie progress.
 */
class PieProgressView extends View implements ProgressDrawing {

	/**
	 * View maximal progress.
	 */
	private int maxProgress = 100;

	/**
	 * Current progress
	 */
	private int progress = 0;

	/**
	 * Both paints use STROKE style at the same 3 dp width and differ only in color, so the view
	 * draws a ring rather than a filled disc.
	 */
	private Paint fillPaint;
	private Paint strokePaint;
	/**
	 * Set in onSizeChanged and empty until the view is laid out, so nothing visible is drawn
	 * before layout.
	 */
	private RectF arcBounds;

	/**
	 * Default constructor, initializing progressbar
	 */
	public PieProgressView(Context context) {
		super(context);
		initPaints(context);
	}

	private void initPaints(Context context){
		// fill area initialisation
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(DensityUtil.dpToPx(3, getContext()));
		fillPaint.setColor(Color.WHITE);

		// non-filling area initialisation
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(DensityUtil.dpToPx(3, getContext()));
		strokePaint.setColor(ContextCompat.getColor(context, R.color.nb_kprogresshud_grey_color));
		arcBounds = new RectF();
	}

	/**
	 * Set's current progress
	 *
	 * @param _progress The current progress, between 0 and max progress
	 */
	@Override
	public void setProgress(int _progress) {
		progress = _progress;
		invalidate();
	}

	/**
	 * Set's progress maximal value
	 *
	 * @param _maxProgress The maximal progress value, should be higher then 0
	 */
	@Override
	public void setMaxProgress(int _maxProgress) {
		maxProgress = _maxProgress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Example: progress 25 of 100 gives 90 degrees, so the white arc runs from 270 degrees
		// (the top) through 90 degrees, and the grey arc covers the remaining 270 degrees to close
		// the circle.
		final float progressDegrees = progress * 360.f / maxProgress;
		canvas.drawArc(arcBounds, 270.0f, progressDegrees, false, fillPaint);
		canvas.drawArc(arcBounds, 270.0f + progressDegrees, 360.0f - progressDegrees, false, strokePaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Ignores the incoming measure specs and always takes the same fixed size.
		int size = DensityUtil.dpToPx(40, getContext());
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Insets the arc by 4 dp so the 3 dp stroke, which extends half its width on each side of
		// the path, stays inside the view.
		int padding = DensityUtil.dpToPx(4, getContext());
		arcBounds.set(padding, padding, w - padding, h - padding);
	}

}
