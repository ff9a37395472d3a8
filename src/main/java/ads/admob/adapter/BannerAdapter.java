/*
 * Loads Google Mobile Ads banners for an AdConfig and puts a loaded banner into the first
 * container view of a BannerUnit. cacheAd resolves the ad unit through the base class. If
 * bannerViews already holds a view for the config it reports success at once; otherwise it builds
 * an AdView sized by getAdSize, starts a request and attaches a BannerAdListener. On its first
 * successful load the listener stores the view, swaps it into the container and reports success. A
 * failure, a timeout flagged through onFetchTimeout, or an empty container list makes it destroy
 * the view instead. destroyBanner removes and destroys a stored view.
 */
package ads.admob.adapter;

import app.network.task.ResultCallback2;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.banners.TellalinBannerView;

import ad.campaign.model.AdCampaign;
import app.banner.BannerUnit;
import app.log.FileLogger;
import app.model.AdRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BannerAdapter extends BaseAdapter2
{
	/**
	 * One loaded view per AdConfig, so lookups depend on AdConfig's equals and hashCode. Entries
	 * are added only in onAdLoaded and removed in destroyBanner; cacheAd treats a present entry as
	 * already cached.
	 */
	public Map<AdConfig, AdView>	bannerViews	= new HashMap<AdConfig, AdView>();

	public static final String		TAG2		= "a.a.a.a";

	public ResultCallback2<AdCampaign, String>		callback;

	/**
	 * Cleared when a load starts. Set again on timeout, so a late load does nothing. Each listener
	 * ignores a refresh or a failure once its first result has been handled.
	 */
	public boolean					loadFailed;

	public BannerAdapter(AdRecord settings, String testDeviceIds)
	{
		this.settings = settings;
		this.testDeviceIds = testDeviceIds;
	}

	/**
	 * Besides stopping a late load, this also stops a late failure from reaching the caller's
	 * callback. Nothing is reported from here.
	 */
	public void onFetchTimeout()
	{
		loadFailed = true;
		FileLogger.logError(TAG2 + " Time Out In Fetching Ad");
	}

	public void cacheAd(	final AdConfig config,
							final BannerUnit bannerUnit,
							ResultCallback2<AdCampaign, String> callback,
							Context activity)
	{
		FileLogger.logDebug(TAG2 + " cache Ad called !");
		final BannerAdListener bannerAdListener = new BannerAdListener(config);
		try
		{
			String adUnit = resolveAdUnitId(config);
			// An empty unit id fails fast, without changing loadFailed or bannerViews.
			if (TextUtils.isEmpty(adUnit))
			{
				callback.onFailure("Invalid Ad Unit");
				return;
			}
			// Kept as the latest caller's callback; each listener reports through its own callback
			// after the load finishes.
			this.callback = callback;
			AdView adView = bannerViews.get(config);
			if (adView != null)
			{
					// A stored view counts as cached: success is reported with a null payload, and
					// no request or listener is made.
					callback.onSuccess(null);
			}
			else
			{
				adView = new AdView(activity);
				adView.setAdUnitId(adUnit);
				adView.setAdSize(getAdSize(config));
				// The listener gets its view, unit and result callback before it is attached,
				// since onAdLoaded reads all three.
				bannerAdListener.setAdView(adView);
				bannerAdListener.setCallback(bannerUnit);
				bannerAdListener.resultCallback = callback;
				AdRequest.Builder builder = new AdRequest.Builder();
				addTestDevices(builder);
				addGdprExtras(builder);
				adView.loadAd(builder.build());
				// From here until a timeout or an error, the listener may act on the first result.
				loadFailed = false;
				adView.setAdListener(bannerAdListener);
			}
		}
		catch (Throwable e)
		{
			// Any throwable, such as one from building the view or request, marks the load as
			// failed and reports to the callback passed in.
			loadFailed = true;
			FileLogger.logErrorThrowable(TAG2 + " Load Banner failed", e);
			callback.onFailure(" Ad Caching Failed");
		}
	}

	public void destroyBanner(AdConfig config)
	{
		// When the unit id resolves empty, nothing is destroyed, even if a view is stored for the
		// config.
		if (!TextUtils.isEmpty(resolveAdUnitId(config)))
		{
			BaseAdView adView = bannerViews.get(config);
			if (adView != null)
			{
				adView.destroy();
				bannerViews.remove(config);
			}
		}
	}

	/**
	 * Picks the first standard size, in the order listed, whose height and width both fit within
	 * sHeight and sWidth, and falls back to SMART_BANNER. Order decides, not area: a slot 320 wide
	 * and 600 tall matches LARGE_BANNER (320x100) before WIDE_SKYSCRAPER is tried. A slot 300 wide
	 * and 250 tall fails the first four sizes on width and gets MEDIUM_RECTANGLE.
	 */
	public final AdSize getAdSize(AdConfig config)
	{
		AdSize adSize = AdSize.SMART_BANNER;
		int height = config.sHeight;
		int	width = config.sWidth;
		if (height >= AdSize.LEADERBOARD.getHeight() && width >= AdSize.LEADERBOARD.getWidth()) 
		{
			adSize = AdSize.LEADERBOARD;
		}
		else if (height >= AdSize.LARGE_BANNER.getHeight() && width >= AdSize.LARGE_BANNER.getWidth()) 
		{
			adSize = AdSize.LARGE_BANNER;
		}
		else if (height >= AdSize.FULL_BANNER.getHeight() && width >= AdSize.FULL_BANNER.getWidth())
		{
			adSize = AdSize.FULL_BANNER;
		}
		else if (height >= AdSize.BANNER.getHeight() && width >= AdSize.BANNER.getWidth()) 
		{
			adSize = AdSize.BANNER;
		}
		else if (height >= AdSize.MEDIUM_RECTANGLE.getHeight() && width >= AdSize.MEDIUM_RECTANGLE.getWidth()) 
		{
			adSize = AdSize.MEDIUM_RECTANGLE;
		}
		else if (height >= AdSize.WIDE_SKYSCRAPER.getHeight() && width >= AdSize.WIDE_SKYSCRAPER.getWidth())
		{
			adSize = AdSize.WIDE_SKYSCRAPER;
		}
		return adSize;
	}

	/**
	 * One per cacheAd request, tied to that request's config, view and caller callback; handled
	 * limits it to acting on its first result.
	 */
	public class BannerAdListener extends AdListener
	{
		/**
		 * The unit whose container views receive the loaded banner.
		 */
		public BannerUnit	callback;

		public final AdConfig adConfig;

		public AdView	adView	= null;

		public ResultCallback2<AdCampaign, String>	resultCallback;

		public boolean	handled;

		public BannerAdListener(AdConfig adConfig)
		{
			this.adConfig = adConfig;
		}

		public void setCallback(BannerUnit bannerUnit)
		{
			callback = bannerUnit;
		}

		public void setAdView(AdView adView)
		{
			this.adView = adView;
		}

		@Override
		public void onAdClosed()
		{
			FileLogger.logDebug(TAG2 + " onAdClosed !");
		}

		@Override
		public void onAdLoaded()
		{
			FileLogger.logDebug(TAG2 + " onAdLoadSucceeded !");
			// Only the first load after cacheAd is delivered; handled is set right below.
			if (!loadFailed && !handled)
			{
				// An entry already present for the config is kept, not overwritten.
				if (!bannerViews.containsKey(adConfig))
				{
					bannerViews.put(adConfig, adView);
				}
				handled = true;
				// Only the first container is used. Its current first child is removed so the new
				// banner replaces it.
				List<TellalinBannerView> containers = callback.getContainers();
				if (containers.size() > 0)
				{
					TellalinBannerView bannerView = containers.get(0);
					if(bannerView.getChildAt(0) != null)
					{
						bannerView.removeView(bannerView.getChildAt(0));
					}
					bannerView.addView(adView);
					resultCallback.onSuccess(null);
				}
				else
				{
					// With no container, the view just stored is destroyed and removed, and no
					// result is reported on this path.
					destroyBanner(adConfig);
				}
			}
			else if (!handled)
			{
				// A load that arrives after a timeout is destroyed without being stored or
				// reported.
				handled = true;
				adView.destroy();
			}
		}

		@Override
		public void onAdFailedToLoad(LoadAdError loadAdError)
		{
			FileLogger.logError(TAG2 + " onAdFailedToLoad !");
			if (!handled)
			{
				handled = true;
				// The view is destroyed on any first failure. The failure is reported only if no
				// timeout or earlier error set loadFailed.
				adView.destroy();
				if (!loadFailed)
				{
					resultCallback.onFailure(" Ad Caching Failed");
				}
			}
		}

		@Override
		public void onAdOpened()
		{
			FileLogger.logDebug(TAG2 + " onAdOpened !");
		}
	}

}
