package com.belsano.ui.progress.kaopiz.kprogresshud;

/**
 * Implemented by PieProgressView, FilledPieProgressView and BarProgressView; all redraw on
 * setProgress, not on setMaxProgress.
 */
public interface ProgressDrawing {

    /**
     * Set's current progress
     *
     * @param progress The current progress, between 0 and max progress
     */
    void setProgress(int progress);

    /**
     * Set's progress maximal value
     *
     * @param maxProgress The maximal progress value, should be higher then 0
     */
    void setMaxProgress(int maxProgress);

}
