/*
 * Declares a receiver for permission request results, keyed by request code.
 */
package app.devicemonitor;

public interface AdImageRequest {
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] result);

}
