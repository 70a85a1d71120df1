package com.belsano.ui.progress.kaopiz.kprogresshud;

/**
 * Takes a float speed factor rather than a count against a maximum, as ProgressDrawing does.
 */
public interface SpinnerDrawing {

    /**
     * Set's the spin speed, 1 being one turn a second
     */
    void setSpinSpeed(float speed);

}
