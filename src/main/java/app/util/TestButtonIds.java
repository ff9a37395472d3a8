/*
 * Groups six non-final static string ids, each prefixed with test_, for individual player controls
 * such as skip, mute and click-through.
 */
package app.util;

public class TestButtonIds {

    // Test ids of the ad player's buttons.
    public static String skipButtonId = "test_skipButton";
    public static String replayButtonId = "test_replayButton";
    public static String muteButtonId = "test_muteButton";

    public static String submitFeedbackButtonId = "test_submitFeedbackButton";

    public static String clickThruButtonId = "test_clickThruButton";

    public static String osPlayButtonId = "test_OSPlayButton";
}
