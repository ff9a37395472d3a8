/*
 * Describes a media creative, such as a start or end card, keeping its cache lifetime, resource,
 * type and placement codes, quality, URLs and tracking events in fields. Media type and placement
 * are set from names and mapped to numeric codes, and the URL setters skip values that
 * CommonUtils.isValidString rejects. DisplayCampaign returns a fresh default instance of this
 * class when no creative matches a placement.
 */
package ad.campaign.model;

import app.model.AdRecord;
import app.util.CacheUtils;
import app.util.CommonUtils;
import app.vast.TrackingUrl;
import b.a.e.m.ClientInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCreative extends AdCreative implements Serializable {

	public static final long serialVersionUID = 10l;

	public ClientInfo resource;
	public long cacheTtl = 0;
	public String contentUrl = "";
	public String mediaUrl = "";
	public int quality = 100;
	/**
	 * 0 matches neither start card (1) nor end card (2) until setPlacement maps a recognised name.
	 */
	public int placement = 0;
	public int mediaType = 0;
	/**
	 * There is no setter here; the map changes only through the reference getTrackingEvents
	 * returns.
	 */
	public Map<String, List<TrackingUrl>> trackingEvents = new HashMap<String, List<TrackingUrl>>();
	/**
	 * Starts as "" rather than null, unlike in HtmlCreative.
	 */
	public String sourceUrl = "";

	public long getCacheTtl() {
		return this.cacheTtl;
	}

	public void setCacheTtl(long cacheTtl) {
		this.cacheTtl = cacheTtl;
	}

	public ClientInfo getResource() {
		return resource;
	}

	public void setMediaFile(ClientInfo pf) {
		this.resource = pf;
	}

	public Map<String, List<TrackingUrl>> getTrackingEvents() {
		return trackingEvents;
	}

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	// 1 = image, 2 = html; other values leave the type unchanged
	public void setMediaType(String mediaType) {
		if (CommonUtils.isValidString(mediaType)) {
			// -1 flags an unrecognised name so the current type is kept; matching ignores case, so
			// "IMAGE" gives 1.
			int val = -1;
			if ("image".equalsIgnoreCase(mediaType)) {
				val = 1;
			} else if ("html".equalsIgnoreCase(mediaType)) {
				val = 2;
			}
			if (val != -1) {
				this.mediaType = val;
			}
		}
	}

	public int getMediaType() {
		return this.mediaType;
	}

	public int getPlacement() {
		return placement;
	}

	// 1 = start card, 2 = end card; other values leave the placement unchanged
	public void setPlacement(String placement) {
		if (CommonUtils.isValidString(placement)) {
			// For example, "EndCard" gives 2 because case is ignored, while "middle" leaves the
			// placement unchanged. These codes are what the campaigns' getCreativeByType compares
			// against.
			int val = -1;
			if ("startCard".equalsIgnoreCase(placement)) {
				val = 1;
			} else if ("endCard".equalsIgnoreCase(placement)) {
				val = 2;
			}
			if (val != -1) {
				this.placement = val;
			}
		}
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		if (CommonUtils.isValidString(mediaUrl)) {
			this.mediaUrl = mediaUrl;
		}
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		if (CommonUtils.isValidString(sourceUrl)) {
			this.sourceUrl = sourceUrl;
		}
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		if (CommonUtils.isValidString(contentUrl)) {
			// Trimmed before storing, so buildUrl sees the URL without surrounding whitespace.
			this.contentUrl = contentUrl.trim();
		}
	}

	/**
	 * The caption is accepted and discarded.
	 */
	public void setCaption(String caption) {
	}

	/**
	 * Joins the file name built from contentUrl and the ad's id with the pi directory name; ad
	 * must not be null.
	 */
	public String buildUrl(AdRecord ad) {
		return CacheUtils.buildFileName(contentUrl, ad.getId())
				+ CacheUtils.getPiDirName();
	}

}
