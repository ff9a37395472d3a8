/*
 * Collects client details (user id, app name and version, device model, OS version, locale,
 * carrier and time zone) as a serializable bean with plain getters and setters. No value is
 * checked or derived; each setter stores exactly what it gets, null included.
 */
package b.a.e.m;

import java.io.Serializable;
import java.util.TimeZone;

public class ClientInfo
        implements Serializable {
    public String appName;
    public String appVersion;
    public String carrier;
    public String deviceModel;
    public String locale;
    public String osVersion;
    /**
     * Taken from TimeZone.getDefault() when the object is built, so a later change of the device
     * zone is not reflected unless setTimeZone is called.
     */
    public TimeZone timeZone;
    public String userId;

    /**
     * Every string starts empty rather than null, so getters return non-null until a setter stores
     * null.
     */
    public ClientInfo() {
        this.userId = "";
        this.appName = "";
        this.appVersion = "";
        this.deviceModel = "";
        this.osVersion = "";
        this.locale = "";
        this.timeZone = TimeZone.getDefault();
        this.carrier = "";
    }

    public String getAppName() {
        return this.appName;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getCarrier() {
        return this.carrier;
    }

    public String getDeviceModel() {
        return this.deviceModel;
    }

    public String getLocale() {
        return this.locale;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public String getUserId() {
        return userId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
