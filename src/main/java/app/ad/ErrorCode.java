/*
 * Lists the SDK's error conditions, each pairing a two-character numeric code with a
 * human-readable message; toString joins the two for display and logging.
 */
package app.ad;

/**
 * Error Codes
 */
public enum ErrorCode {

    /**
     * Codes run from "01" to "23" in declaration order, one per constant with no repeats; they are
     * strings, so the leading zero is kept.
     */
    ERROR_NO_CONNECTION("01", "Problem connecting to the internet. Please Check your Internet connection."),
    ERROR_MISSING_PERMISSION("02", "Mandatory Permissions Absent"),
    ERROR_INVALID_APP_DETAIL("03", "Incorrect app-id/security-key"),
    ERROR_INVALID_DATA("04", "Incorrect Response"),

    ERROR_OFFER_TABLE_UPDATE("05", "Failed To Update Offer Table !!"),
    ERROR_OFFER_TABLE_INSERT("06", "Failed To Insert Into Offer Table !!"),
    ERROR_NOTIFICATION_TABLE_INSERT("07", "Failed To Insert Into Notification Table !!"),
    ERROR_DATABASE_OPEN("08", "Failed To Open Database !!"),

    ERROR_SERVER("09", "Internal Server Error."),
    ERROR_UNKNOWN("10", "Unknown Error."),
    ERROR_CONNECTION("11", "Could Not Connect To Server."),

    ERROR_DOWNLOAD_CANCELLED("12", "Cancelled Download File."),

    ERROR_INVALID_URL("13", "Incorrect Request Url"),
    ERROR_DOWNLOAD_INVALID_FILE("14", "Incorrect Local File Url"),
    ERROR_CREATE_FILE("15", "Could Not Create File."),
    ERROR_CREATE_VAST("16", "Vast Ad Creation Failed"),

    ERROR_INVALID_OFFER("17", "Invalid offer id"),
    ERROR_NO_ADNETWORK("18", "Ad Networks Not Enabled"),
    ERROR_NO_CAMPAIGN("19", "No Campaign Available"),
    ERROR_INVALID_CAMPAIGN_OUTSTREAM("20", "Offer not suitable for OutStream"),
    ERROR_INVALID_CAMPAIGN_360("21", "Offer not suitable for 360"),
    ERROR_INVALID_CONTEXT("22", "Context not set"),
    ERROR_INVALID_CAMPAIGN_NATIVE("23", "Offer not suitable for Native");

    /**
     * Both fields are public and final, so callers may read them directly and they never change
     * after construction.
     */
    public final String code;
    public final String message;

    ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Returns only the message text, without the code.
     */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // For ERROR_INVALID_APP_DETAIL this gives "Error Code 03 : Incorrect app-id/security-key
        // ", trailing space included.
        return "Error Code " + code + " : " + message + " ";
    }
}
