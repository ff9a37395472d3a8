/*
 * Declares the serializable base for one creative within a campaign: its resource, media type and
 * placement codes, cache lifetime, quality, URLs and tracking events. It also defines a cache file
 * name builder for an ad record. HtmlCreative and MediaCreative implement it, and campaigns pick
 * creatives by comparing getPlacement with a requested code.
 */
package ad.campaign.model;

import app.model.AdRecord;
import app.vast.TrackingUrl;
import b.a.e.m.ClientInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public abstract class AdCreative implements Serializable {

    public static final long serialVersionUID = 8l;

    public abstract ClientInfo getResource();

    public abstract int getMediaType();

    public abstract int getPlacement();

    public abstract String getMediaUrl();

    public abstract long getCacheTtl();

    public abstract int getQuality();

    public abstract String getSourceUrl();

    public abstract void setSourceUrl(String srcUrl);

    public abstract Map<String, List<TrackingUrl>> getTrackingEvents();

    public abstract String getContentUrl();

    public abstract String buildUrl(AdRecord adRecord);

}
