/*
 * Carries one ad response as a serializable bean: strings for creative HTML, URLs, call-to-action
 * text and ids, two prices, two lists of TrackingUrl entries and an attached BaseWebView. Every
 * string except adUnitId starts empty, both prices start at 0.0 and both lists start empty. A
 * freshly built instance therefore returns non-null values from every getter except getAdUnitId
 * and getSession.
 */
package b.a.e.m;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.vast.TrackingUrl;
import app.feedback.webview.BaseWebView;

public class AdResponse
        implements Serializable {
    /**
     * Fixed stream version; changing it makes previously serialized instances fail to deserialize.
     */
    public static final long serialVersionUID = 6L;
    public String adUnitId;
    /**
     * Final and created here, so the list object itself never changes; there is no setter, and
     * callers fill it through getAds.
     */
    public final List<TrackingUrl> ads = new ArrayList<>();
    public final List<TrackingUrl> backupAds = new ArrayList<>();
    /**
     * Boxed Double: the setters accept null, after which the getters return null and unboxing that
     * result throws.
     */
    public Double bidPrice = Double.valueOf(0.0D);
    public Double averagePrice = Double.valueOf(0.0D);
    public String clickUrl = "";
    public String creativeHtml = "";
    public String ctaText = "";
    public String impressionUrl = "";
    public String mediationId = "";
    public String requestId = "";
    public String trackingUrl = "";
    public String videoUrl = "";
    public BaseWebView session = null;

    public AdResponse() {
    }

    public String getCreativeHtml(){
        return this.creativeHtml;
    }

    public BaseWebView getSession() {
        return this.session;
    }

    public void setSession(BaseWebView session) {
        this.session = session;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's additions or removals change this
     * response's content.
     */
    public List<TrackingUrl> getAds() {
        return this.ads;
    }

    public Double getBidPrice() {
        return bidPrice;
    }

    /**
     * Same as getAds: the live backup list is handed out.
     */
    public List<TrackingUrl> getBackupAds() {
        return this.backupAds;
    }

    public String getAdUnitId() {
        return this.adUnitId;
    }

    public Double getAveragePrice() {
        return this.averagePrice;
    }

    public String getClickUrl() {
        return this.clickUrl;
    }

    public String getCtaText() {
        return this.ctaText;
    }

    public String getImpressionUrl() {
        return this.impressionUrl;
    }

    public String getMediationId() {
        return this.mediationId;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public String getTrackingUrl() {
        return this.trackingUrl;
    }

    public String getVideoUrl() {
        return this.videoUrl;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAveragePrice(Double averagePrice) {
        this.averagePrice = averagePrice;
    }

    public void setBidPrice(Double bidPrice) {
        this.bidPrice = bidPrice;
    }

    public void setCreativeHtml(String creativeHtml) {
        this.creativeHtml = creativeHtml;

    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setCtaText(String ctaText) {
        this.ctaText = ctaText;
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public void setMediationId(String mediationId) {
        this.mediationId = mediationId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setTrackingUrl(String trackingUrl) {
        this.trackingUrl = trackingUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
