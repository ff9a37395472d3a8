/*
 * Fixed degree windows, one group per screen rotation, that OrientationTracker.isFacingUser tests
 * the roll and pitch angles against. Each group has a primary range chosen by the sign of gravity
 * Z. It also has a second range derived by small offsets from the positive constants, or from the
 * negative ones in portrait. The values are read through isInCircularRange, so a pair whose span
 * reaches 180 degrees or more is read as the arc that wraps through 0.
 */
package app.orientation;

// Angle ranges in degrees; the negative ranges apply while gravity Z is below zero
public class AngleThresholds {
    private static final int LANDSCAPE_FACE_POSITIVE_START = 95;
    private static final int LANDSCAPE_FACE_POSITIVE_END = 265;
    /**
     * Going from 60 to 310 spans 250 degrees, so the arc actually tested is 310 through 0 to 60;
     * the positive pair 95..265 spans 170 and is tested as written.
     */
    private static final int LANDSCAPE_FACE_NEGATIVE_START = 60;
    private static final int LANDSCAPE_FACE_NEGATIVE_END = 310;

    private static final int REVERSE_LANDSCAPE_POSITIVE_START = 95;
    private static final int REVERSE_LANDSCAPE_POSITIVE_END = 265;
    private static final int REVERSE_LANDSCAPE_NEGATIVE_START = 60;
    private static final int REVERSE_LANDSCAPE_NEGATIVE_END = 310;

    private static final int PORTRAIT_FACE_POSITIVE_START = 95;
    private static final int PORTRAIT_FACE_POSITIVE_END = 265;
    private static final int PORTRAIT_FACE_NEGATIVE_START = 60;
    /**
     * Portrait's negative range 60..290 spans 230 degrees, so it is likewise tested as the
     * wrap-around arc 290..60.
     */
    private static final int PORTRAIT_FACE_NEGATIVE_END = 290;

    private static final int REVERSE_PORTRAIT_FACE_POSITIVE_START = 95;
    private static final int REVERSE_PORTRAIT_FACE_POSITIVE_END = 265;
    private static final int REVERSE_PORTRAIT_FACE_NEGATIVE_START = 60;
    private static final int REVERSE_PORTRAIT_FACE_NEGATIVE_END = 290;

    // LANDSCAPE: pitch (Y)
    public int getLandscapePositiveStart() {
        return LANDSCAPE_FACE_POSITIVE_START;
    }

    public int getLandscapePositiveEnd() {
        return LANDSCAPE_FACE_POSITIVE_END;
    }

    public int getLandscapeNegativeStart() {
        return LANDSCAPE_FACE_NEGATIVE_START;
    }

    public int getLandscapeNegativeEnd() {
        return LANDSCAPE_FACE_NEGATIVE_END;
    }

    // LANDSCAPE: roll (X)
    public int getLandscapeSecondStart() {
        // 95 + 25 = 120, and the end below gives 265 + 33 = 298; the span of 178 is under 180, so
        // roll is tested directly on 120..298.
        return LANDSCAPE_FACE_POSITIVE_START + 25;
    }

    public int getLandscapeSecondEnd() {
        return LANDSCAPE_FACE_POSITIVE_END + 33;
    }

    // PORTRAIT: roll (X), gravity Z at or above zero
    public int getPortraitPositiveStart() {
        return PORTRAIT_FACE_POSITIVE_START;
    }

    public int getPortraitPositiveEnd() {
        return PORTRAIT_FACE_POSITIVE_END;
    }

    // PORTRAIT: roll (X), gravity Z below zero
    public int getPortraitNegativeStart() {
        return PORTRAIT_FACE_NEGATIVE_START;
    }

    public int getPortraitNegativeEnd() {
        return PORTRAIT_FACE_NEGATIVE_END;
    }

    // PORTRAIT: pitch (Y)
    public int getPortraitSecondStart() {
        // 60 + 50 = 110, and the end below gives 290 − 5 = 285, so the pitch window is 110..285.
        return PORTRAIT_FACE_NEGATIVE_START + 50;
    }

    public int getPortraitSecondEnd() {
        return PORTRAIT_FACE_NEGATIVE_END - 5;
    }

    // REVERSE LANDSCAPE: Y axis thresholds
    public int getReverseLandscapePositiveStart() {
        return REVERSE_LANDSCAPE_POSITIVE_START;
    }

    public int getReverseLandscapePositiveEnd() {
        return REVERSE_LANDSCAPE_POSITIVE_END;
    }

    public int getReverseLandscapeNegativeStart() {
        return REVERSE_LANDSCAPE_NEGATIVE_START;
    }

    public int getReverseLandscapeNegativeEnd() {
        return REVERSE_LANDSCAPE_NEGATIVE_END;
    }

    // REVERSE LANDSCAPE: X axis thresholds
    public int getReverseLandscapeSecondStart() {
        // 95 − 20 = 75 and 265 − 15 = 250 give a direct window of 75..250; the reverse portrait
        // second pair yields the same values.
        return REVERSE_LANDSCAPE_POSITIVE_START - 20;
    }

    public int getReverseLandscapeSecondEnd() {
        return REVERSE_LANDSCAPE_POSITIVE_END - 15;
    }

    // REVERSE PORTRAIT: X axis thresholds
    public int getReversePortraitPositiveStart() {
        return REVERSE_PORTRAIT_FACE_POSITIVE_START;
    }

    public int getReversePortraitPositiveEnd() {
        return REVERSE_PORTRAIT_FACE_POSITIVE_END;
    }

    public int getReversePortraitNegativeStart() {
        return REVERSE_PORTRAIT_FACE_NEGATIVE_START;
    }

    public int getReversePortraitNegativeEnd() {
        return REVERSE_PORTRAIT_FACE_NEGATIVE_END;
    }

    // REVERSE PORTRAIT: Y axis thresholds
    public int getReversePortraitSecondStart() {
        return REVERSE_PORTRAIT_FACE_POSITIVE_START - 20;
    }

    public int getReversePortraitSecondEnd() {
        return REVERSE_PORTRAIT_FACE_POSITIVE_END - 15;
    }
}
