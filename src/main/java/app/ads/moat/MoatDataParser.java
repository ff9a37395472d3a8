/*
 * Pulls Moat analytics settings out of ad-server responses and attaches them to campaigns.
 * parseMoatData turns a JSON string into a map holding up to seven known keys. The two apply
 * methods first check that the response names MOATANALYTICS, then store the analytics key on the
 * campaign (as click URL for display ads, as session id for native ones) and attach the parsed map
 * as extra params. A string that is not valid JSON is logged and gives an empty map, so callers
 * never see an exception from parsing.
 */
package app.ads.moat;

import ad.campaign.model.DisplayCampaign;
import ad.campaign.model.NativeCampaign;
import app.log.FileLogger;
import app.util.CommonUtils;
import app.util.ValidationUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MoatDataParser {

    /**
     * optString returns an empty string for a missing key, and a value is copied only when
     * CommonUtils.isValidString accepts it, so the map holds just the keys actually supplied; for
     * example {"level1":"news","slicer2":"x"} gives a two-entry map with level1 and slicer2.
     */
    public static Map<String, String> parseMoatData(String moat) {
        FileLogger.logDebug("Moat Analytics Data " + moat);
        Map<String, String> extraData = new HashMap<>();
        try {
            JSONObject moat_data = new JSONObject(moat);
            String levelOne = moat_data.optString("level1");
            if (CommonUtils.isValidString(levelOne)) {
                extraData.put("level1", levelOne);
            }
            String levelTwo = moat_data.optString("level2");
            if (CommonUtils.isValidString(levelTwo)) {
                extraData.put("level2", levelTwo);
            }
            String levelThree = moat_data.optString("level3");
            if (CommonUtils.isValidString(levelThree)) {
                extraData.put("level3", levelThree);
            }
            String levelFour = moat_data.optString("level4");
            if (CommonUtils.isValidString(levelFour)) {
                extraData.put("level4", levelFour);
            }
            String slicerOne = moat_data.optString("slicer1");
            if (CommonUtils.isValidString(slicerOne)) {
                extraData.put("slicer1", slicerOne);
            }
            String slicerTwo = moat_data.optString("slicer2");
            if (CommonUtils.isValidString(slicerTwo)) {
                extraData.put("slicer2", slicerTwo);
            }

            // Passed through under the same key it had in the JSON.
            String videoIds = moat_data.optString("zMoatVASTIDs");
            if (CommonUtils.isValidString(videoIds)) {
                extraData.put("zMoatVASTIDs", videoIds);
            }

        } catch (Exception e) {
            FileLogger.logErrorThrowable("Failed To Parse Moat Data !", e);
        }
        return extraData;
    }

    /**
     * The analytics marker is trimmed before comparison, so a padded value still matches.
     * analytics_key becomes the click URL, which MoatTracker later reads as the partner id. Extra
     * params are replaced only when at least one key was parsed; otherwise the campaign keeps
     * whatever it had.
     */
    public static void applyMoatData(DisplayCampaign displayCampaign, JSONObject rspObject) {
        if ("MOATANALYTICS".equals((rspObject.optString("analytics").trim()))) {
            displayCampaign.setClickUrl(rspObject.optString("analytics_key").trim());
            String moatData = rspObject.optString("analytics_data").trim();
            if(CommonUtils.isValidString(moatData)) {
                Map<String, String> extraParams = parseMoatData(moatData);
                if (extraParams.size() > 0) {
                    displayCampaign.setExtraParams(extraParams);
                }
            }else {
                FileLogger.logInfo("MOAT data is Empty");
            }

        }
    }

    /**
     * Unlike applyMoatData, analyticsUrl is compared without trimming and the key goes to the
     * session id. moatImpressions overwrites any zMoatVASTIDs parsed from the JSON, but only when
     * the parsed map already has at least one entry.
     */
    public static void applyMoatVastData(NativeCampaign nativeCampaign) {
        if ("MOATANALYTICS".equals(nativeCampaign.getResponseAd().analyticsUrl)) {
            nativeCampaign.setSessionId(nativeCampaign.getResponseAd().analyticsKey);
            String moatData = nativeCampaign.getResponseAd().analyticsData;
            if(CommonUtils.isValidString(moatData)) {
                Map<String, String> extraParams = MoatDataParser.parseMoatData(moatData);
                if (!extraParams.isEmpty()) {
                    if (ValidationUtils.isNonEmpty(nativeCampaign.getResponseAd().moatImpressions)) {
                        extraParams.put("zMoatVASTIDs", nativeCampaign.getResponseAd().moatImpressions);
                    }
                    nativeCampaign.setExtraParams(extraParams);
                }
            }
        } else {
            FileLogger.logInfo("MOAT data is Empty");
        }
    }
}
