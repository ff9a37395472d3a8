/* Stand-in for the Google Drive Android API's DriveId (see Drive): a path under the drive folder. */
package com.google.android.gms.drive;

public class DriveId {
    private final String path;

    private DriveId(String path) {
        this.path = path;
    }

    public static DriveId decodeFromString(String encoded) {
        return new DriveId(encoded);
    }

    public String encodeToString() {
        return path;
    }

    public DriveFolder asDriveFolder() {
        return new Drive.Resource(this);
    }

    public DriveFile asDriveFile() {
        return new Drive.Resource(this);
    }
}
