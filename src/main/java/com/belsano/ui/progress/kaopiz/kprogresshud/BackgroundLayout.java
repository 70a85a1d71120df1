/*
 * Layout that paints its own background as a solid rounded rectangle made from a GradientDrawable.
 * The constructors apply a default color with a zero radius. setColor and setCornerRadius each
 * rebuild the drawable, combining the new value with the stored other one.
 */
package com.belsano.ui.progress.kaopiz.kprogresshud;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.belsano.manifest.R;

class BackgroundLayout extends LinearLayout {

	/**
	 * Held in pixels; setCornerRadius converts its dp argument before storing it.
	 */
	private float cornerRadius;
	private int backgroundColor;

	private void applyDefault(){
		applyBackground(ContextCompat.getColor(getContext(), R.color.nb_kprogresshud_default_color),
				cornerRadius
		);
	}

	/**
	 * Creates a new drawable on every call rather than changing the current one.
	 */
	private void applyBackground(int backgroundColor, float cornerRadius){
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable.setColor(backgroundColor);
		gradientDrawable.setCornerRadius(cornerRadius);
		setBackground(gradientDrawable);
	}

	public BackgroundLayout(Context context) {
		super(context);
		applyDefault();
	}

	public BackgroundLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyDefault();
	}

	public BackgroundLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyDefault();
	}

	public void setColor(int color) {
		this.backgroundColor = color;
		applyBackground(color, cornerRadius);
	}

	public void setCornerRadius(float cornerRadius) {
		this.cornerRadius = DensityUtil.dpToPx(cornerRadius, getContext());
		applyBackground(backgroundColor, this.cornerRadius);
	}

}
