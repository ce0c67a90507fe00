package com.lorralio.common;

import com.lorralio.common.LorralioMediaPlayer.LorralioMediaView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The playback speed chosen in the speed menu, one for the whole app. Every LorralioMediaView plays
 * at it: a view applies it when it starts, and a view that is playing takes a new speed at once.
 */
public class ProperyUtil {

    private static float speed = 1.0f;
    private static final Set<LorralioMediaView> views = Collections.newSetFromMap(new WeakHashMap<LorralioMediaView, Boolean>());

    public static synchronized float getSpeed() {
        return speed;
    }

    public static void setSpeed(float value) {
        LorralioMediaView[] playing;
        synchronized (ProperyUtil.class) {
            speed = value;
            playing = views.toArray(new LorralioMediaView[0]);
        }
        for (LorralioMediaView view : playing) {
            view.applySpeed();
        }
    }

    public static synchronized void register(LorralioMediaView view) {
        views.add(view);
    }
}
