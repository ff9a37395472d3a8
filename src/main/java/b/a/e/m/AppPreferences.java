/*
 * Persists SDK settings as keyed values in the app's default SharedPreferences. Most getters read
 * one key with a fixed fallback, and most setters write that key through apply(), so later reads
 * see the new value at once while it reaches disk in the background. One shared instance is made
 * by the first getInstance call. Blocked categories are stored as a raw JSON array string and
 * parsed again on every call to getBlockedCategories or hasBlockedCategory. Several setters drop
 * null, empty or non-positive input, leaving the earlier value or the getter's default in place.
 */
package b.a.e.m;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.AdSdk;
import app.log.FileLogger;
import app.util.CommonUtils;
import app.util.ValidationUtils;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings backed by the default SharedPreferences; only limitedTracking and gdprConsent live
 * just in memory and reset with a new process.
 */
public class AppPreferences {
    /**
     * Set by the first getInstance call and reused afterwards; being public and non-final, it can
     * also be replaced or cleared directly.
     */
    public static AppPreferences instance;
    /**
     * Starts empty and is read through getGdprConsent, which may hide it.
     */
    public String gdprConsent;
    /**
     * The app's default preferences file for the given context; every persisted key in this class
     * goes through it.
     */
    public final SharedPreferences prefs;
    public boolean limitedTracking;

    /**
     * Public, so a separate instance can be built beside the shared one; both use the same default
     * preferences file but keep their own in-memory consent and tracking values.
     */
    public AppPreferences(Context context) {
        this.limitedTracking = false;
        this.gdprConsent = "";
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Builds the instance only while the field is null; the context passed on any later call is
     * not used.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null)
            instance = new AppPreferences(context);
        return instance;
    }

    /**
     * Same result as getInstance.
     */
    public static AppPreferences getSharedInstance(Context context) {
        return getInstance(context);
    }

    public final void setAppUuid(String uuid) {
        this.prefs.edit().putString("app_uuid", uuid).apply();
    }

    // Generates and stores a new UUID when none is saved yet
    public String getAppUuid() {
        String stored = this.prefs.getString("app_uuid", "");
        String uuid = stored;
        // A stored value that CommonUtils.isValidString rejects is replaced, so after this call
        // the stored key and the returned value agree and later calls return the same id.
        if (!CommonUtils.isValidString(stored)) {
            uuid = UUID.randomUUID().toString();
            setAppUuid(uuid);
        }
        return uuid;
    }

    public int getBackDisableFlag() {
        return this.prefs.getInt("back_disable_flag", 0);
    }

    public String getBackgroundColor() {
        return this.prefs.getString("background_color", "#00000000");
    }

    // Comma-separated codes of the stored blocked categories
    public String getBlockedCategories() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            String json = this.prefs.getString("blocked_category", "");
            if (ValidationUtils.isNonEmpty(json)) {
                // Expects a JSON array of objects; for example [{"code":"a"},{"code":"b"}] gives
                // "a,b". Entries that are not objects are skipped, and an object without a code
                // adds an empty item.
                JSONArray array = new JSONArray(json);
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        if (object != null) {
                            stringBuilder.append(object.optString("code"));
                            stringBuilder.append(",");
                        }
                    }
                }
            }
            // Removes the trailing comma left by the loop; when nothing was appended the builder
            // is empty and nothing is removed.
            if (stringBuilder.length() > 0)
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        } catch (Throwable throwable) {
            FileLogger.logThrowable(throwable);
        }
        return stringBuilder.toString();
    }

    public String getBorderImageUrl() {
        return this.prefs.getString("border_image_url", "");
    }

    public String getBranding() {
        return this.prefs.getString("branding", "");
    }

    public int getCategoryFetchInterval() {
        return this.prefs.getInt("category_fetch_interval", 0);
    }

    public String getCloseButtonUrl() {
        return this.prefs.getString("close_button_url", "");
    }

    public int getCollectFeedback() {
        return this.prefs.getInt("collect_feedback", 0);
    }

    public String getFeedbackHtmlPath() {
        return this.prefs.getString("feedback_html_path", "");
    }

    public String getFrame9SliceParams() {
        return this.prefs.getString("frame_9_slice_params", "");
    }

    public String getGestureDataZipUrl() {
        return this.prefs.getString("gesture_data_zip_url", "");
    }

    public int getGestureFetchInterval() {
        return this.prefs.getInt("gesture_fetch_interval", 86400);
    }

    public String getHtmlWrapperPath() {
        return this.prefs.getString("html_wrapper_path", "");
    }

    public String getIncentMessage() {
        return this.prefs.getString("incent_message", "");
    }

    public long getLastCategoryFetched() {
        return this.prefs.getLong("last_category_fetched", 0L);
    }

    /**
     * 1 once the server's apps list has been fetched and stored, 0 before.
     */
    public int getAppListStatus() {
        // Any positive stored time gives 1; the 0 default (nothing stored) or a negative value
        // gives 0.
        return getLastCategoryFetched() > 0 ? 1 : 0;
    }

    public long getLastCategoryFetchedAt() {
        return this.prefs.getLong("last_category_fetched_at", 0L);
    }

    public long getLastGestureFetched() {
        return this.prefs.getLong("last_gesture_fetched", 0L);
    }

    public String getLearnmoreMessage() {
        return this.prefs.getString("learnmore_message", "");
    }

    public String getMaxCachedVideos() {
        // Kept as a string, not an int, with "3" as the fallback.
        return this.prefs.getString("max_cached_videos", "3");
    }

    public String getMraidAndroidPath() {
        return this.prefs.getString("mraid_android_path", "");
    }

    public String getOmJsServicePath() {
        return this.prefs.getString("om_js_service_path", "");
    }

    public String getPadding() {
        return this.prefs.getString("padding", "");
    }

    public int getRefreshRateInDays() {
        return this.prefs.getInt("refresh_rate_in_days", 0);
    }

    public int getShowMute() {
        return this.prefs.getInt("show_mute", 0);
    }

    public String getSkipConfirmMessage() {
        return this.prefs.getString("skip_confirm_message", "");
    }

    public String getSkipConfirmNoLabel() {
        return this.prefs.getString("skip_confirm_no_label", "");
    }

    public int getSkipConfirmShowDialog() {
        return this.prefs.getInt("skip_confirm_show_dialog", 0);
    }

    public String getSkipConfirmTimerMessage() {
        return this.prefs.getString("skip_confirm_timer_message", "");
    }

    public String getSkipConfirmYesLabel() {
        return this.prefs.getString("skip_confirm_yes_label", "");
    }

    public int getVideoCacheTtl() {
        return this.prefs.getInt("video_cache_ttl", 3);
    }

    public int getViewablityPauseDuration() {
        return this.prefs.getInt("viewablity_pause_duration", 120);
    }

    public String getViewabilityText() {
        return this.prefs.getString("viewability_text", "Video Paused");
    }

    public int getHttpTimeout() {
        // In milliseconds, as written by setHttpTimeout; 15000 is returned when nothing has been
        // stored.
        return this.prefs.getInt("http_timeout", 15000);
    }

    // Matches the given names against both code and label of each blocked category
    public boolean hasBlockedCategory(List<String> categories) {
        try {
            String json = this.prefs.getString("blocked_category", "");
            if (ValidationUtils.isNonEmpty(json)) {
                JSONArray array = new JSONArray(json);
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        if (object != null) {
                            String code = object.optString("code");
                            String label = object.optString("label");
                            // Stored code and label are lowercased but the given names are not, so
                            // only lowercase list entries can match; for example code "News"
                            // matches "news" but not "News".
                            if (categories.contains(code.toLowerCase()))
                                return true;
                            if (categories.contains(label.toLowerCase()))
                                return true;
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            // Malformed JSON, or a null list once an object entry is reached, ends here logged,
            // and the method returns false.
            FileLogger.logThrowable(throwable);
        }
        return false;
    }

    public boolean isAppInstallTrackerFired() {
        return this.prefs.getBoolean("app_install_tracker_fired", false);
    }

    public boolean isLimitedTracking() {
        return this.limitedTracking;
    }

    public boolean isTrackViewability() {
        return this.prefs.getBoolean("track_viewability", false);
    }

    public void setAppInstallTrackerFired(boolean fired) {
        // Persisted, unlike the in-memory flags, so a tracker marked fired stays marked across
        // launches until set back to false.
        this.prefs.edit().putBoolean("app_install_tracker_fired", fired).apply();
    }

    public void setBackDisableFlag(int flag) {
        this.prefs.edit().putInt("back_disable_flag", flag).apply();
    }

    public void setBackgroundColor(String color) {
        // Null or empty colors are ignored, so the stored or default color stays.
        if (ValidationUtils.isNonEmpty(color))
            this.prefs.edit().putString("background_color", color).apply();
    }

    public void setBlockedCategory(String json) {
        this.prefs.edit().putString("blocked_category", json).apply();
    }

    public void setBorderImageUrl(String url) {
        this.prefs.edit().putString("border_image_url", url).apply();
    }

    public void setBranding(String branding) {
        this.prefs.edit().putString("branding", branding).apply();
    }

    public void setCategoryFetchInterval(int interval) {
        // Zero or negative intervals are ignored and the stored value, default 0, stays.
        if (interval > 0)
            this.prefs.edit().putInt("category_fetch_interval", interval).apply();
    }

    public void setCloseButtonUrl(String url) {
        this.prefs.edit().putString("close_button_url", url).apply();
    }

    public void setCollectFeedback(int collectFeedback) {
        this.prefs.edit().putInt("collect_feedback", collectFeedback).apply();
    }

    public void setFeedbackHtmlPath(String path) {
        this.prefs.edit().putString("feedback_html_path", path).apply();
    }

    public void setFrame9SliceParams(String params) {
        this.prefs.edit().putString("frame_9_slice_params", params).apply();
    }

    public void setGdprConsent(String consent) {
        // Null leaves the previous consent in place; an empty string does clear it.
        if (consent != null)
            this.gdprConsent = consent;
    }

    public void setGestureDataZipUrl(String url) {
        this.prefs.edit().putString("gesture_data_zip_url", url).apply();
    }

    public void setGestureFetchInterval(int interval) {
        // Zero or negative intervals are ignored, keeping the stored value or the getter's
        // default.
        if (interval > 0)
            this.prefs.edit().putInt("gesture_fetch_interval", interval).apply();
    }

    public void setHtmlWrapperPath(String path) {
        this.prefs.edit().putString("html_wrapper_path", path).apply();
    }

    // Given in seconds, stored in milliseconds
    public void setHttpTimeout(int seconds) {
        // For example 15 becomes 15000, the getter's default; the int product wraps for inputs
        // above 2147483 seconds.
        this.prefs.edit().putInt("http_timeout", seconds * 1000).apply();
    }

    public void setIncentMessage(String message) {
        this.prefs.edit().putString("incent_message", message).apply();
    }

    public void setLastCategoryFetched(long time) {
        // getAppListStatus reads this same key, so storing 0 makes it report 0 again.
        this.prefs.edit().putLong("last_category_fetched", time).apply();
    }

    public void setLastCategoryFetchedAt(long time) {
        this.prefs.edit().putLong("last_category_fetched_at", time).apply();
    }

    public void setLastGestureFetched(long time) {
        this.prefs.edit().putLong("last_gesture_fetched", time).apply();
    }

    public void setLearnmoreMessage(String message) {
        this.prefs.edit().putString("learnmore_message", message).apply();
    }

    public void setMaxCachedVideos(String maxCachedVideos) {
        // Values CommonUtils.isValidString rejects are ignored, keeping the stored count or "3".
        if (CommonUtils.isValidString(maxCachedVideos))
            this.prefs.edit().putString("max_cached_videos", maxCachedVideos).apply();
    }

    public void setMraidAndroidPath(String path) {
        this.prefs.edit().putString("mraid_android_path", path).apply();
    }

    public void setOmJsServicePath(String path) {
        this.prefs.edit().putString("om_js_service_path", path).apply();
    }

    public void setPadding(String padding) {
        this.prefs.edit().putString("padding", padding).apply();
    }

    public void setRefreshRateInDays(int days) {
        // Zero or negative day counts are ignored and the stored value, default 0, stays.
        if (days > 0)
            this.prefs.edit().putInt("refresh_rate_in_days", days).apply();
    }

    public void setShowMute(int showMute) {
        this.prefs.edit().putInt("show_mute", showMute).apply();
    }

    public void setSkipConfirmMessage(String message) {
        this.prefs.edit().putString("skip_confirm_message", message).apply();
    }

    public void setSkipConfirmNoLabel(String label) {
        this.prefs.edit().putString("skip_confirm_no_label", label).apply();
    }

    public void setSkipConfirmShowDialog(int showDialog) {
        this.prefs.edit().putInt("skip_confirm_show_dialog", showDialog).apply();
    }

    public void setSkipConfirmTimerMessage(String message) {
        this.prefs.edit().putString("skip_confirm_timer_message", message).apply();
    }


    public void setSkipConfirmYesLabel(String label) {
        this.prefs.edit().putString("skip_confirm_yes_label", label).apply();
    }


    public void setLimitedTracking(boolean limitedTracking) {
        this.limitedTracking = limitedTracking;
    }

    public void setTrackViewability(boolean trackViewability) {
        this.prefs.edit().putBoolean("track_viewability", trackViewability).apply();
    }

    public void setVideoCacheTtl(int ttl) {
        this.prefs.edit().putInt("video_cache_ttl", ttl).apply();
    }

    public void setViewabilityText(String text) {
        this.prefs.edit().putString("viewability_text", text).apply();
    }

    public void setViewablityPauseDuration(int duration) {
        this.prefs.edit().putInt("viewablity_pause_duration", duration).apply();
    }


    public void setThirdPartyUserId(String userId) {
        this.prefs.edit().putString("third_party_user_id", userId).apply();
    }


    public void setVpaidBackgroundImage(String image) {
        this.prefs.edit().putString("vpaid_background_image", image).apply();
    }

    public void setVpaidHtmlWrapperPath(String path) {
        this.prefs.edit().putString("vpaid_html_wrapper_path", path).apply();
    }

    public String getGdprConsent() {
        // When the SDK's consent config reports GDPR restriction, an empty string is returned
        // whatever was set; the field is left untouched and is returned again once that check is
        // false.
        if (AdSdk.getInstance().getConsentConfig().isGDPRRestricted())
            return "";
        return this.gdprConsent;
    }

    public String getThirdPartyUserId() {
        return this.prefs.getString("third_party_user_id", "");
    }
    public String getVpaidHtmlWrapperPath() {
        return this.prefs.getString("vpaid_html_wrapper_path", "");
    }
}
