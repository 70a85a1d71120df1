/*
 * Keeps one process-wide CaptureRoutine behind a lazily created singleton. initialize builds it
 * once from the screen size, density and audio flag, and start forwards to it.
 */
package com.dravovik.crashsight.service;

import android.content.Context;

import com.dravovik.crashsight.proguard.Logger2;

public final class RoutineManager{
    private static RoutineManager instance = null;
    private CaptureRoutine routine = null;


    public static synchronized void initialize(Context context, int screenWidth, int screenHeight, int screenDensity,boolean needAudio) {
        // Only the first call builds anything, so later arguments are ignored.
        if (instance == null) {
            instance = new RoutineManager();
            instance.routine = new CaptureRoutine(context, screenWidth, screenHeight, screenDensity,needAudio);
        }
    }

    /**
     * Returns null until initialize has run.
     */
    public static RoutineManager getInstance(){
        return instance;
    }

    public final void start() {
        if (routine != null) {
            routine.start();
        }else{
            Logger2.e("routine start failed, routine is null");
        }
    }
}
