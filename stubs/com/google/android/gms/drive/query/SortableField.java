/* Stand-in for the Google Drive Android API's SortableField (see Drive): fields by name. */
package com.google.android.gms.drive.query;

public class SortableField {
    public static final String TITLE = "title";
}
