/* Stand-in for the Google Drive Android API's SearchableField (see Drive): fields by name. */
package com.google.android.gms.drive.query;

public class SearchableField {
    public static final String TITLE = "title", MIME_TYPE = "mimeType";
}
