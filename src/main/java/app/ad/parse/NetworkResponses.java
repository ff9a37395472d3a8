/*
 * Turns the mediation server's JSON reply into AdRecord entries and AdNetwork instances, and
 * registers the tracker endpoints that the reply carries. parseNetworkResponse applies SDK
 * settings, checks the status and reads the ordered "Networks" array nested in the "others"
 * string. It then hands the top-level "trackers" string to setupTrackers, which stores one
 * HttpRequest per endpoint name in ConfigRegistry through registerTracker. createNetworks turns
 * the records, in list order, into network objects through createNetwork and drops any record
 * whose network cannot be built. parseStringMap is a standalone helper that flattens a JSON object
 * into string pairs.
 */
package app.ad.parse;

import android.content.Context;

import app.ConfigRegistry;
import app.AdSdk;
import app.ad.ErrorCode;
import b.a.e.m.HttpRequest;
import b.a.e.m.AppPreferences;
import app.log.FileLogger;
import app.model.AdRecord;
import app.model.HouseAdNetwork;
import app.network.task.HttpMethod;
import app.util.CommonUtils;
import app.util.ValidationUtils;

import app.exception.SdkException;

import com.tellalin.sdk.adnetworks.AdNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkResponses {

    /**
     * Builds one network for a record. Type "S2S" always yields an initialised HouseAdNetwork. Any
     * other type needs a "className" extra naming an AdNetwork implementation, which is loaded and
     * created by reflection. Returns null when the class name is missing or empty, or when
     * loading, creating or casting fails; every Throwable thrown there is caught and logged.
     */
    public static AdNetwork createNetwork(Context context, AdRecord adRecord) {
        FileLogger.logInfo("creating new network!");

        if ("S2S".equals(adRecord.getType())) {
            AdNetwork network = new HouseAdNetwork();
            network.initNetwork(context, adRecord);
            return network;
        } else {

            AdNetwork tempAdNetwork;

            String CLASSNAME = "";
            try {
                if (adRecord.getExtras() != null && adRecord.getExtras().containsKey("className")) {
                    CLASSNAME = (String) adRecord.getExtras().get("className");
                }
                if (CommonUtils.isValidString(CLASSNAME)) {
                    tempAdNetwork = (AdNetwork) Class.forName(CLASSNAME).newInstance();

                    // The reflective path initialises with the SDK's stored context, not the
                    // context argument. If that context is null, the network is returned
                    // uninitialised, and callers that test isInitialised, as AdCacheManager does,
                    // will skip it.
                    if (AdSdk.getInstance().getContext() != null) {
                        tempAdNetwork.initNetwork(AdSdk.getInstance().getContext(), adRecord);
                    }

                    return tempAdNetwork;
                }
            } catch (Throwable th) {
                FileLogger.logErrorThrowable("Could not instantiate class", th);
            }

        }

        return null;
    }

    /**
     * Parses a raw mediation response into records kept in server order, so a record's list
     * position is its network's priority. Empty or invalid data yields an empty list. Malformed
     * JSON, an unparsable "others" string, a status other than "1" or a missing "Networks" array
     * all throw.
     */
    public static List<AdRecord> parseNetworkResponse(Context context1, String data) throws Exception {
        List<AdRecord> adRecordList = new ArrayList<AdRecord>();
        JSONObject obj;
        int index = 0;
        JSONObject othersJson = null;

        FileLogger.logInfo("Network response is " + data);

        if (!CommonUtils.isValidString(data)) {
            return adRecordList;
        }

        obj = new JSONObject(data);

        String status = obj.optString("status");
        String message = obj.optString("message");
        String others = obj.optString("others");

        // Settings are applied before the status and "others" checks, so they take effect even
        // when this method then throws.
        AdResponseParser.applySettings(context1, obj, false);

        try {
            // "others" is itself a JSON document carried as a string. optString returns an empty
            // string when the key is absent, which fails to parse here and becomes an invalid-data
            // SdkException.
            othersJson = new JSONObject(others);
        } catch (Exception e) {
            FileLogger.logErrorThrowable("Invalid Network Response." + message + " details " + others, e);
            throw new SdkException(ErrorCode.ERROR_INVALID_DATA.toString() + message);
        }

        if (!"1".equalsIgnoreCase(status)) {
            throw new SdkException("Network Request Failed" + message);
        }

        JSONArray othersJsonArray = othersJson.optJSONArray("Networks");

        if (othersJsonArray == null) {
            FileLogger.logInfo("No Network In Mediation Response");
            throw new SdkException(ErrorCode.ERROR_NO_ADNETWORK.toString());
        }

        // Each element is handled in its own try, so one bad entry is logged and skipped while
        // later priorities are still read.
        for (; index < othersJsonArray.length(); index++) {

            try {    // Check if another network config exists at current level

                JSONObject networkConfig = othersJsonArray.optJSONObject(index);
                AdRecord adRecord;
                if (networkConfig != null) {
                    // We'll get NetworkName
                    String name = networkConfig.keys().next();
                    FileLogger.logDebug("Network name " + name);
                    String integration_type;
                    String id;
                    String customData;
                    String timeoutValue;

                    // If the value under the name is not an object, this is null, and the
                    // following optString call throws into the per-entry handler.
                    JSONObject networkAttribs = networkConfig.optJSONObject(name);

                    integration_type = networkAttribs.optString("integration_type").trim();
                    id = networkAttribs.optString("id").trim();

                    customData = networkAttribs.optString("custom_data").trim();
                    timeoutValue = networkAttribs.optString("timeout", "").trim();

                    adRecord = new AdRecord(name, integration_type, id, customData);
                    // network_type falls back to 2 when it is absent or not numeric; incent and
                    // non_incent below fall back to 0.
                    adRecord.setStatus(networkAttribs.optInt("network_type", 2));
                    adRecordList.add(adRecord);

                    // The timeout is given in seconds and stored in milliseconds, e.g. "30"
                    // becomes 30000. A non-numeric value throws NumberFormatException, which the
                    // per-entry handler catches.
                    if (CommonUtils.isValidString(timeoutValue))
                        adRecord.setTimestamp(Long.parseLong(timeoutValue) * 1000);

                    adRecord.setRewardedCap(networkAttribs.optInt("incent", 0));
                    adRecord.setDefaultCap(networkAttribs.optInt("non_incent", 0));
                    // The type check ignores case; only S2S records carry a request URL, which is
                    // stored as the campaign id.
                    if (integration_type.equalsIgnoreCase("S2S"))
                        adRecord.setCampaignId(networkAttribs.optString("requestUrl", "").trim());
                } else {
                    FileLogger.logInfo("No Network At Priority" + index);
                }
            } catch (Exception ex) {
                FileLogger.logErrorThrowable("Discarding network at " + index, ex);
            }
        }
        // Trackers sit at the top level of the response, not inside "others", and are registered
        // only after every network entry has been read.
        String trackers = obj.optString("trackers").trim();
        if (ValidationUtils.isNonEmpty(trackers)) {
            setupTrackers(trackers, context1);
        }


        return adRecordList;
    }

    /**
     * Creates List of AdNetwork from the list of Ad-records, skipping records whose network could not be created
     *
     * @param context       application-context
     * @param adRecordList list of Ad-record
     * @return List of AdNetwork
     */
    public static List<AdNetwork> createNetworks(Context context, List<AdRecord> adRecordList) {
        List<AdNetwork> networkList = new ArrayList<AdNetwork>();

        for (int index = 0; index < adRecordList.size(); index++) {
            AdNetwork adNetwork = createNetwork(context, adRecordList.get(index));
            // If the network is created, add it in arraylist
            if (adNetwork != null)
                networkList.add(adNetwork);
        }

        return networkList;
    }

    /**
     * Flattens a JSON object into a map of string values, e.g. {"a":1,"b":"x"} gives a→"1" and
     * b→"x". Invalid or empty input is logged and yields an empty map instead of an exception.
     */
    public static Map<String, String> parseStringMap(String result) {
        Map<String, String> map = new HashMap<String, String>();
        JSONObject data;
        Iterator<?> keys;
        String key;

        if (CommonUtils.isValidString(result)) {
            try {
                data = new JSONObject(result);

                keys = data.keys();

                while (keys.hasNext()) {
                    key = keys.next().toString();

                    map.put(key, data.optString(key, ""));
                }
            } catch (Exception e) {
                FileLogger.logThrowable(e);
            }
        }

        return map;
    }

    /**
     * Registers each known tracker endpoint by name; names missing from the JSON are skipped by
     * registerTracker. Parse errors are logged, not thrown, so a malformed string registers
     * nothing and leaves the refresh rate unchanged.
     */
    public static void setupTrackers(String trackersJson, Context context) {
        JSONObject trackersObj;

        try {
            trackersObj = new JSONObject(trackersJson);

            registerTracker("session_tracker", trackersObj.optJSONObject("session_tracker"), context);
            registerTracker("iga_tracker", trackersObj.optJSONObject("iga_tracker"), context);
            registerTracker("network_event_tracker", trackersObj.optJSONObject("network_event_tracker"), context);
            registerTracker("failed_tracker", trackersObj.optJSONObject("failed_tracker"), context);
            registerTracker("submit_feedback", trackersObj.optJSONObject("submit_feedback"), context);
            registerTracker("app_install_tracker", trackersObj.optJSONObject("app_install_tracker"), context);
            registerTracker("gratification_tracker", trackersObj.optJSONObject("gratification_tracker"), context);
            registerTracker("get_categories", trackersObj.optJSONObject("get_categories"), context);
            registerTracker("post_categories_count", trackersObj.optJSONObject("post_categories_count"), context);

            JSONObject getAppsListAPI = trackersObj.optJSONObject("get_apps_list");
            registerTracker("get_apps_list", getAppsListAPI, context);

            // The apps-list refresh interval is stored with its endpoint. Without that endpoint
            // the interval is reset to 0, and a missing refresh_rate_in_days field also gives 0.
            if (getAppsListAPI != null) {
                int appsListDays = getAppsListAPI.optInt("refresh_rate_in_days");
                AppPreferences.getSharedInstance(context).setRefreshRateInDays(appsListDays);
            } else {
                AppPreferences.getSharedInstance(context).setRefreshRateInDays(0);
            }

        } catch (Exception e) {
            FileLogger.logErrorThrowable("Could not parse API list", e);
        }
    }

    /**
     * Stores one endpoint under apiType. Does nothing when obj is null or lacks a non-empty type
     * or url.
     */
    public static void registerTracker(String apiType, JSONObject obj, Context context) {
        if (obj != null) {
            String type = obj.optString("type");
            String url = obj.optString("url");
            String params = obj.optString("params");
            HttpMethod method = HttpMethod.GET;

            if (!ValidationUtils.isNonEmpty(type) || !ValidationUtils.isNonEmpty(url)) {
                return;
            }

            // Type matching ignores case; any other value, e.g. "delete", falls back to GET.
            if ("POST".equalsIgnoreCase(type)) {
                method = HttpMethod.POST;
            } else if ("PUT".equalsIgnoreCase(type)) {
                method = HttpMethod.PUT;
            }

            ConfigRegistry.getInstance().putApi(apiType, new HttpRequest(method, url, params));
        }
    }
}
