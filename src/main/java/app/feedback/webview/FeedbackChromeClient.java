/*
 * Handles a campaign page's console output, JavaScript dialogs, and requests for camera,
 * microphone and location. Dialogs appear only for a preloaded campaign. An access request is
 * granted at once when the app already holds the matching Android permissions. Otherwise, on API
 * 23 and up, with an Activity context and either no campaign or one showing a close button, the
 * runtime permission dialog is raised and an AdImageRequest is stored on the host card. The page
 * is answered only when that stored request's onRequestPermissionsResult is called; in the
 * remaining cases it is refused at once.
 */
package app.feedback.webview;

import app.devicemonitor.AdImageRequest;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import ad.campaign.model.AdCampaign;
import app.ad.card.AbstractAdCard;
import app.log.FileLogger;
import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedbackChromeClient extends WebChromeClient {
    public final Context context;
    public final AdCampaign offer;
    public final AbstractAdCard host;

    public FeedbackChromeClient(final Context context, final AdCampaign offer, final AbstractAdCard host) {
        this.context = context;
        this.offer = offer;
        this.host = host;
    }

    /**
     * The campaign is taken from the host card. With a null host both fields are null, which makes
     * isJsDialogAllowed false.
     */
    public FeedbackChromeClient(final Context context, final AbstractAdCard host) {
        this.context = context;
        this.offer = host == null ? null : host.getCampaign();
        this.host = host;
    }

    public final boolean isJsDialogAllowed() {
        return offer != null && offer.isPreloaded();
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // A non-null message is logged and reported as handled, so WebView does not log it again.
        // Uncaught reference errors stop after the first log line, without source and line number.
        // A null input returns false and leaves the default handling.
        if (consoleMessage != null && consoleMessage.message() != null) {
            FileLogger.logDebug("FROM JS Console :: " + consoleMessage.message());

            if (consoleMessage.message().contains("Uncaught ReferenceError")) {
                return true;
            }

            FileLogger.logDebug("JS console " + consoleMessage.message() + (consoleMessage.sourceId() == null ? "" : " at " + consoleMessage.sourceId()) + ":" + consoleMessage.lineNumber());

            return true;
        }

        return false;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest permissionRequest) {
        try {
            final List<String> permissions = new ArrayList<>();

            // Maps WebView resources to Android permissions: for example, [VIDEO_CAPTURE,
            // AUDIO_CAPTURE] becomes [CAMERA, RECORD_AUDIO], and other resources add nothing. The
            // whole branch runs only on API 21 and later.
            if (Build.VERSION.SDK_INT >= 21) {
                for (String resource : permissionRequest.getResources()) {
                    if ("android.webkit.resource.VIDEO_CAPTURE".equalsIgnoreCase(resource)) {
                        permissions.add(Manifest.permission.CAMERA);
                    }

                    if ("android.webkit.resource.AUDIO_CAPTURE".equalsIgnoreCase(resource)) {
                        permissions.add(Manifest.permission.RECORD_AUDIO);
                    }
                }

                // The page gets its resources at once only when the app holds every permission
                // they need; otherwise all of them are asked for.
                boolean held = !permissions.isEmpty();
                // Because held starts false for an empty list, a request with no recognised
                // resource never gets an immediate grant.
                for (String permission : permissions) {
                    held &= CommonUtils.checkPermission(context, permission, false);
                }
                if (held) {
                    permissionRequest.grant(permissionRequest.getResources());

                    return;
                }

                if (permissionRequest.getResources().length > 0) {
                    // The runtime dialog needs API 23, an Activity to host it, and either no
                    // campaign or one that shows a close button. Every other case denies the page
                    // at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ((offer == null || offer.isShowCloseButton()) && context instanceof Activity)) {
                        if (host != null) {
                            // The host card keeps this request, and the page stays unanswered
                            // until its onRequestPermissionsResult runs.
                            host.setImageRequest(new AdImageRequest() {
                                @Override
                                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                                    // Grants only when there is at least one result and every
                                    // result is granted. For example, [GRANTED, DENIED] or an
                                    // empty array denies.
                                    boolean allGranted = grantResults.length > 0;
                                    for (int grantResult : grantResults) {
                                        allGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
                                    }
                                    if (allGranted) {
                                        permissionRequest.grant(permissionRequest.getResources());
                                    } else {
                                        permissionRequest.deny();
                                    }
                                }
                            });
                        }

                        ((Activity) context).requestPermissions(permissions.toArray(new String[permissions.size()]), 1002);
                    } else {
                        permissionRequest.deny();
                    }
                }
            }
        } catch (Throwable t) {
            // On any failure the base class handles the request, and its default is to deny.
            FileLogger.logThrowable(t);

            super.onPermissionRequest(permissionRequest);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        try {
            // Location is asked for only when fine location is not yet held. The same API,
            // Activity and close-button rules as for camera access decide between the runtime
            // dialog and an immediate refusal. Each answer passes retain=false, so the origin is
            // asked again next time.
            if (!CommonUtils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION, false)) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if ((offer == null || offer.isShowCloseButton()) && context instanceof Activity) {
                        if (host != null) {
                            host.setImageRequest(new AdImageRequest() {
                                @Override
                                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                                    // Only the first result is checked, because the request names
                                    // a single permission.
                                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                        callback.invoke(origin, true, false);
                                    } else {
                                        callback.invoke(origin, false, false);
                                    }
                                }
                            });
                        }

                        ((Activity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
                    } else {
                        callback.invoke(origin, false, false);
                    }
                } else {
                    callback.invoke(origin, false, false);
                }
            } else {
                callback.invoke(origin, true, false);
            }
        } catch (Throwable t) {
            FileLogger.logThrowable(t);

            callback.invoke(origin, false, false);
        }

        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        FileLogger.logDebug("JS alert" + message);

        // Dialogs use the default handling only for a preloaded campaign. Otherwise the dialog is
        // cancelled, and returning true tells WebView it was handled, so none appears.
        if (isJsDialogAllowed()) {
            return super.onJsAlert(view, url, message, result);
        } else {
            result.cancel();
            return true;
        }
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        FileLogger.logDebug("JS confirm " + message);

        if (isJsDialogAllowed()) {
            return super.onJsConfirm(view, url, message, result);
        } else {
            // Cancelling makes the page's confirm() return false.
            result.cancel();
            return true;
        }
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        FileLogger.logDebug("JS prompt " + message);

        if (isJsDialogAllowed()) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        } else {
            // Cancelling makes the page's prompt() return null.
            result.cancel();
            return true;
        }
    }
}
