package com.lorralio.common.LorralioMediaPlayer.playercontroll;

/** The choices of the player's speed and resolution menus. */
public class PlayerSettingValue {

    /**
     * The screens list these in declaration order, fastest first, and select position 3
     * (LOWSPEED, normal speed) at start.
     */
    public enum SpeedOption {
        DOUBLESPEED("2.0x", 2.0f),
        HIGHSPEED("1.5x", 1.5f),
        MIDSPEED("1.2x", 1.2f),
        LOWSPEED("1.0x", 1.0f);

        private final String label;
        private final float speed;

        SpeedOption(String label, float speed) {
            this.label = label;
            this.speed = speed;
        }

        public String getLabel() {
            return label;
        }

        public float getSpeed() {
            return speed;
        }
    }

    /** Listed in declaration order, so an option's ordinal is its position in the menu. */
    public enum ResolutionOption {
        LOWRESOLUTION("저화질"),
        MIDRESOLUTION("중화질"),
        HIGHRESOLUTION("고화질");

        private final String label;

        ResolutionOption(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /** Menu position selected at start: the source is played as it is, at its own (high) quality. */
    public static int defaultResolution = ResolutionOption.HIGHRESOLUTION.ordinal();
}
