/*
 * Serves house-ad campaigns for the AdNetwork interface, keyed by AdConfig in the shared cachedAds
 * map. cacheAd, showAd and showAdInContainer all go through ensureAdAvailable. That method starts
 * shared asset downloads, then fetchAd reuses an unexpired cached campaign or runs a GetAdTask. If
 * the static imaHtmlPath is still empty, the MRAID HTML is fetched first, and deliverResult then
 * stores and reports the outcome. initNetwork must run before the rest, since most methods read
 * context and networkInfo, and expiry compares each campaign's cache TTL with its stored use date.
 */
package app.model;

import app.devicemonitor.ErrorCallback;
import app.network.task.ResultCallback2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import app.api.AdAssetDownloader;
import app.AdSdk;
import app.ad.ErrorCode;
import app.banner.BannerUnit;
import b.a.e.m.AppPreferences;
import ad.campaign.model.AdCampaign;
import app.log.FileLogger;
import app.skip.SkipView;
import app.network.task.GetAdTask;
import app.network.task.GetHtmlTask;
import app.util.CacheUtils;
import app.util.CommonUtils;
import app.util.OfferRepository;
import app.util.ValidationUtils;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.ar.viewer.TellalinARDirector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HouseAdNetwork implements AdNetwork {

    /**
     * Set by initNetwork; null until then.
     */
    public Context context = null;

    public AdRecord networkInfo = null;

    /**
     * A synchronized HashMap, read from the background runnable in removeExpiredOffers as
     * well as from callbacks.
     */
    public Map<AdConfig,AdCampaign> cachedAds = Collections.synchronizedMap(new HashMap<>());

    /**
     * Holds the last MRAID HTML task. prepareMraid checks its status and starts no new task while
     * this one is pending or running.
     */
    public GetHtmlTask mraidTask;

    /**
     * On a background thread, looks up each id in AdSdk.expiredOfferIds among the cached campaigns
     * by app name. It deletes the offer, passing the campaign when found and null otherwise. Only
     * ids whose delete returns true are removed from the list, so the others are tried again on
     * the next call.
     */
    public final void removeExpiredOffers(){
        CommonUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                List<String> expiredOfferIds = new ArrayList<>();
                if (AdSdk.expiredOfferIds.size() > 0) {
                    for (String offerId : AdSdk.expiredOfferIds) {
                        FileLogger.logDebug("Removing expired offer :"+offerId);
                        boolean offerFound = false;
                        AdCampaign offer = null;
                        // Iterating a view of a synchronized map requires holding the map's own
                        // lock.
                        synchronized (cachedAds) {
                            for (AdCampaign adCampaign : cachedAds.values()) {
                                if(adCampaign.getAppName().equals(offerId)) {
                                    offer = adCampaign;
                                    offerFound = true;
                                    break;
                                }
                            }
                        }
                        boolean offerDeleted = offerFound ? CommonUtils.deleteVideoOffer2(context, offer, offerId, networkInfo) : CommonUtils.deleteVideoOffer2(context, null, offerId, networkInfo);
                        if (offerDeleted) {
                            expiredOfferIds.add(offerId);
                        }
                    }
                    // Removal happens after the loop, so the list is not changed while it is being
                    // iterated.
                    AdSdk.expiredOfferIds.removeAll(expiredOfferIds);
                }
            }
        });
    }

    @Override
    public AdRecord getAdNetworkInfo() {
        return this.networkInfo;
    }

    @Override
    public void cacheAd(final AdConfig config, final ResultCallback2<Double, String> callback) {
        FileLogger.logInfo("attempting to cache ad with ad-network: " + this.networkInfo.getId());

        // CacheCallback converts the AdCampaign result into the Double load time this callback
        // expects.
        this.ensureAdAvailable(config, new CacheCallback(this,config,callback));
    }

    @Override
    public double getAdVC(AdConfig config) {
        AdCampaign campaign = getCachedAd(config);

        // The star rating serves as the value, and it is 0 when nothing is cached for config.
        return ((campaign != null) ? campaign.getStarRating() : 0);
    }

    @Override
    public void notifyCachingTimeout(AdConfig config) {
        FileLogger.logInfo("caching timeout on ad-network: " + this.networkInfo.getId() + ", for " + config.toStringForLog() + "!");
        FileLogger.logInfo("performing cleanup...");

        this.removeFromCache(config);
    }

    @Override
    public void adClosed(AdConfig config) {
        this.removeFromCache(config);
    }

    @Override
    public boolean supportsAdConfig(AdConfig config)
    {
        return true;
    }

    @Override
    public void notifyDataConsentChanged(TellalinAds.ConsentInfo consentInfo) {

    }

    /**
     * Counts cached campaigns whose landing URL equals url, ignoring case, and skips those without
     * a valid URL. The result is true only for two or more matches, so a single match gives false.
     */
    public boolean hasDuplicateOffer(String url) {

        int count = 0;
        synchronized (cachedAds) {
            for (AdCampaign adCampaign: this.cachedAds.values()) {
                if(CommonUtils.isValidString(adCampaign.getLandingUrl())) {
                    if(adCampaign.getLandingUrl().equalsIgnoreCase(url)) {
                        count++;
                    }
                }
            }
        }
        return count > 1;
    }

    /**
     * Returns null both when config is absent and when it maps to null.
     */
    public AdCampaign getCachedAd(AdConfig config)
    {
        if (this.cachedAds.containsKey(config)) {
            return this.cachedAds.get(config);
        }

        //no match found, return null instead!
        return null;
    }

    public final void removeFromCache(AdConfig config)
    {
        this.cachedAds.remove(config);
    }

    public final void putCachedAd(AdConfig config, AdCampaign ad)
    {
        this.cachedAds.put(config,ad);
    }

    @Override
    public boolean isAdCached(AdConfig config){
        // Read before the expiry check. An expired campaign is deleted, removed and answered with
        // false; otherwise this earlier value is returned.
        boolean isCached = (this.cachedAds.get(config) != null);
        AdCampaign campaign = getCachedAd(config);
        FileLogger.logInfo("Ad is available : "+config.toStringForLog());
        if(campaign != null) {
            final long cacheTtl = campaign.getCacheTtl();
            if(cacheTtl > 0) {
                final long campaignUseDate = OfferRepository.getCampaignUseDate(context, campaign);
                // Example: a use date of 1,000 and a TTL of 500 expire the offer once the clock
                // passes 1,500 ms. A TTL of 0 or less never expires here.
                if((System.currentTimeMillis() > campaignUseDate + cacheTtl)){
                    FileLogger.logError("Offer expired, fetch new offer");
                    CommonUtils.deleteVideoOffer2(context, campaign, campaign.getAppName(), networkInfo);
                    removeFromCache(config);
                    return false;
                }
            }
        }
        return isCached;
    }

    public final void ensureAdAvailable(final AdConfig config, ResultCallback2<AdCampaign, String> callback)
    {
        FileLogger.logInfo("checking ad-availability with ad-network: " + this.networkInfo.getId());

        // These asset downloads start on every availability check, before the fetch.
        AdAssetDownloader.downloadOmJs(context);
        AdAssetDownloader.downloadHtmlWrapper(context);
        AdAssetDownloader.downloadVpaidHtml(context);

        this.fetchAd(config, new ResultCallback2<AdCampaign, String>() {
            @Override
            public void onSuccess(AdCampaign result) {
                // An empty imaHtmlPath means the MRAID HTML has not been loaded yet, so it is
                // fetched before the result is stored and reported.
                if(!ValidationUtils.isNonEmpty(AdAssetDownloader.imaHtmlPath)) {
                    prepareMraid(config, callback, result, true, "");
                } else {
                    putCachedAd(config,result); //cache this ad
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                if(!ValidationUtils.isNonEmpty(AdAssetDownloader.imaHtmlPath)) {
                    // Failures also wait for the HTML attempt, so the HTML gets loaded even when
                    // no ad came back.
                    prepareMraid(config, callback, null, false, errorMessage);
                } else {
                    callback.onFailure(errorMessage);
                }
            }
        });
    }

    /**
     * If mraidTask is pending or running, no second task starts and the result is delivered at
     * once without the HTML. Otherwise delivery waits for the task. An HTML failure replaces
     * errorMessage with the task's message but still delivers success when isSuccess is true.
     */
    public final void prepareMraid(AdConfig config, ResultCallback2<AdCampaign, String> callback, AdCampaign result, boolean isSuccess, String errorMessage) {
        if(mraidTask != null && (mraidTask.getStatus() == AsyncTask.Status.RUNNING
                || mraidTask.getStatus() == AsyncTask.Status.PENDING)) {
            FileLogger.logDebug("Cancel MRAID Task : Already Running");
            deliverResult(isSuccess, config, result, callback, errorMessage);
        }else {
            mraidTask = new GetHtmlTask(context.getApplicationContext(), AppPreferences.getSharedInstance(context).getMraidAndroidPath(), new GetHtmlTask.HtmlCallback() {
                @Override
                public void onFailure(String message) {
                    deliverResult(isSuccess, config, result, callback, message);
                }

                @Override
                public void onSuccess(String html) {
                    // Stored in the static field so later calls skip this fetch.
                    AdAssetDownloader.imaHtmlPath = html;
                    deliverResult(isSuccess, config, result, callback, errorMessage);
                }
            });
            mraidTask.executeAsyncSerial();
        }
    }

    /**
     * A successful result is cached under config before the callback runs. CacheCallback relies on
     * this when it reads cachedAds.
     */
    public final void deliverResult(boolean isSuccess, AdConfig config, AdCampaign result, ResultCallback2<AdCampaign, String> callback, String errorMessage) {
        if (isSuccess) {
            putCachedAd(config,result); //cache this ad
            callback.onSuccess(result);
        } else {
            callback.onFailure(errorMessage);
        }
    }

    /**
     * A cached campaign is reused when its TTL is 0 or less, or while the current time is at most
     * its use date plus TTL. An expired campaign is deleted from storage and from the cache, and
     * then a new GetAdTask runs. Example: a TTL of 600,000 and a use date T keep serving the
     * cached campaign through T+600,000 ms.
     */
    public final void fetchAd(final AdConfig config, final ResultCallback2<AdCampaign, String> callback) {
        FileLogger.logInfo("fetching ad for slot: " + config.toStringForLog());

        // Only fetch ad if no ad is available!
        AdCampaign cachedAd = this.getCachedAd(config);
        if (cachedAd != null) {
            FileLogger.logInfo("an active ad-campaign already available!");

            final long cacheTtl = cachedAd.getCacheTtl();
            if(cacheTtl <= 0){
                callback.onSuccess(cachedAd);
                return;
            } else {
                final long campaignUseDate = OfferRepository.getCampaignUseDate(context, cachedAd);
                if((System.currentTimeMillis() <= campaignUseDate + cacheTtl)){
                    callback.onSuccess(cachedAd);
                    return;
                } else {
                    FileLogger.logError("Offer expired, fetch new offer");
                    CommonUtils.deleteVideoOffer2(context, cachedAd, cachedAd.getAppName(), networkInfo);
                    removeFromCache(config);
                }
            }
        }

        GetAdTask adTask = new GetAdTask(this.context, this, config, new GetAdTask.AdListener2() {
            @Override
            public void onSuccess(AdCampaign ad) {
                callback.onSuccess(ad);
                // Both outcomes call the callback first, then clear expired offers and, for a
                // ready network, update the expiry days.
                removeExpiredOffers();
                if(networkInfo.isReady())
                    OfferRepository.updateExpiryDays(context);
            }

            @Override
            public void onFailure(String errorMessage) {
                callback.onFailure(errorMessage);
                removeExpiredOffers();
                if(networkInfo.isReady())
                    OfferRepository.updateExpiryDays(context);
            }
        });

        adTask.executeAsyncSerial();
    }

    @Override
    public void loadBannerAd(final AdConfig config, final BannerUnit bannerUnit,final ResultCallback2<AdCampaign, String> callback) {
        // Follows the same HTML-first rule as ensureAdAvailable, but the ad is fetched whichever
        // way the HTML task ends, and nothing is put into cachedAds in this method.
        if(!ValidationUtils.isNonEmpty(AdAssetDownloader.imaHtmlPath)) {
            GetHtmlTask ppHtmlTask = new GetHtmlTask(context.getApplicationContext(), AppPreferences.getSharedInstance(context).getMraidAndroidPath(), new GetHtmlTask.HtmlCallback() {
                @Override
                public void onFailure(String message) {
                    fetchAd(config, callback);
                }

                @Override
                public void onSuccess(String html) {
                    AdAssetDownloader.imaHtmlPath = html;
                    fetchAd(config, callback);
                }
            });
            ppHtmlTask.executeAsyncSerial();
        }else{
            fetchAd(config, callback);
        }
    }

    @Override
    public void initNetwork(Context context, AdRecord networkInfo)
    {
        this.context = context;
        this.networkInfo = networkInfo;
        FileLogger.logInfo("network created: " + this.networkInfo.getId());
    }

    @Override
    public boolean isTellalinNetwork() {
        return this.networkInfo.isReady();
    }

    @Override
    public boolean isInitialised() {
        return true;
    }

    @Override
    public void showAd(AdConfig config, ErrorCallback<String> errorCallback) {
        FileLogger.logInfo("attempting to show ad with ad-network: " + this.networkInfo.getId());
        ensureAdAvailable(config, new ResultCallback2<AdCampaign, String>() {
            @Override
            public void onSuccess(AdCampaign result) {
                FileLogger.logInfo("an ad is available, attempting to display it...");

                // The campaign is reread from cachedAds rather than taken from result, and is null
                // if config left the cache in the meantime.
                AdCampaign adCampaign = cachedAds.get(config);

                if (adCampaign == null)
                {
                    errorCallback.onError(ErrorCode.ERROR_NO_CAMPAIGN.getMessage());
                    return;
                }

                // Copies the format fields from every cached config mapped to an equal campaign
                // onto config, so the display uses the stored settings. When several configs
                // match, the last one iterated wins.
                synchronized (cachedAds) {
                    for (AdConfig _config : cachedAds.keySet()){
                        if(adCampaign.equals(cachedAds.get(_config))){
                            config.adFormat = _config.adFormat;
                            config.isRewarded = _config.isRewarded;
                            config.responseFormat = _config.responseFormat;
                        }
                    }
                }
                displayOffer(adCampaign, config);
            }
            @Override
            public void onFailure(String errorMessage) {
                errorCallback.onError(errorMessage);
            }
        });
    }

    public final void displayOffer(final AdCampaign campaign, AdConfig config)
    {
        FileLogger.logInfo("attempting to display ad, offerId: " + campaign.getAppName());

        try {
            // AR campaigns are drawn through TellalinARDirector, which needs API 24 (N) or later;
            // every other campaign is launched in TellalinAdActivity.
            if("ar".equals(campaign.getMraidVersion())) {
                String id = this.getAdNetworkInfo().getId();
                String html = campaign.getFormattedTemplate(context, id);

                SkipView skipView = new SkipView(context, config, campaign, this.networkInfo);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if(!TellalinARDirector.getInstance().showCurrentAd(context, skipView, html)) {
                        AdSdk.getInstance().reportError(config,"error showing ar ad: "+config.toStringForLog(),this.getAdNetworkInfo());
                    }
                } else {
                    AdSdk.getInstance().reportError(config,"android api level 24+ is required for AR: "+config.toStringForLog(),this.getAdNetworkInfo());
                }

            } else {
                Intent intent = new Intent(context, TellalinAdActivity.class);

                intent.putExtra("AD_CAMPAIGN", campaign);
                intent.putExtra("AD_CONFIG", config);
                intent.putExtra("AD_NETWORK_INFO", this.networkInfo);

                // NEW_TASK lets the activity start from a context that is not an Activity.
                // SINGLE_TOP and CLEAR_TOP reuse an existing instance of the activity instead of
                // stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                context.startActivity(intent);
            }
        } catch (Throwable t){
            // Any Throwable, errors included, is reported against config and logged rather than
            // thrown to the caller.
            AdSdk.getInstance().reportError(config,
                    "error showing ad: " + config.toStringForLog() + ", message: " + t.getMessage(),
                    this.getAdNetworkInfo());

            FileLogger.logThrowable(t);
        }

    }

    @Override
    public void showAdInContainer(AdConfig config, ResultCallback2<AdCampaign, String> callback) {
        this.ensureAdAvailable(config, callback);
    }

    @Override
    public void onBackPressed() {
        // Do nothing!
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig config, boolean checkFile) {
        // Checks run in order. No entry or a null campaign gives false. HTML offers other than
        // "ar" and expandable offers give true without a file. With checkFile false, any remaining
        // campaign passes. Otherwise the landing file must exist, be a regular file and be
        // readable.
        boolean configAvailable = this.cachedAds.containsKey(config);

        if (!configAvailable)
            return false;

        AdCampaign campaign = this.cachedAds.get(config);

        if (campaign == null)
            return false;

        boolean isHtmlOffer = CommonUtils.isValidString(campaign.getHtmlTemplate(context)) && !"ar".equals(campaign.getMraidVersion());

        if (isHtmlOffer || campaign.isExpandable()) {
            return true;
        }
        if (!checkFile) {
            return true;
        }

        boolean isArchiveOffer = "ar".equals(campaign.getMraidVersion());
        String landingUrl = campaign.getLandingUrl();
        String adId = this.networkInfo.getId();
        String fileName = CacheUtils.buildFileName(landingUrl, adId);
        String folderName = isArchiveOffer ? CacheUtils.getArchiveDirName() : CacheUtils.getPvDirName();

        // Uses the same name and folder rule that CacheCallback uses when it downloads, so a
        // finished download passes this check.
        String filePath = CacheUtils.getFolderPath(context, folderName) + "/" + fileName;
        File file = new File(filePath);
        boolean exists = file.exists() && file.isFile() && file.canRead();
        return exists;
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }
}
