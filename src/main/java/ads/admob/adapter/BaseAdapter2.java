/*
 * Shared by the three ad adapters: resolves the ad unit id for an AdConfig and adds test device
 * ids and consent extras to a request builder. Subclass constructors set settings and
 * testDeviceIds, which these methods read.
 */
package ads.admob.adapter;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;

import app.log.FileLogger;
import app.model.AdRecord;

import org.json.JSONObject;

public class BaseAdapter2
{
	public AdRecord settings;

	public String testDeviceIds = "";

	public static final String TAG           = "a.a.a.c";

	/**
	 * An id mapped in the settings extras wins over adConfig.screenId. The mapping is a JSON text
	 * whose key is chosen by format and rewarded flag. Each entry must parse as JSON with a
	 * network_screen field; optString returns an embedded object as its JSON text, so the entry
	 * may be an object or a string holding one. Formats other than the three listed leave
	 * mappingData empty.
	 */
	public String resolveAdUnitId(AdConfig adConfig)
	{

		String screenId = "";

		// support for dynamic network screens
		if (settings.getExtras().containsKey("screens_mapping_data"))
		{
			try
			{
				JSONObject mappingJson = new JSONObject((String) settings.getExtras().get("screens_mapping_data"));

				String mappingData = "";

				if (AdFormat.VIDEO == adConfig.adFormat)
				{
					if (adConfig.isRewarded)
					{
						mappingData = mappingJson.optString("AdMob_Rewarded_Video");
					}
					else
					{
						mappingData = mappingJson.optString("AdMob_Non_Rewarded_Video");
					}
				}

				if (AdFormat.INTERSTITIAL == adConfig.adFormat)
				{
					mappingData = mappingJson.optString("AdMob_Interstitial");
				}

				if (AdFormat.BANNER == adConfig.adFormat)
				{
					mappingData = mappingJson.optString("AdMob_Banner");
				}

				if (!TextUtils.isEmpty(mappingData))
				{
					JSONObject jsonObject = new JSONObject(mappingData);
					screenId = jsonObject.optString("network_screen", "").trim();
				}
			}
			catch (Throwable throwable)
			{
				// Bad JSON or a non-string extra is only logged, and resolution falls back to
				// adConfig.screenId.
				FileLogger.logErrorThrowable(TAG + " Invalid Mapping Json", throwable);
			}
		}

		// A missing, empty or whitespace-only network_screen also falls back here.
		if (screenId.length() == 0)
		{
			screenId = adConfig.screenId;
		}

		return screenId;
	}

	public void addGdprExtras(AdRequest.Builder builder)
	{
		if (TellalinAds.getDataAccessConsent().isGDPRRestricted())
		{
			// GDPR consent not available. Request non-personalized ads.
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
	}

	public void addTestDevices(AdRequest.Builder builder)
	{
		// register the comma-separated test device ids
		if (testDeviceIds != null && testDeviceIds.length() > 0)
		{
			// Ids are not trimmed, so "a, b" registers "a" and " b".
			String[] testDevices = testDeviceIds.split(",");
			for (String id : testDevices)
			{
				FileLogger.logDebug(TAG + " Test Device Id for AdMob: " + id);
				builder.addTestDevice(id);
			}
		}
	}

}
