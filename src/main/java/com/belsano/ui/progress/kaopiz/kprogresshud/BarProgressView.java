package com.belsano.ui.progress.kaopiz.kprogresshud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Android implemented drawing horizontal progress bar
 */
class BarProgressView extends View implements ProgressDrawing {

	/**
	 * View maximal progress.
	 */
	private int maxProgress = 100;

	/**
	 * Current progress
	 */
	private int progress = 0;

	private Paint strokePaint;
	private Paint fillPaint;

	private RectF backgroundBounds;
	private RectF progressBounds;

	private float padding;

	/**
	 * Default constructor, initializing progressbar
	 */
	public BarProgressView(Context context) {
		super(context);
		initPaints();
	}

	private void initPaints(){
		// main stroke initialization
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(DensityUtil.dpToPx(2, getContext()));
		strokePaint.setColor(Color.WHITE);

		//dynamic fill area initialisation
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.WHITE);
		padding = DensityUtil.dpToPx(5, getContext());
		progressBounds = new RectF(
				padding,
				padding,
				(getWidth() - padding) * this.progress / this.maxProgress,
				getHeight() - padding
		);
		backgroundBounds = new RectF();
	}

	/**
	 * Set's current progress
	 *
	 * @param _progress The current progress, between 0 and max progress
	 */
	@Override
	public void setProgress(int _progress) {
		progress = _progress;
		// progressBounds is recomputed only here, from the current width, so a size change alone
		// does not move it. Example: width 200 px, padding 10 px and progress 50 of 100 give a
		// right edge of 95.
		progressBounds.set(
				padding,
				padding,
				(getWidth() - padding) * progress / maxProgress,
				getHeight() - padding
		);
		invalidate();
	}

	/**
	 * Set's progress maximal value
	 *
	 * @param _maxProgress The maximal progress value, should be higher then 0
	 */
	@Override
	public void setMaxProgress(int _maxProgress) {
		// Does not recompute progressBounds; the new maximum applies from the next setProgress.
		maxProgress = _maxProgress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draw background and partial progress
		canvas.drawRoundRect(backgroundBounds, backgroundBounds.height() / 2, backgroundBounds.height() / 2, strokePaint);
		canvas.drawRoundRect(progressBounds, progressBounds.height() / 2, progressBounds.height() / 2, fillPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Always 100 x 20 dp, whatever the parent allows.
		setMeasuredDimension(DensityUtil.dpToPx(100, getContext()), DensityUtil.dpToPx(20, getContext()));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The outline is inset 2 dp, equal to its stroke width. The fill uses the 5 dp padding, so
		// it sits inside the outline.
		int padding = DensityUtil.dpToPx(2, getContext());
		backgroundBounds.set(padding, padding, w - padding, h - padding);
	}

}
