package com.lorralio.common;

/**
 * The playback speed chosen in the speed menu, one for the whole app. Every LorralioMediaView plays
 * at it: a view applies it when it starts.
 */
public class ProperyUtil {

    private static float speed = 1.0f;

    public static synchronized float getSpeed() {
        return speed;
    }

    public static synchronized void setSpeed(float value) {
        speed = value;
    }
}
