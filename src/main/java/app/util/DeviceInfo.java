/*
 * Static helpers that report device, screen, network, app and location details, mostly as strings
 * for ad requests. Several getters return "" or false when the consent config reports a GDPR
 * restriction, and system service lookups that return null lead to "" or false instead of an
 * exception. Location tracking shares four static fields: startLocation sets the locating flag and
 * registers a network-provider listener on the main thread, the listener stores each fix in
 * lastLocation and forwards it, and stopLocationIfUnavailable or a cleared flag unregisters it.
 * The AR checks combine camera permission, an optional AR viewer module and minimum Android and
 * OpenGL ES versions.
 */
package app.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tellalin.sdk.ar.viewer.TellalinARDirector;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.api.MraidListener;
import app.AdSdk;
import app.log.FileLogger;
import b.a.e.m.AppPreferences;

public class DeviceInfo {

    /**
     * Reassigned by each location call that obtains the service, and used by the listener to
     * unregister itself.
     */
    public static LocationManager locationManager;

    /**
     * Non-null while a listener is registered; requestNetworkLocation posts no new registration
     * while it is set.
     */
    public static LocationListener locationListener;

    /**
     * Written both by listener updates and by getLastKnownLocation, so it holds whichever fix
     * arrived last.
     */
    public static Location lastLocation;

    /**
     * Set by startLocation and cleared by stopLocationIfUnavailable; the listener reads it to
     * decide whether to keep running.
     */
    public static boolean locating = false;

    public static String getAppBundleName(Context c) {
        // Returns "" under a GDPR restriction or when the package name is null.
        if (AdSdk.getInstance().getConsentConfig().isGDPRRestricted()) return "";

        String pkgName = c.getPackageName();
        return (pkgName != null ? pkgName : "");
    }

    /**
     * Get the Network Generation in string format
     *
     * @param c Application Context
     * @return generation {2G : 3G : 4G}
     */
    public static String getNetworkGeneration(Context c) {
        String result;
        try {
            //get Telephony
            TelephonyManager tMgr = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if (tMgr == null) {
                return "";
            }

            //get network generation via type
            switch (tMgr.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    result = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    result = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    result = "4G";
                    break;
                default:
                    result = "Unknown";
                    break;
            }

            //get connectivity, if wifi, change status
            ConnectivityManager conMan = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMan == null) {
                return "";
            }
            NetworkInfo netInfo = conMan.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                result = "Wifi";
            }
        } catch (Exception e) {
            // Any exception, such as a permission failure while reading the network type, gives
            // "".
            result = "";
            FileLogger.logThrowable(e);
        }
        return result;
    }

    public static String getScreenDensityX(Context c) {
        // xdpi is the physical pixel density along the X axis, returned as float text such as
        // "420.0"; without a window manager the result is "".
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowMgr = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        if (windowMgr == null) {
            return "";
        }
        windowMgr.getDefaultDisplay().getMetrics(dm);
        return dm.xdpi + "";
    }

    public static String getScreenDensityY(Context c) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowMgr = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        if (windowMgr == null) {
            return "";
        }
        windowMgr.getDefaultDisplay().getMetrics(dm);
        return dm.ydpi + "";
    }

    public static String getScreenHeight(Context c) {
        // Uses the default display's metrics, so the value follows the current orientation.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowMgr = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        if (windowMgr == null) {
            return "";
        }
        windowMgr.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels + "";
    }

    public static String getScreenWidth(Context c) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowMgr = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        if (windowMgr == null) {
            return "";
        }
        windowMgr.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels + "";
    }

    public static String getAppVersion(Context c) {
        // Returns the manifest versionName; a GDPR restriction or a failed package lookup gives
        // "".
        if (AdSdk.getInstance().getConsentConfig().isGDPRRestricted()) return "";
        String version = "";
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            version = pi.versionName;
        } catch (Exception e) {
            FileLogger.logThrowable(e);
        }
        return version;
    }

    public static boolean isExternalStorageMounted(Context c) {
        // Without WRITE_EXTERNAL_STORAGE this is false whatever the actual storage state.
        if (hasPermission(c, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String state = Environment.getExternalStorageState();
            return Environment.MEDIA_MOUNTED.equals(state);
        } else {
            return false;
        }

    }

    public static boolean canUseLocation(Context context) {
        // Either coarse or fine permission is enough, but a GDPR restriction disables location
        // regardless of permissions.
        if (AdSdk.getInstance().getConsentConfig().isGDPRRestricted()) return false;
        return hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) || hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasPermission(Context context, String permission) {
        // checkCallingOrSelfPermission checks the caller of the current IPC, or this app when no
        // IPC is in progress.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This function will return if network is connected or
     * not . . . .
     *
     * @return true or false
     */
    public static boolean isNetworkConnected(Context context) {
        // Only a connected Wi-Fi, mobile or WiMAX network returns true; other types such as
        // Ethernet, a missing service or any exception give false.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {

                if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return true;
                } else if (getSdkVersion() >= 8) {

                    if (ni.getType() == ConnectivityManager.TYPE_WIMAX) {
                        return true;
                    }
                }

            }
        } catch (Exception e) {
            FileLogger.logThrowable(e);
        }
        return false;
    }

    public static String getScreenDensityCategory(Context context) {
        // Upper bounds are inclusive: a density of 1.5 is "HDPI" and 2.625 is "XXHDPI", while 0 or
        // anything above 4.0 stays "UNKNOWN".
        float density = context.getResources().getDisplayMetrics().density;
        String densityBucket = "UNKNOWN";
        if (density > 0 && density <= 0.75f) {
            densityBucket = "LDPI";
        } else if (density > 0.75f && density <= 1.0f) {
            densityBucket = "MDPI";
        } else if (density > 1.0f && density <= 1.5f) {
            densityBucket = "HDPI";
        } else if (density > 1.5f && density <= 2.0f) {
            densityBucket = "XHDPI";
        } else if (density > 2.0f && density <= 3.0f) {
            densityBucket = "XXHDPI";
        } else if (density > 3.0f && density <= 4.0f) {
            densityBucket = "XXXHDPI";
        }

        return densityBucket;
    }

    public static void startLocation(Context context, final MraidListener listener) {
        // The flag is set before the request so that the listener, once registered, keeps
        // receiving updates instead of removing itself.
        if (canUseLocation(context)) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locating = true;
            requestNetworkLocation(context, listener);
        }
    }

    public static void stopLocationIfUnavailable(Context context) {
        // Nothing is cleared when location permission is no longer granted or no listener exists;
        // otherwise the flag is cleared, updates are removed and the shared listener is dropped.
        if (canUseLocation(context) && locationListener != null) {
            locating = false;
            try {
                if (locationManager != null) {
                    locationManager.removeUpdates(locationListener);
                }
            } catch (Exception e) {
                FileLogger.logError("Could not remove the location listener");
            }
            locationListener = null;
        }
    }

    public static void requestNetworkLocation(final Context context, final MraidListener listener) {
        try {
            if (canUseLocation(context)) {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationListener == null) {
                    // Registration is posted to the main looper because requestLocationUpdates
                    // without an explicit looper must run on a thread with one.
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void run() {
                            // Define a listener that responds to location updates
                            LocationListener locationListener = new LocationListener() {
                                public void onLocationChanged(Location location) {
                                    if (location == null) {
                                        return;
                                    }
                                    FileLogger.logInfo("onLocationChanged " + location.toString() + ":" + location.getLongitude() + location.getLatitude());
                                    setLastLocation(location);
                                    // Fixes are forwarded only while tracking is on; lastLocation
                                    // is updated either way.
                                    if (listener != null && isLocationEnabled()) {
                                        listener.onLocationChanged(location);
                                    }
                                    // Once tracking is off, the listener unregisters itself on its
                                    // next update and clears the shared reference only if it is
                                    // still the current one, so a newer listener is kept.
                                    if (!isLocating()) {
                                        try {
                                            getLocationManager().removeUpdates(this);
                                        } catch (Exception e) {
                                            FileLogger.logError("Could not remove the location listener");
                                        }
                                        if (getLocationListener() == this) {
                                            setLocationListener(null);
                                        }
                                    }
                                }

                                public void onStatusChanged(String provider, int status, Bundle extras) {
                                    FileLogger.logInfo("onStatusChanged" + provider);
                                }

                                public void onProviderEnabled(String provider) {
                                    FileLogger.logInfo("onProviderEnabled" + provider);
                                }

                                public void onProviderDisabled(String provider) {
                                    FileLogger.logInfo("onProviderDisabled" + provider);
                                }
                            };

                            // Stored before registering, because the registration call below reads
                            // the listener back through getLocationListener.
                            setLocationListener(locationListener);
                            // Register the listener with the Location Manager to receive location updates

                            try {
                                // Updates come from the network provider at most every 120000 ms
                                // (two minutes) and only after at least 500 m of movement.
                                getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 120000, 500, getLocationListener());
                            } catch (Exception e) {
                                FileLogger.logThrowable(e);
                            }

                        }
                    });
                }
            }
        } catch (Throwable e) {
            FileLogger.logErrorThrowable("Error in getting location", e);
        }

    }

    public static boolean isArCoreSupported(Context context) {
        try {
            // the AR viewer module is optional
            Class.forName("com.tellalin.sdk.ar.viewer.TellalinARDirector");
            return TellalinARDirector.getInstance().checkARCoreSupported(context);
        } catch (Throwable ex) {
            return false;
        }
    }

    public static boolean isSceneformSupported(Context context) {
        String errorMessage = null;
        // Below API 24 support is refused; otherwise the GL ES version text is parsed as a number,
        // so "3.0" fails and "3.2" passes, and a missing activity manager skips the check and
        // returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            errorMessage = "Sceneform requires Android N or later";
        } else {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                String openGlVersionString =
                        activityManager.getDeviceConfigurationInfo().getGlEsVersion();
                if (Double.parseDouble(openGlVersionString) < 3.1f) {
                    errorMessage = "Sceneform requires OpenGL ES 3.1 later";
                }
            }
        }
        if (errorMessage != null) {
            FileLogger.logError(errorMessage);
            return false;
        }
        return true;
    }

    /**
     * Returns ArCore and Sceneform support status.
     *
     * @return true if the camera permission is granted and ArCore and Sceneform are supported
     */
    public static boolean isArsEnabled(Context ctx) {
        // The checks short-circuit in order: camera permission first, then the AR module, then the
        // Android and OpenGL versions.
        if (!hasPermission(ctx, Manifest.permission.CAMERA)) {
            return false;
        }
        if (!isArCoreSupported(ctx)) {
            return false;
        }
        if (!isSceneformSupported(ctx)) {
            return false;
        }
        return true;
    }

    public static LocationManager getLocationManager() {
        return locationManager;
    }

    public static LocationListener getLocationListener() {
        return locationListener;
    }

    public static LocationListener setLocationListener(LocationListener ll) {
        // Returns the argument so a caller can assign and use it in one expression.
        locationListener = ll;
        return ll;

    }

    public static boolean isLocating() {
        return locating;
    }

    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static boolean isLocationEnabled() {
        // Reads the same flag as isLocating.
        return locating;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getOsVersion() {
        // Returns "" under a GDPR restriction, otherwise the release string.
        if (AdSdk.getInstance().getConsentConfig().isGDPRRestricted()) return "";
        final String release = android.os.Build.VERSION.RELEASE;
        return release;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static String getUdid(Context context) {
        // Delegates to the app-scoped UUID kept in AppPreferences.
        return AppPreferences.getSharedInstance(context).getAppUuid();
    }

    public static String getDeviceType(Context context) {
        // The size bits of screenLayout are masked out; LARGE or XLARGE counts as a tablet, and
        // SMALL, NORMAL or undefined sizes count as a phone.
        boolean isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        return isTablet ? "Tablet" : "Phone";
    }

    public static String getConnectionType(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Possible results are "wifi", "cell", "wimax", "unknown" for other connected types or
            // errors, "offline" when not connected, and "" without a connectivity service.
            if (connectivityManager == null) {
                return "";
            }
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

            if (ni != null && ni.isConnected()) {

                if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "wifi";
                } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return "cell";
                } else if (DeviceInfo.getSdkVersion() >= 8) {

                    if (ni.getType() == ConnectivityManager.TYPE_WIMAX) {
                        return "wimax";
                    }
                }
                return "unknown";

            } else {
                return "offline";
            }
        } catch (Throwable e) {
            FileLogger.logThrowable(e);
        }
        return "unknown";
    }

    public static String getAddress(Context context, Location location) {
        // Returns "{}" when the location is null, the geocoder finds nothing or throws; only the
        // first result is used, and null address parts are left out because JSONObject.put with a
        // null value stores no key.
        JSONObject addressJson = new JSONObject();
        try {
            if (location != null) {
                List<Address> addresses;
                addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    if (address != null) {
                        addressJson.put("pin", address.getPostalCode());
                        addressJson.put("country", address.getCountryName());
                        addressJson.put("countryCode", address.getCountryCode());
                        addressJson.put("state", address.getAdminArea());
                        addressJson.put("city", address.getLocality());
                        addressJson.put("locality", address.getSubLocality());
                        addressJson.put("area", address.getSubAdminArea());
                        FileLogger.logInfo(address.toString());
                        FileLogger.logInfo(addressJson.toString());

                    }
                }
            }
        } catch (Exception e) {
            FileLogger.logThrowable(e);
        }
        return addressJson.toString();
    }

    public static String getCarrierName(Context context) {
        // Returns "" when no telephony service exists or the operator name is null.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return "";
        }
        String carrierName = manager.getNetworkOperatorName();
        return carrierName != null ? carrierName : "";
    }

    @SuppressLint("MissingPermission")
    public static Location getLastKnownLocation(Context context) {
        try {
            if (canUseLocation(context)) {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    try {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception e) {
                        FileLogger.logThrowable(e);
                    }
                    if (lastLocation != null) {
                        FileLogger.logInfo("Last Location " + lastLocation.toString() + ":" + " Longitude: " + lastLocation.getLongitude() + " Latitude: " + lastLocation.getLatitude());
                    }
                }
            } else {
                return null;
            }

        } catch (Throwable e) {
            FileLogger.logErrorThrowable("Error in getting location", e);
        }
        return lastLocation;
    }

    public static Location setLastLocation(Location l) {
        lastLocation = l;
        return l;
    }

    public static String getBatteryLevel(Context c) {
        String battery;
        Intent batteryIntent = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Without a battery intent level and scale are both 0, and 0f/0f is NaN, which the int
        // cast turns into "0"; level 45 over scale 100 gives "45".
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : 0;
        battery = String.valueOf((int) (((float) level / (float) scale) * 100.0f));
        return battery;
    }

    public static String getDeviceModel() {
        // A model already starting with the manufacturer is used alone; maker "abc" with model
        // "X1" gives "Abc X1", and model "abc X1" also gives "Abc X1".
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String capitalize(String s) {
        // A null or empty string gives "", and only the first character is upper-cased, so "abc"
        // becomes "Abc".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getScreenResolution() {
        // Uses the system resources rather than an app context, giving width, a capital X and
        // height, for example "1080X2400".
        return (Resources.getSystem().getDisplayMetrics().widthPixels + "X" + Resources.getSystem().getDisplayMetrics().heightPixels);
    }
}
