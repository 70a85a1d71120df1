/*
 * Spins a fixed spinner image by rotating the canvas 30 degrees per frame. Attaching to a window
 * sets the spinning flag and posts the frame task, which reschedules itself while the flag holds.
 * Detaching clears the flag, so the loop stops after the next frame already posted.
 */
package com.belsano.ui.progress.kaopiz.kprogresshud;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.belsano.manifest.R;

class SpinnerImageView extends ImageView implements SpinnerDrawing {
    private float rotation;
    private Runnable frameTask;
    private boolean spinning;
    private int frameDelay;

    private void initSpinner() {
        setImageResource(R.drawable.nb_kprogresshud_spinner);
        // 83 ms per 30-degree step is about 12 frames a second, so one full turn takes roughly a
        // second.
        frameDelay = 83;
        // Rotates the image by 30 degrees per frame while attached
        frameTask = new Runnable() {
            @Override
            public void run() {
                rotation += 30;
                // Keeps the angle in the range 0 to 330, going back to 0 after 330.
                rotation = rotation < 360 ? rotation : rotation - 360;
                invalidate();
                if (spinning) {
                    postDelayed(this, frameDelay);
                }
            }
        };
    }

    @Override
    public void setSpinSpeed(float speed) {
        // The delay scales inversely with speed: speed 2 gives 41 ms per frame, twice as fast as
        // the default.
        frameDelay = (int) (83 / speed);
    }

    public SpinnerImageView(Context context) {
        super(context);
        initSpinner();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        spinning = true;
        post(frameTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        spinning = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating about the view's centre before the image draws makes it spin in place.
        canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
    }
}
