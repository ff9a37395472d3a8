/* Stand-in for the Google Drive Android API's Filters (see Drive): a filter is a field and its value. */
package com.google.android.gms.drive.query;

public class Filters {
    public static String[] eq(String field, String value) {
        return new String[]{field, value};
    }
}
