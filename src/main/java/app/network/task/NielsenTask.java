/*
 * Sends a measurement tag as a GET request whose target URL and query values come from a
 * MoatAdParams instance. getUrl accepts the level-2 value only when it is a non-empty HTTP URL.
 * getParams assembles the query from the params' levels and slicers, the device type, the stored
 * consent value, the OS version, the opt-out flag and a timestamp. Both builders catch exceptions,
 * log them and return "". onPostExecute only logs whether a non-empty response came back.
 */
package app.network.task;

import android.content.Context;
import android.content.res.Configuration;

import java.sql.Timestamp;

import app.ads.moat.MoatAdParams;
import app.log.FileLogger;
import app.util.DeviceInfo;
import app.util.HttpUtils;
import app.util.ValidationUtils;
import app.AdSdk;
import b.a.e.m.AppPreferences;

/**
 * AsyncRequestTask implementation to send nielsen tag
 */
public final class NielsenTask extends AsyncRequestTask<String> {

    public MoatAdParams params;

    public NielsenTask(Context context, MoatAdParams params) {
        super(context);
        this.params = params;
    }

    /**
     * Under GDPR restriction this returns "", so the device-group parameter is sent as "devgrp,"
     * with no value.
     */
    public static String getDeviceType(Context context) {
        if (AdSdk.getInstance().getConsentConfig().isGDPRRestricted()) {
            return "";
        }
        // The mask isolates the screen-size bucket. Android orders the buckets small < normal <
        // large < xlarge, so large and xlarge give "TAB", while smaller or undefined (0) sizes
        // give "PHN".
        final int screenSizeBitFlag = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (screenSizeBitFlag >= Configuration.SCREENLAYOUT_SIZE_LARGE) ? "TAB" : "PHN";
    }

    @Override
    public String getParams() {
        String apiParams = "";
        try {
            // Values are concatenated as they are, with no URL encoding. A null params makes this
            // throw, so the catch leaves apiParams as "".
            apiParams = "?ci=" + params.getLevel3() +
                    "&am=3" +
                    "&at=view" +
                    "&rt=banner" +
                    "&st=image" +
                    "&ca=" + params.getLevel4() +
                    "&cr=" + params.getSlicer2() +
                    "&pc=" + params.getSlicer1() +
                    "&ce=adnet" +
                    "&c7=osgrp,ANDROID" +
                    "&c8=devgrp," + getDeviceType(context) +
                    "&c9=devid," + AppPreferences.getSharedInstance(context).getGdprConsent() +
                    "&c10=plt,MBL" +
                    "&c12=apv,8.0.0" +
                    "&c13=asid," + params.getLevel1() +
                    "&c14=osver," + DeviceInfo.getOsVersion() +
                    "&uoo=" + isOptOut() +
                    "&r=" + getTimestamp();
        } catch (Exception e) {
            FileLogger.logInfo("failed to create parameters for sending nielsen tag");
        }
        return apiParams;
    }

    public final String getTimestamp() {
        // Timestamp.toString has the form "yyyy-mm-dd hh:mm:ss.f..."; removing the space gives
        // "yyyy-mm-ddhh:mm:ss.f...", which keeps the query free of spaces.
        return new Timestamp(System.currentTimeMillis()).toString().replace(" ", "");
    }

    /**
     * The value sent as the opt-out flag is the user's limit-ad-tracking choice.
     */
    public final boolean isOptOut() {
        return AppPreferences.getSharedInstance(context).isLimitedTracking();
    }

    @Override
    public String getUrl() {
        String url = "";
        try {
            // A level-2 value that is empty or not an HTTP URL leaves url as "".
            if (ValidationUtils.isNonEmpty(params.getLevel2()) && HttpUtils.isHttpUrl(params.getLevel2())) {
                url = params.getLevel2();
            }
        } catch (Exception e) {
            FileLogger.logInfo("failed to create url for sending nielsen tag");
        }
        return url;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String parseResponse(String response) {
        return response;
    }

    @Override
    public void onPostExecute(String result) {
        // Success is judged only by a non-empty response body.
        FileLogger.logInfo(ValidationUtils.isNonEmpty(result) ? "successfully sent nielsen tag!" : "failed to send nielsen tag!");
    }
}
