/*
 * Enumerates four kinds of file download, each declared with a numeric code and a display name.
 */
package app.ad;

public enum DownloadType {
    VIDEO_DOWNLOAD(1, "Video Download"),
    IMAGE_DOWNLOAD(2, "Image Download"),
    NOTIFICATION_IMAGE_DOWNLOAD(3, "Notification Image Download"),
    MRAID_IMAGE_DOWNLOAD(4, "MRAID Image Download");

    DownloadType(int code, String s) {
    }
}
