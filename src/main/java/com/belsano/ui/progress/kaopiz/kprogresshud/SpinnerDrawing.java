package com.belsano.ui.progress.kaopiz.kprogresshud;

/**
 * Takes a float angle rather than a count against a maximum, as ProgressDrawing does.
 */
public interface SpinnerDrawing {

    /**
     * Set's current progress
     */
    void setProgress(float angle);

}
