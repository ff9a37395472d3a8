/*
 * Describes an HTML or image creative, keeping its cache lifetime, media type and placement codes,
 * quality, URLs and tracking events in fields. The string setters for media type and URLs skip
 * values that CommonUtils.isValidString rejects, so defaults or earlier values survive bad input.
 * buildUrl derives a cache file name from the content URL and the ad record's id.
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

public class HtmlCreative extends AdCreative implements Serializable {

	public static final long serialVersionUID = 11l;
	public ClientInfo resource;
	/**
	 * 0 until setCacheTtl is called.
	 */
	public long cacheTtl = 0;
	public String contentUrl = "";
	public String mediaUrl = "";
	/**
	 * Default quality of 100.
	 */
	public int quality = 100;
	/**
	 * Set as a number through setPlacement(int), unlike MediaCreative, which maps names to codes.
	 */
	public int placement = 0;
	public int mediaType = 0;
	/**
	 * No default, so it stays null until setSourceUrl receives an accepted string.
	 */
	public String sourceUrl;
	public Map<String, List<TrackingUrl>> trackingEvents = new HashMap<String, List<TrackingUrl>>();

	public long getCacheTtl() {
		return this.cacheTtl;
	}

	public void setCacheTtl(long cacheTtl) {
		this.cacheTtl = cacheTtl;
	}

	public int getMediaType() {
		return mediaType;
	}

	// 1 = image, 2 = html; other values leave the type unchanged
	public void setMediaType(String mediaType) {
		if (CommonUtils.isValidString(mediaType)) {
			// -1 marks an unrecognised name so the current type is kept. For example, "video"
			// leaves mediaType unchanged, and "HTML" gives 2 because case is ignored.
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

	public int getPlacement() {
		return placement;
	}

	public void setPlacement(int placement) {
		this.placement = placement;
	}

	public ClientInfo getResource() {
		return resource;
	}

	/**
	 * Stores the object that getResource returns.
	 */
	public void setMediaFile(ClientInfo pf) {
		this.resource = pf;
	}

	public Map<String, List<TrackingUrl>> getTrackingEvents() {
		return trackingEvents;
	}

	public void setTrackingEvents(Map<String, List<TrackingUrl>> trackingEvents) {
		this.trackingEvents = trackingEvents;
	}

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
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

	/**
	 * Stored trimmed, so buildUrl works on the URL without surrounding whitespace.
	 */
	public void setContentUrl(String contentUrl) {
		if (CommonUtils.isValidString(contentUrl)) {
			this.contentUrl = contentUrl.trim();
		}
	}

	/**
	 * The caption is accepted and discarded.
	 */
	public void setCaption(String caption) {
	}

	/**
	 * Joins the file name built from contentUrl and the ad's id with the pi directory name. ad
	 * must not be null, since getId is called on it.
	 */
	public String buildUrl(AdRecord ad) {
		return CacheUtils.buildFileName(contentUrl, ad.getId())
				+ CacheUtils.getPiDirName();
	}

}
