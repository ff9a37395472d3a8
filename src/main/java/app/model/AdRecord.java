/*
 * Holds one ad network entry: its id, name, type, raw parameter text, tag, status and per-kind
 * enable states. Equality and hashing rest on the id alone, and the parameter map is built lazily
 * from the text. isEnabledFor and isReady read the states and status to judge availability.
 */
package app.model;

import app.ad.parse.NetworkResponses;
import app.util.ValidationUtils;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AdRecord implements Serializable {
    public static final long serialVersionUID = 2L;
    public String id = "";
    public String paramsText = "";
    public String name = "";
    public String type = "";
    /**
     * Cache that getExtras fills from paramsText; it stays empty until then.
     */
    public Map<String, String> params = new HashMap<>();
    public long timestamp = 0L;
    /**
     * A value of 0 turns off rewarded or non-rewarded formats in isEnabledFor; any other value,
     * including the default 1, leaves them on.
     */
    public int rewardedState = 1;
    public int nonRewardedState = 1;
    public String tag = "";
    /**
     * Starts at 2, which isReady does not count as ready.
     */
    public int status = 2;

    public AdRecord() {}

    public AdRecord(String name, String type, String id, String paramsText) {
        this.id = id;
        this.paramsText = paramsText;
        this.name = name;
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setRewardedCap(int rewardedState) {
        this.rewardedState = rewardedState;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCampaignId(String tag) {
        // A tag that fails isNonEmpty is ignored, so the previous campaign id is kept.
        if (ValidationUtils.isNonEmpty(tag)) {
            this.tag = tag;
        }
    }

    /**
     * Branding and banner formats are always supported; other formats depend
     * on the rewarded or non-rewarded state.
     */
    public boolean isEnabledFor(AdConfig config) {
        AdFormat adFormat = config.adFormat;
        if (adFormat == AdFormat.BRANDING) {
            return true;
        }
        if (adFormat == AdFormat.BANNER) {
            return true;
        }
        boolean isRewarded = config.isRewarded;
        // Example: a rewarded config with rewardedState 0 gives false whatever nonRewardedState
        // holds; a non-rewarded config checks only nonRewardedState.
        return !(isRewarded && rewardedState == 0 || !isRewarded && nonRewardedState == 0);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other != null) {
            Class otherClass = other.getClass();
            // Compares exact classes, so a subclass instance never equals an AdRecord.
            if (AdRecord.class == otherClass) {
                AdRecord info = (AdRecord) other;
                // Only the id is compared, matching hashCode, so two records with the same id but
                // different names are equal.
                return id.equals(info.id);
            }
        }
        return false;
    }

    public Map<String, String> getExtras() {
        if (params.isEmpty()) {
            // Parses on demand; while the result stays empty, each later call parses the text
            // again.
            params = NetworkResponses.parseStringMap(paramsText);
        }
        return params;
    }

    public void setDefaultCap(int nonRewardedState) {
        this.nonRewardedState = nonRewardedState;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public String getCampaignId() {
        return tag;
    }

    public boolean isReady() {
        int status = this.status;
        // Status values 1, 3 and 5 count as ready; every other value, the default 2 included, does
        // not.
        return status == 1 || status == 3 || status == 5;
    }
}
