/*
 * Two enums that decode the retake extras from ints; each fromInt maps an out-of-range value to
 * its first constant.
 */
package com.norvenia.stickers.models;

/** What a retaken picture replaces (EXTRA_TARGET_TYPE) and how (EXTRA_ACTION_TYPE). */
public class Retake {
    public enum TargetType {
        BACKGROUND, STICKER;

        /**
         * Example: fromInt(5) or fromInt(-1) gives BACKGROUND.
         */
        public static TargetType fromInt(int value) {
            return values()[value >= 0 && value < values().length ? value : 0];
        }
    }

    public enum ActionType {
        REPLACE, ADD;

        public static ActionType fromInt(int value) {
            return values()[value >= 0 && value < values().length ? value : 0];
        }
    }
}
