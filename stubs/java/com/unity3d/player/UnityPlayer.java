// Stand-in for Unity's UnityPlayer (com.unity3d.player, the engine, not rebuilt): the game's view, paused and
// resumed with the activity; UnitySendMessage prints each message to the game as one line and keeps it in sentMessages.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    /** Every message sent to the game, as {object, method, message}. */
    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());
    private boolean paused = true;

    public UnityPlayer(Context context) {
        super(context);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public static void UnitySendMessage(String obj, String method, String msg) {
        System.out.println("UnitySendMessage " + obj + " " + method + " " + msg);
        sentMessages.add(new String[]{obj, method, msg});
    }
}
