/*
 * Wraps the OM measurement SDK so that an ad can be tracked through one AdSession at a time,
 * either for HTML in a WebView or for a native view. initialize must come first: it sets enabled
 * and posts a main-thread task that activates the SDK and fills partner, which both context
 * factories read. It clears AdAssetDownloader.omJsData on failure, and every setup path checks
 * that string. The register methods lead to setUpWebView or setUpNative, which build the context,
 * configuration and session, store the session in the field, then register the view, add
 * obstructions, create the event objects and start it. dispatchVideoEvent forwards player events
 * to that session, using the static firedEvents map to send one-shot events once. destroySession
 * finishes the session and resets that state.
 */
package ads.omid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import app.api.AdAssetDownloader;
import app.log.FileLogger;
import app.util.CommonUtils;
import app.util.ValidationUtils;

import com.iab.omid.library.pokkt.Omid;
import com.iab.omid.library.pokkt.ScriptInjector;
import com.iab.omid.library.pokkt.adsession.AdEvents;
import com.iab.omid.library.pokkt.adsession.AdSession;
import com.iab.omid.library.pokkt.adsession.AdSessionConfiguration;
import com.iab.omid.library.pokkt.adsession.AdSessionContext;
import com.iab.omid.library.pokkt.adsession.Owner;
import com.iab.omid.library.pokkt.adsession.Partner;
import com.iab.omid.library.pokkt.adsession.VerificationScriptResource;
import com.iab.omid.library.pokkt.adsession.video.InteractionType;
import com.iab.omid.library.pokkt.adsession.video.PlayerState;
import com.iab.omid.library.pokkt.adsession.video.Position;
import com.iab.omid.library.pokkt.adsession.video.VastProperties;
import com.iab.omid.library.pokkt.adsession.video.VideoEvents;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OmidManager {

    /**
     * Filled lazily by getInstance. firedEvents and omJsData are static, so every instance shares
     * them.
     */
    public static OmidManager instance;
    /**
     * Event names already sent in the current session; a present key means sent. Only
     * destroySession empties it, so a value survives across calls until the session ends.
     */
    public static HashMap<String, Boolean> firedEvents = new HashMap<>();
    /**
     * At most one live session. While this is non-null, both setup methods return without doing
     * anything, until destroySession clears it.
     */
    public AdSession adSession;
    /**
     * Assigned inside initialize's posted task. It stays null until that task runs and succeeds,
     * and both context factories pass it to the library.
     */
    public Partner partner;
    /**
     * Set by both setup methods after the session exists. dispatchVideoEvent needs it non-null,
     * and it is the object that sends impressions.
     */
    public AdEvents adEvents;
    /**
     * Created only for native video sessions, so HTML and native display sessions leave it null.
     */
    public VideoEvents videoEvents;
    /**
     * Set true by initialize as soon as the SDK class loads, even if omJsData is invalid or
     * activation later fails. Most public entry points return early while it is false.
     */
    public boolean enabled = false;

    //Check if om sdk available
    public static boolean isOmAvailable() {
        // Probes for the SDK class by name. Catching Throwable covers linkage errors as well as
        // ClassNotFoundException. Nearly every public method calls this first, so the lookup
        // repeats on each call.
        Class<?> omClassObject = null;
        try {
            omClassObject = Class.forName("com.iab.omid.library.pokkt.Omid");
        } catch (Throwable e) {
            FileLogger.logError("ADKIT_OM_MANAGER " + e.toString());
        }
        if (omClassObject == null) {
            FileLogger.logError("ADKIT_OM_MANAGER OM_SDK not available");
            return false;
        }
        return true;
    }

    //get singleton instance
    public static synchronized OmidManager getInstance() {
        // synchronized so that concurrent first calls build a single instance.
        if (instance == null) {
            instance = new OmidManager();
        }
        return instance;
    }

    //Create partner for OM unless one exists
    public final Partner createPartner(String partnerName, String partnerVersion) {
        // Once the field is set, the same Partner is returned whatever name and version are
        // passed.
        if (partner != null) {
            return partner;
        }
        // The new Partner, or null if the library throws, is returned without being stored;
        // initialize assigns it to the field.
        Partner partner = null;
        try {
            partner = Partner.createPartner(partnerName, partnerVersion);
            FileLogger.logDebug("ADKIT_OM_MANAGER Partner created successfully in [createPartner]");
        } catch (Throwable e) {
            FileLogger.logError("ADKIT_OM_MANAGER Error occurred in [createPartner] with message: " + e.toString());
        }
        return partner;
    }

    //This method is used to initialize OM sdk and activate the SDK
    public void initialize(final Context context, final String partnerName, final String partnerVersion) {
        if (!isOmAvailable()) {
            return;
        }
        // enabled is set before the script check, so it stays true even when the method returns at
        // the next guard.
        setEnabled(true);
        // omJsData must already hold the service script. Without it nothing is activated and no
        // partner is made.
        if (!CommonUtils.isValidString(AdAssetDownloader.omJsData)) {
            FileLogger.logError("ADKIT_OM_MANAGER OM cannot be initialized as omidJSServiceContent is invalid  at [initializeOM]");
            return;
        }
        // Activation runs later on the main thread, so this method returns before partner is set.
        // A session set up before the task runs gets a null partner in createAdSessionContext.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Activation is asked for with the library's own version, and the result must
                    // also be compatible before the partner is created.
                    final boolean activated = Omid.activateWithOmidApiVersion(Omid.getVersion(), context);
                    final boolean isOmCompatible = Omid.isCompatibleWithOmidApiVersion(Omid.getVersion());

                    if (activated && isOmCompatible) {
                        FileLogger.logDebug("ADKIT_OM_MANAGER OM initialized at [initializeOM]");
                        partner = createPartner(partnerName, partnerVersion);
                    } else {
                        // Emptying the shared script acts as a failure flag: setUpNative,
                        // setUpWebView and isValidState all reject an invalid omJsData from then
                        // on.
                        AdAssetDownloader.omJsData = "";
                        FileLogger.logError("ADKIT_OM_MANAGER OM initialization failed at [initializeOM] with message: ");
                    }
                } catch (Throwable e) {
                    // Any exception during activation is treated like a failed activation and also
                    // empties the script.
                    AdAssetDownloader.omJsData = "";
                    FileLogger.logError("ADKIT_OM_MANAGER OM initialization failed at [initializeOM] with message: " + e.toString());
                }
            }
        });
    }

    //Set session for html based creative
    public void registerWebViewSession(WebView webView, ArrayList<View> friendlyOverlays) {
        if (!isOmAvailable()) {
            return;
        }
        if (!enabled) {
            return;
        }
        // An HTML creative with a NATIVE owner, so setUpWebView sends the impression itself right
        // after starting.
        setUpWebView(webView, Owner.NATIVE, friendlyOverlays);
    }

    //Set session for javascript owned creative
    public void registerJavaScriptSession(WebView webView, ArrayList<View> friendlyOverlays) {
        if (!isOmAvailable()) {
            return;
        }
        if (!enabled) {
            return;
        }
        // JavaScript-owned creatives are set up and started here. No impression is sent, so the
        // creative's own script must send it.
        setUpWebView(webView, Owner.JAVASCRIPT, friendlyOverlays);
    }

    //Set session for native media
    public void registerNativeSession(View contentView, List<OmidVerification> omidVerificationList, ArrayList<View> friendlyOverlays) {
        if (!isOmAvailable()) {
            return;
        }
        if (!enabled) {
            return;
        }
        // false selects the display path: no VideoEvents, and the impression is sent as soon as
        // the session starts.
        setUpNative(contentView, omidVerificationList, friendlyOverlays, false);
    }

    //Set session for native video
    public void registerNativeVideoSession(View contentView, List<OmidVerification> omidVerificationList, ArrayList<View> friendlyOverlays) {
        if (!isOmAvailable()) {
            return;
        }
        if (!enabled) {
            return;
        }
        // true selects the video path: VideoEvents is created and the impression waits for the
        // "loaded" video event.
        setUpNative(contentView, omidVerificationList, friendlyOverlays, true);
    }

    //Setup the Adsession and the objects needed for native creative
    public final void setUpNative(View contentView, List<OmidVerification> omidVerificationList, ArrayList<View> friendlyOverlays, boolean isVideoType) {

        // Unlike the register methods, this checks neither SDK availability nor enabled;
        // registerAdView, addFriendlyObstruction and startSession still check enabled on their
        // own.
        if (!CommonUtils.isValidString(AdAssetDownloader.omJsData)) {
            FileLogger.logError("ADKIT_OM_MANAGER omidJSServiceContent is not valid in [setUpNative]");
            return;
        }
        // A second setup while a session is live is ignored, even for a different view.
        if (adSession != null) {
            FileLogger.logDebug("ADKIT_OM_MANAGER adSession already created in [setUpNative]");
            return;
        }
        List<VerificationScriptResource> verificationScriptResources = new ArrayList<>();
        VerificationScriptResource verificationScriptResource;
        // A null or empty list ends the setup with no session created.
        if (omidVerificationList == null || omidVerificationList.size() == 0) {
            FileLogger.logError("ADKIT_OM_MANAGER measurementProviderModelList is not valid in [setUpNative]");
            return;
        }
        for (OmidVerification omidVerification : omidVerificationList) {
            try {
                // An entry is used if either the vendor key or the URL is non-empty. A blank or
                // malformed URL makes new URL throw, and the catch below skips only that entry.
                // Example: with two entries where the second has key "v" and URL "", the second
                // throws and only the first is kept.
                if (ValidationUtils.isNonEmpty(omidVerification.getVendorKey()) || ValidationUtils.isNonEmpty(omidVerification.getJavascriptResourceUrl())) {
                    // The factory that takes parameters is chosen only when they are non-empty.
                    if (ValidationUtils.isNonEmpty(omidVerification.getVerificationParameters())) {
                        verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(
                                omidVerification.getVendorKey(), new URL(omidVerification.getJavascriptResourceUrl()),
                                omidVerification.getVerificationParameters());
                        FileLogger.logDebug("ADKIT_OM_MANAGER VerificationScriptResource created with [vendorKey = " + omidVerification.getVendorKey() + "], [url = " + omidVerification.getJavascriptResourceUrl() + "], [params = " + omidVerification.getVerificationParameters() + "] in [setUpNative]");
                    } else {
                        verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(
                                omidVerification.getVendorKey(), new URL(omidVerification.getJavascriptResourceUrl()));
                        FileLogger.logDebug("ADKIT_OM_MANAGER VerificationScriptResource created with [vendorKey = " + omidVerification.getVendorKey() + "], [url = " + omidVerification.getJavascriptResourceUrl() + "] in [setUpNative]");
                    }
                    verificationScriptResources.add(verificationScriptResource);
                }
            } catch (Throwable e) {
                FileLogger.logError("ADKIT_OM_MANAGER Error occurred in creating [createVerificationScriptResource] in [setUpNative] with message: " + e.toString());
            }
        }
        // If every entry was skipped, no session is made.
        if (verificationScriptResources.size() == 0) {
            FileLogger.logError("ADKIT_OM_MANAGER verificationScriptResources is not valid in [setUpNative]");
            return;
        }
        // A null WebView makes createAdSessionContext take the native branch, with omJsData as the
        // service script.
        AdSessionContext adSessionContext = createAdSessionContext(null, verificationScriptResources);
        // NATIVE owner. The video flag decides whether media events are owned natively or not at
        // all.
        AdSessionConfiguration adSessionConfiguration = createAdSessionConfiguration(Owner.NATIVE, isVideoType);
        // Null means the context or configuration failed, or the library threw; nothing has been
        // stored yet, so a later call can try again.
        AdSession adSession = createAdSession(contentView, adSessionConfiguration, adSessionContext, friendlyOverlays, false);
        if (adSession == null) {
            return;
        }
        // Stored before the next calls because registerAdView, addFriendlyObstruction,
        // createAdEvents and createVideoEvents all read the field, not the local.
        this.adSession = adSession;
        registerAdView(contentView);
        setFriendlyObstructions(adSession, friendlyOverlays);
        AdEvents adEvents = createAdEvents();
        // Stored even when null. The early return then leaves adSession set and unstarted, so
        // later setups are ignored until destroySession.
        this.adEvents = adEvents;
        if (adEvents == null) {
            return;
        }
        // Created before startSession. If it fails, videoEvents stays null and isValidState
        // rejects every video event for this session.
        if (isVideoType) {
            VideoEvents videoEvents = createVideoEvents();
            this.videoEvents = videoEvents;
        }
        startSession();
        // A display ad counts its impression at start. A video ad sends it from dispatchVideoEvent
        // on "loaded".
        if (!isVideoType) {
            try {
                adEvents.impressionOccurred();
                FileLogger.logDebug("ADKIT_OM_MANAGER Impression occurred in [setUpNative] for AdEvents");
            } catch (Throwable e) {
                FileLogger.logError("ADKIT_OM_MANAGER Error occurred in [setUpNative] for [impressionOccurred] with message: " + e.toString());
            }
        }
    }

    //Setup the Adsession and the objects needed for html based creatives
    public final void setUpWebView(WebView webView, Owner owner, ArrayList<View> friendlyOverlays) {

        // Same script and single-session guards as setUpNative, and likewise no availability or
        // enabled check here.
        if (!CommonUtils.isValidString(AdAssetDownloader.omJsData)) {
            FileLogger.logError("ADKIT_OM_MANAGER omidJSServiceContent is not valid in [setUpWebView]");
            return;
        }
        if (adSession != null) {
            FileLogger.logDebug("ADKIT_OM_MANAGER adSession already created in [setUpWebView]");
            return;
        }
        // A non-null WebView selects the HTML context, so no verification list is passed.
        AdSessionContext adSessionContext = createAdSessionContext(webView, null);
        // HTML sessions always pass false for video, so their media owner is null unless the owner
        // is JAVASCRIPT.
        AdSessionConfiguration adSessionConfiguration = createAdSessionConfiguration(owner, false);
        AdSession adSession = createAdSession(webView, adSessionConfiguration, adSessionContext, friendlyOverlays, false);
        if (adSession == null) {
            return;
        }
        // Stored before registration for the same reason as in setUpNative: the helpers read the
        // field.
        this.adSession = adSession;
        registerAdView(webView);
        setFriendlyObstructions(adSession, friendlyOverlays);
        AdEvents adEvents = createAdEvents();
        this.adEvents = adEvents;
        if (adEvents == null) {
            return;
        }
        // Every HTML session is started here. For JAVASCRIPT owners, the impression is left to
        // the creative.
        startSession();
        // A failed impression is only logged; the session stays started.
        if (owner == Owner.NATIVE) {
            try {
                adEvents.impressionOccurred();
                FileLogger.logDebug("ADKIT_OM_MANAGER [impressionOccurred] occurred in [setUpWebView]");
            } catch (Throwable e) {
                FileLogger.logError("ADKIT_OM_MANAGER Error occurred in [setUpWebView] for [impressionOccurred] with message: " + e.toString());
            }
        }
    }

    //Create Configuration for adSession
    public final AdSessionConfiguration createAdSessionConfiguration(Owner contentOwner, boolean isVideoType) {

        // Three cases. JAVASCRIPT: both owners JAVASCRIPT and the flag true. Native video: both
        // NATIVE and false. Otherwise: media owner null and false. Example: setUpNative with
        // isVideoType true gives (NATIVE, NATIVE, false). Null is returned if the library throws,
        // and createAdSession then returns null.
        AdSessionConfiguration adsessionConfiguration = null;
        try {
            if (contentOwner == Owner.JAVASCRIPT) {
                adsessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(contentOwner,
                        contentOwner, true);
            } else if (isVideoType) {
                adsessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(contentOwner,
                        contentOwner, false);
            } else {
                adsessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(contentOwner,
                        null, false);
            }
            FileLogger.logDebug("ADKIT_OM_MANAGER AdSessionConfiguration created in [createAdSessionConfiguration]");
        } catch (Throwable e) {
            FileLogger.logError("ADKIT_OM_MANAGER Error occurred in [createAdSessionConfiguration] for [createAdSessionConfiguration] with message: " + e.toString());
        }
        return adsessionConfiguration;
    }

    //Create content context for adSession
    public final AdSessionContext createAdSessionContext(WebView webView, List<VerificationScriptResource> verificaitonList) {
        // Both branches pass the partner field, which is null until initialize's task has
        // succeeded. Any exception from the factory is caught and null is returned.
        AdSessionContext adSessionContext = null;
        try {
            if (webView != null) {
                adSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, webView, "");
            } else {
                adSessionContext = AdSessionContext.createNativeAdSessionContext(partner, AdAssetDownloader.omJsData, verificaitonList, "");
            }
            FileLogger.logDebug("ADKIT_OM_MANAGER AdSessionContext created at [createAdSessionContext]");
        } catch (Throwable e) {
            FileLogger.logError("ADKIT_OM_MANAGER Error occurred in [createAdSessionContext] for [createAdSessionContext] with message: " + e.toString());
        }
        return adSessionContext;
    }

    //Create AdSession for tracking measurement
    public final AdSession createAdSession(View contentView, AdSessionConfiguration adSessionConfiguration, AdSessionContext adSessionContext, ArrayList<View> friendlyObstructionView, boolean isNativeView) {
        AdSession adSession = null;
        // Returns null instead of throwing, and both setup methods stop on null.
        if (adSessionContext == null || adSessionConfiguration == null) {
            return null;
        }
        try {
            adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
            FileLogger.logDebug("ADKIT_OM_MANAGER Session created successfully in [tryInitSession]");
        } catch (Throwable e) {
            FileLogger.logError("ADKIT_OM_MANAGER Error occurred in [tryInitSession] for [createAdSession] with message: " + e.toString());
        }
        return adSession;
    }

    //Set View for tracking in adSession
    public void registerAdView(View view) {
        if (!isOmAvailable()) {
            return;
        }
        if (!enabled) {
            return;
        }
        // Registration needs a stored session, so the setup methods call this only after assigning
        // the field.
        if (adSession == null) {
            return;
        }
        adSession.registerAdView(view);
        FileLogger.logDebug("ADKIT_OM_MANAGER AdView registered at [registerAdView]");
    }

    //set the obstruction views for the session
    public final void setFriendlyObstructions(AdSession adSession, ArrayList<View> viewArrayList) {
        // A null list is only logged; the session still goes on to create events and start.
        if (adSession == null || viewArrayList == null) {
            FileLogger.logError("ADKIT_OM_MANAGER Friendly obstructions [null] at [setFriendlyObstructions]");
            return;
        }
        // Each view goes through addFriendlyObstruction, which uses the field session rather than
        // the parameter; in both setup methods they are the same object.
        for (View view : viewArrayList) {
            addFriendlyObstruction(view);
        }
        FileLogger.logDebug("ADKIT_OM_MANAGER Setting friendly obstructions at [setFriendlyObstructions]");
    }

    //add the obstruction views for the session
    public void addFriendlyObstruction(View view) {
        if (!isOmAvailable()) {
            return;
        }
        if (!enabled) {
            return;
        }
        if (adSession == null) {
            return;
        }
        // Public and reading the field, so it can also add views to a session that is already
        // running.
        adSession.addFriendlyObstruction(view);
    }

    //Start the adSession
    public void startSession() {
        if (!isOmAvailable()) {
            return;
        }
        if (!enabled) {
            return;
        }
        // Does nothing without a session. The setup methods call it only after events are created.
        if (adSession != null) {
            adSession.start();
            FileLogger.logDebug("ADKIT_OM_MANAGER Session started in [startSession]");
        }
    }

    //End the adSession
    public void destroySession() {
        // Not gated on enabled, so a session can still be finished after setEnabled(false).
        if (!isOmAvailable()) {
            return;
        }
        if (adSession == null) {
            return;
        }
        // The library session is finished first, then the local references are dropped.
        adSession.finish();
        // Clearing the session lets the next setup call build a new one. adEvents and videoEvents
        // are cleared with it.
        adSession = null;
        adEvents = null;
        videoEvents = null;
        // Emptying the map lets the next session send each one-shot event again.
        firedEvents.clear();
        FileLogger.logDebug("ADKIT_OM_MANAGER Session destroyed at [destroySession]");
    }

    //Check the validate state of adEvents and videoEvents before dispatching
    public final boolean isValidState() {
        // All four conditions must hold. HTML and native display sessions have no VideoEvents, so
        // every dispatchVideoEvent call is rejected for them.
        if (!CommonUtils.isValidString(AdAssetDownloader.omJsData) || videoEvents == null || adEvents == null || adSession == null) {
            FileLogger.logError("ADKIT_OM_MANAGER videoEvents = " + videoEvents + ", adEvents = " + adEvents + ", adSession = " + adSession + " [OM is in invalid State]");
            return false;
        }
        return true;
    }

    //Create VastProperties depending on isSkippable
    public final VastProperties createVastProperties(boolean isSkippable, float skipOffset) {
        VastProperties vastProperties;
        // skipOffset is used only on the skippable path. Position is fixed at STANDALONE, and
        // there is no catch here, so a library exception reaches dispatchVideoEvent's caller.
        if (isSkippable) {
            vastProperties = VastProperties.createVastPropertiesForSkippableVideo(skipOffset, true, Position.STANDALONE);
        } else {
            vastProperties = VastProperties.createVastPropertiesForNonSkippableVideo(true, Position.STANDALONE);
        }
        FileLogger.logDebug("ADKIT_OM_MANAGER created Vast Properties at [createVastPropertiesNativeVideo]");
        return vastProperties;
    }

    //Create AdEvents for ad lifeCycle events
    public final AdEvents createAdEvents() {
        AdEvents adEvents = null;
        try {
            // Reads the field, so the session must be stored first. A library exception returns
            // null.
            adEvents = AdEvents.createAdEvents(this.adSession);
            FileLogger.logDebug("ADKIT_OM_MANAGER AdEvents created successfully in [tryInitAdEvents]");
        } catch (Throwable e) {
            FileLogger.logError("ADKIT_OM_MANAGER Error occurred in [tryInitAdEvents] for [createAdEvents] with message: " + e.toString());
        }
        return adEvents;
    }

    //Create videoEvents for various events- loaded,buffer etc
    public final VideoEvents createVideoEvents() {
        VideoEvents videoEvents = null;
        try {
            // Like createAdEvents, it reads the stored session and returns null on failure.
            videoEvents = VideoEvents.createVideoEvents(this.adSession);
            FileLogger.logDebug("ADKIT_OM_MANAGER VideoEvents created successfully in [tryInitVideoEvents]");
        } catch (Throwable e) {
            FileLogger.logError("ADKIT_OM_MANAGER Error occurred in [tryInitVideoEvents] for [createVideoEvents] with message: " + e.toString());
        }
        return videoEvents;
    }

    //Dispatch various video event calls from sdk based on their tags
    public void dispatchVideoEvent(final String event, final HashMap<String, Object> extras) {
        // Returns early when the SDK is unavailable, tracking is off, or the session or either
        // event object is missing.
        if (!isOmAvailable()) {
            return;
        }
        if (!enabled) {
            return;
        }
        if (!isValidState()) {
            return;
        }
        // Switching on a String needs event to be non-null. Names that match no case are dropped
        // without a log.
        switch (event) {
            case "loaded":
                // Sent once per session. is_skippable must be a Boolean, and skip_offset is parsed
                // from its toString. Example: {is_skippable=true, skip_offset=5} gives "5", then
                // 5.0f, then skippable properties with offset 5.0.
                if (extras != null && firedEvents.get("loaded") == null) {
                    boolean isSkippable =  (Boolean) extras.get("is_skippable");
                    float skipOffset = Float.valueOf(extras.get("skip_offset").toString());

                    videoEvents.loaded(createVastProperties(isSkippable, skipOffset));
                    // The flag is set only after loaded returns, so if loaded throws, a later
                    // "loaded" can try again.
                    firedEvents.put("loaded", true);
                    FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [LOADED]");

                    // The video impression is sent here. If it fails, the loaded flag stays set
                    // and the impression is not retried.
                    try {
                        adEvents.impressionOccurred();
                        FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [LOADED] impression occurred  for AdEvents");
                    } catch (Throwable e) {
                        FileLogger.logError("ADKIT_OM_MANAGER Error occurred in [playbackProgressEventsNativeVideo] for [impressionOccurredWithError] with message: " + e.toString());
                    }
                }
                break;
            case "start":
                // duration and volume are parsed from their toString values.
                if (extras != null && firedEvents.get("start") == null) {
                    float duration = Float.valueOf(extras.get("duration").toString());
                    float volume = Float.valueOf(extras.get("volume").toString());
                    // !(duration > 0) also rejects NaN. Example: duration 0 breaks without setting
                    // the flag, so a later "start" with a positive duration can still be sent.
                    if (!(duration > 0)) {
                        break;
                    }
                    videoEvents.start(duration, volume);
                    firedEvents.put("start", true);
                    FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [START]");
                }
                break;
            case "firstQuartile":
                // For the quartile, midpoint, complete and skipped events, the flag is set before
                // the library call, so a call that throws is not retried.
                if (firedEvents.get("firstQuartile") == null) {
                    firedEvents.put("firstQuartile", true);
                    videoEvents.firstQuartile();
                    FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [FIRST_QUARTILE]");
                }
                break;
            case "midpoint":
                if (firedEvents.get("midpoint") == null) {
                    firedEvents.put("midpoint", true);
                    videoEvents.midpoint();
                    FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [MID_POINT]");
                }
                break;
            case "bufferStart":
                // Buffer events are not deduplicated; every call is forwarded.
                videoEvents.bufferStart();
                FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [BUFFER_START]");
                break;
            case "bufferFinish":
                videoEvents.bufferFinish();
                FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [BUFFER_FINISH]");
                break;
            case "thirdQuartile":
                if (firedEvents.get("thirdQuartile") == null) {
                    firedEvents.put("thirdQuartile", true);
                    videoEvents.thirdQuartile();
                    FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [THIRD_QUARTILE]");
                }
                break;
            case "complete":
                // complete and skipped have separate flags, so each can be sent once in the same
                // session.
                if (firedEvents.get("complete") == null) {
                    firedEvents.put("complete", true);
                    videoEvents.complete();
                    FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [COMPLETE]");
                }
                break;
            case "skipped":
                if (firedEvents.get("skipped") == null) {
                    firedEvents.put("skipped", true);
                    videoEvents.skipped();
                    FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [SKIPPED]");
                }
                break;
            case "volumeChange":
                // Forwarded on every call, with volume parsed from its toString. Null extras are
                // ignored.
                if (extras != null) {
                    final float volume = Float.valueOf(extras.get("volume").toString());
                    videoEvents.volumeChange(volume);
                    FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [VOLUME_CHANGE]");
                }
                break;

            case "pause":
                // pause and resume are forwarded each time, with no deduplication.
                videoEvents.pause();
                FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [PAUSE]");
                break;

            case "resume":
                videoEvents.resume();
                FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [RESUME]");
                break;

            case "adUserInteraction":
                if (extras != null) {
                    // The value sits under the same key as the event name. Calling equals on the
                    // constant also handles a missing value, and any other value is ignored.
                    final String interactionType = (String) extras.get("adUserInteraction");
                    if ("interaction_type_click".equals(interactionType)) {
                        videoEvents.adUserInteraction(InteractionType.CLICK);
                        FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [AD_USER_INTERACTION] interactionType [InteractionTypeClick]");
                    } else if ("interaction_type_invitation_accepted".equals(interactionType)) {
                        videoEvents.adUserInteraction(InteractionType.INVITATION_ACCEPTED);
                        FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [INTERACTION_TYPE_INVITATION_ACCEPTED] " +
                                "interactionType [INTERACTION_TYPE_INVITATION_ACCEPTED]");
                    }
                }
                break;

            case "playerStateChange":
                if (extras != null) {
                    // The state is read under the event name and must be a non-null String,
                    // because equals is called on it. Unrecognized states are ignored.
                    final String state = (String) extras.get("playerStateChange");
                    if (state.equals("player_state_minimized")) {
                        videoEvents.playerStateChange(PlayerState.MINIMIZED);
                        FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE] state [PLAYER_STATE_MINIMIZED]");
                    } else if (state.equals("player_state_collapsed")) {
                        videoEvents.playerStateChange(PlayerState.COLLAPSED);
                        FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE] state [PLAYER_STATE_COLLAPSED]");
                    } else if (state.equals("player_state_normal")) {
                        videoEvents.playerStateChange(PlayerState.NORMAL);
                        FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE] state [PLAYER_STATE_NORMAL]");
                    } else if (state.equals("player_state_expanded")) {
                        videoEvents.playerStateChange(PlayerState.EXPANDED);
                        FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE] state [PLAYER_STATE_EXPANDED]");
                    } else if (state.equals("player_state_fullscreen")) {
                        videoEvents.playerStateChange(PlayerState.FULLSCREEN);
                        FileLogger.logDebug("ADKIT_OM_MANAGER [playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE] state [PLAYER_STATE_FULLSCREEN]");
                    }
                }
                break;
        }
    }

    //Return script to be injected in html markup
    public String injectOmScript(String source) {
        // Returns the markup unchanged when the SDK is missing, tracking is disabled, or injection
        // throws.
        if (!isOmAvailable()) {
            return source;
        }
        if (!enabled) {
            return source;
        }
        try {
            // The library inserts the shared service script into the given HTML. omJsData is not
            // checked for validity here.
            String scriptToBeInjected = ScriptInjector.injectScriptContentIntoHtml(AdAssetDownloader.omJsData, source);
            FileLogger.logDebug("ADKIT_OM_MANAGER Script injected at [getOMInjectedServiceScript]");
            return scriptToBeInjected;
        } catch (Throwable e) {
            FileLogger.logError("ADKIT_OM_MANAGER Error occurred in [getOMInjectedServiceScript] for [injectScriptContent] with message: " + e.toString());
        }
        return source;
    }

    //Set whether tracking should be enabled or not
    public void setEnabled(boolean enabled) {
        // false turns the register, dispatch and inject methods into no-ops but does not end a
        // live session; destroySession still works.
        this.enabled = enabled;
    }

}
