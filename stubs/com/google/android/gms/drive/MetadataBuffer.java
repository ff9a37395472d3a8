/* Stand-in for the Google Drive Android API's MetadataBuffer: see Drive. */
package com.google.android.gms.drive;

public class MetadataBuffer extends java.util.ArrayList<Metadata> {
}
