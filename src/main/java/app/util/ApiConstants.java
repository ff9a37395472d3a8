/*
 * Holds static, non-final endpoint strings, a test play id and two request codes.
 */
package app.util;

/*
Endpoints and related constants
 */
public class ApiConstants {

    public static String testPlayId = "testplay";
    public static String baseUrl = "https://video.adserver.example/api/";

    /**
     * Concatenated once when the class initializes, so reassigning baseUrl later does not change
     * this value.
     */
    public static String adNetworksUrl = baseUrl + "AdNetworksV3?";

    public static int requestCodeOne = 1013;
    public static int requestCodeTwo = 1014;

}
