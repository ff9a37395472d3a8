/* Stand-in for the Google Drive Android API's DriveId: see Drive. */
package com.google.android.gms.drive;

public class DriveId {
    private final String encoded;

    private DriveId(String encoded) {
        this.encoded = encoded;
    }

    public static DriveId decodeFromString(String encoded) {
        return new DriveId(encoded);
    }

    public String encodeToString() {
        return encoded;
    }

    public DriveFolder asDriveFolder() {
        return new Drive.Resource(this);
    }

    public DriveFile asDriveFile() {
        return new Drive.Resource(this);
    }
}
