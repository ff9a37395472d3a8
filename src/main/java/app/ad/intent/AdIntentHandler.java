/*
 * Turns ad actions into Android intents: sharing text or a file, dialing, opening links, browsers,
 * media, SMS, the camera and calendar inserts, and saving a remote image to the pictures folder.
 * Each launcher uses startActivityForResult with request code 100 when the context is the ad
 * activity type, and plain startActivity otherwise. The mail and share entry points parse a
 * query-like string into the recipient, subject, body and attachmentPath fields. They may download
 * an http attachment with DownloadFileTask, then call shareContent, which builds its intent
 * through createShareIntent. Those fields are instance state, so a value from one call stays until
 * a later call overwrites it. saveImageAsync runs saveImageFile on a new thread, which relies on
 * getAlbumDir and copyStream.
 */
package app.ad.intent;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.log.FileLogger;
import b.a.e.m.ClientInfo;
import app.network.task.DownloadFileTask;
import app.util.CalendarHelper;
import app.util.CacheUtils;
import app.util.CommonUtils;
import app.util.DeviceInfo;
import app.util.HttpUtils;
import app.util.ValidationUtils;
import app.util.ToastUtils;

import com.tellalin.sdk.TellalinAdActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AdIntentHandler {

	/**
	 * Used both to start activities and to pick the launch path by its runtime type; when it is an
	 * Activity, the file share can also post work to its UI thread.
	 */
	public final Context context;
    /**
     * Filled by sendMail, shareViaChooser and openWhatsApp, and overwritten only by keys present
     * in a later call, so a body parsed in one call is reused by the next call that lacks one.
     */
    public String recipient = "";
    public String subject = "";
    public String body = "";
    public String attachmentPath = "";
    public String targetPackage = "";

    public AdIntentHandler(final Context context) {
		this.context = context;
	}

	/**
	 * Builds an ACTION_SEND intent. A non-empty to is split on colons and the second piece becomes
	 * the single EXTRA_EMAIL entry, e.g. "mailto:someone" gives "someone"; with no colon the entry
	 * is an empty string. The mail type message/rfc822 is set only when a recipient string is
	 * given, otherwise text/plain.
	 */
	public final Intent createShareIntent(String to, String subject, String body, String targetPackage) {
		Intent i = new Intent(Intent.ACTION_SEND);
        if(ValidationUtils.isNonEmpty(to)) {
			String email = "";
			if (to.contains(":")){
				email = to.split(":")[1];
			}
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
			i.setType("message/rfc822");
		} else
			i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);
        // An empty targetPackage leaves the intent open to any matching app; a non-empty one
        // restricts it to that package.
        if (ValidationUtils.isNonEmpty(targetPackage))
            i.setPackage(targetPackage);
        // setFlags replaces every flag; the file share in shareContent adds NEW_TASK with addFlags
        // so this read grant stays.
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return i;
	}

	/**
	 * Returns a named subfolder of the public Pictures directory, creating it if needed, or null
	 * when storage is not mounted read/write or the folder can neither be made nor found.
	 */
	public final File getAlbumDir() {
        String state = Environment.getExternalStorageState();
        File storageDir = null;
        
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AcmeAd");
        	if (storageDir != null) {
        		// mkdirs also returns false when the folder already exists, so failure is only a
        		// false result with no existing folder.
        		if (! storageDir.mkdirs()) {
	        		if (! storageDir.exists()){
	        			FileLogger.logError("Failed to create camera directory");
	        			return null;
	        		}
        		}
        	}
        } else {
            FileLogger.logError("External storage is not mounted READ/WRITE.");
        }
        
        return storageDir;
	}
	
	/**
	 * Neither stream is closed here; the caller owns both. A failed read or write is logged and
	 * rethrown to the caller.
	 */
	public final void copyStream(InputStream input, OutputStream output) {
		try {
			byte[] buffer = new byte[1024];
			int len = 0;
			// read returns -1 only at end of stream; each pass writes exactly the len bytes read,
			// which may be fewer than the 1024-byte buffer.
			while ((len = input.read(buffer, 0, buffer.length)) != -1) {
				output.write(buffer, 0, len);
			}
		} catch (Throwable e) {
			FileLogger.logErrorThrowable("Error saving picture: ", e);
			throw new RuntimeException(e);
		}
	}

    /**
     * With no filePath the intent starts at once. With a file, the type becomes image/jpeg unless
     * it is already the mail type, and the start waits until the media scanner returns a content
     * Uri for the file.
     */
    public final void shareContent(final String to, final String subject, final String body, final String filePath, final String targetPackage) {
        final Intent intent = createShareIntent(to, subject, body, targetPackage);
        if (ValidationUtils.isNonEmpty(filePath)) {
            if (!"message/rfc822".equals(intent.getType()))
                intent.setType("image/jpeg");
            final File media = new File(filePath);
            // The scan callback does not arrive on the main thread, so the start is posted to the
            // UI thread; a context that is not an Activity gets no launch at all in this branch.
            MediaScannerConnection.scanFile(context, new String[]{media.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, final Uri uri) {
                    if (!(context instanceof Activity))
                        return;

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The stream extra is attached only here because the Uri exists
                                // only after the scan completes.
                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (context instanceof TellalinAdActivity) {
                                    ((TellalinAdActivity) context).startActivityForResult(Intent.createChooser(intent, "Choose app to share"), 100);
                                } else {
                                    context.startActivity(Intent.createChooser(intent, "Choose app to share"));
                                }
                            } catch (Throwable e) {
                                // Any failure to start, such as no app accepting the chooser, ends
                                // in a toast instead of an exception escaping on the UI thread.
                                ToastUtils.showToast(context, "Share activity not found");
                            }
                        }
                    });
                }
            });
        }
        else {
            // setFlags here also drops the read grant, which is harmless since no file Uri is
            // attached on this path.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (context instanceof TellalinAdActivity) {
                ((TellalinAdActivity) context).startActivityForResult(intent, 100);
            } else {
                context.startActivity(intent);
            }
        }
    }

	/**
	 * Returns false for an invalid string, a missing telephony service or a device without a phone
	 * radio. Otherwise it opens the dialer prefilled with url and returns true; ACTION_DIAL only
	 * fills the number and leaves the call to the user.
	 */
	public final boolean dialPhone(String url) {
		if (! CommonUtils.isValidString(url)) {
			return false;
		}
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				Intent callNumberIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                callNumberIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (context instanceof TellalinAdActivity) {
                    ((TellalinAdActivity) context).startActivityForResult(callNumberIntent, 100);
                } else {
                    context.startActivity(callNumberIntent);
                }
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Tries appurl as an intent: URI first, then falls back to viewing fallbackurl. Returns true
	 * once either activity starts, and false when appurl is empty, the fallback is empty, or the
	 * fallback also fails to start.
	 */
	public boolean openHtmlCardAction(String appurl, String fallbackurl) {
		if (!ValidationUtils.isNonEmpty(appurl)) 
			return false;

		try {
			Intent appIntent = Intent.parseUri(appurl, Intent.URI_INTENT_SCHEME);
			if (appIntent != null) {
				// Adding the browsable category and clearing the explicit component and selector
				// make the parsed intent resolve only the way a link tapped in a browser would,
				// through action, data and categories.
				appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				appIntent.setComponent(null);
				// setSelector exists only from API 15, hence the version check.
				if (Build.VERSION.SDK_INT >= 15) {
					appIntent.setSelector(null);
				}
			}
			if ((appIntent != null) && (appIntent.resolveActivity(context.getPackageManager()) != null)) {
				appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (context instanceof TellalinAdActivity) {
                    ((TellalinAdActivity) context).startActivityForResult(appIntent, 100);
                } else {
                    context.startActivity(appIntent);
                }
				return true;
			}
			// A link that parses but resolves to no activity goes on to the fallback, as when
			// parsing or starting throws.
			FileLogger.logInfo("Invalid html card action!");
			throw new IllegalStateException("Invalid html card action!");
		} catch (Throwable e) {
			FileLogger.logThrowable(e);
			if (! ValidationUtils.isNonEmpty(fallbackurl)) {
				FileLogger.logError("HTML card fallback URL is empty");
				return false;
			}
			FileLogger.logInfo("HTML card fallback URL is: " + fallbackurl);
			try {
				Intent fallbackIntent =  new Intent(Intent.ACTION_VIEW);
				fallbackIntent.setData(Uri.parse(fallbackurl));
				fallbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (context instanceof TellalinAdActivity) {
                    ((TellalinAdActivity) context).startActivityForResult(fallbackIntent, 100);
                } else {
                    context.startActivity(fallbackIntent);
                }
				return true;
			} catch (Throwable efb) {
				FileLogger.logInfo("html card Could not start Activity for " + fallbackurl);
			}
		}
		
		return false;
	}
		
	/**
	 * Launch failures, such as no camera app being installed, are only logged.
	 */
	public void openCamera() {
		try {
			Intent i = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (context instanceof TellalinAdActivity) {
				((TellalinAdActivity) context).startActivityForResult(i, 100);
			} else {
				context.startActivity(i);
			}
		} catch (Throwable e) {
			FileLogger.logThrowable(e);
		}
	}

	/* Add a calendar event */
	@SuppressLint("SimpleDateFormat")
	public void addCalendarEvent(final String params) {
		// Expects a JSON object with description, location, summary, start and end. With API 14 or
		// later and WRITE_CALENDAR held, it opens the calendar insert screen; otherwise it passes
		// the fields to CalendarHelper. Any failure ends in a debug toast.
		if (! CommonUtils.isValidString(params)) {
			return;
		}
		
		try {
			/* params are like: {\"description\":\"Party\",\"location\":\"Somewhere\",\"summary\":\"My exciting party\",\"start\":\"2013-09-20T12:00+05:30\",\"end\":\"2013-09-21T18:00+05:30\"} */
			String data = params
				.replace("\\", "")
				.replace("\"{", "{")
				.replace("}\"", "}");

			// The replace chain above strips every backslash and the quotes around braces, so an
			// escaped object wrapped in outer quotes becomes plain JSON; a backslash inside a
			// value is removed as well.
			JSONObject jo = new JSONObject(data);
			/* For some events the description has no defined value */
			String description = jo.optString("description", "Untitled");
			String location = jo.optString("location", "unknown");
			// optString without a default gives an empty summary when it is missing, while
			// description and location fall back to fixed placeholders.
			String summary = jo.optString("summary");
			if (Build.VERSION.SDK_INT >= 14 && DeviceInfo.hasPermission(context, Manifest.permission.WRITE_CALENDAR)) {
				/* Dates are like: 2013-09-20T12:00+05:30, 2013-09-21T18:00+05:30 */
				final String sdf[] = {"yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ssZ"};
				// getString throws when start is missing, which lands in the outer catch; end is
				// optional.
				final String start = jo.getString("start");
				final String end = jo.optString("end");

				long dstart = 0;
				long dend = 0;

				/* First pass parses the start date, second pass the end date */
				for (int i = 0; i < 2; i++) {
					String date = (i == 0) ? start : end;
					if (!TextUtils.isEmpty(date)) {
						// Removes the colon from a trailing offset, "+05:30" becoming "+0530",
						// because the Z pattern in SimpleDateFormat reads the colon-free form.
						String changeDate = date.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");

						// Tries the minutes-only pattern first, then the one with seconds, and the
						// first success breaks out; if both fail the value stays 0.
						for (int j = 0; j < 2; j++) {
							try {
								SimpleDateFormat sdfj = new SimpleDateFormat(sdf[j]);
								if (i == 0) {
									dstart = sdfj.parse(changeDate).getTime();
								} else {
									dend = sdfj.parse(changeDate).getTime();
								}
								break;
							} catch (Throwable e) {
								FileLogger.logThrowable(e);
							}
						}
					}
				}

				Intent intent = new Intent(Intent.ACTION_INSERT)
						.setType("vnd.android.cursor.item/event");

				intent.putExtra("title", description);
				intent.putExtra("description", summary);
				intent.putExtra("eventLocation", location);
				// A value of 0 means missing or unparsable, so that time extra is left off the
				// intent.
				if (dstart > 0) {
					intent.putExtra("beginTime", dstart);
				}
				if (dend > 0) {
					intent.putExtra("endTime", dend);
				}

				if (context instanceof TellalinAdActivity) {
					((TellalinAdActivity) context).startActivityForResult(intent, 100);
				} else {
					context.startActivity(intent);
				}
			} else {
				String startTime = jo.optString("start", "").trim();
				String endTime = jo.optString("end", "").trim();

				// This branch needs start and end to contain a T; without one, split yields a
				// single piece and index 1 throws into the outer catch.
				String startTwoParts[] = startTime.split("T");
				String endTwoParts[] = endTime.split("T");

				String startDate = startTwoParts[0];
				String endDate = endTwoParts[0];

				// Splitting the time part on + or - leaves the clock time, e.g. "12:00+05:30"
				// gives "12:00" at index 0.
				String startTime1[] = startTwoParts[1].split("[-+]");
				String endTime1[] = endTwoParts[1].split("[-+]");

				TimeZone tz = TimeZone.getDefault();
				// Only the start value sets the zone: in "12:00+05:30" the sign is found at index
				// 5, giving "GMT+05:30". With no sign the device default zone is kept.
				Matcher matcher = Pattern.compile("[-+]").matcher(startTwoParts[1]);
				if (matcher.find()) {
					String gmtOffset = startTwoParts[1].substring(matcher.start());
					tz = TimeZone.getTimeZone("GMT" + gmtOffset);
				}

				// Each value is the date part, a space, then the clock time, e.g. the date
				// followed by " 12:00".
				String startTimeValue = (startDate + " " + startTime1[0]);
				String endTimeValue = (endDate + " " + endTime1[0]);

				/* Otherwise hand the event details over to the calendar helper */
				ClientInfo clientInfo = new ClientInfo();
				// The ClientInfo setters carry the event to CalendarHelper in this order:
				// description, summary, the start and end strings, location and zone.
				clientInfo.setUserId(description);
				clientInfo.setAppName(summary);
				clientInfo.setDeviceModel("");
				clientInfo.setAppVersion("");
				clientInfo.setOsVersion(startTimeValue);
				clientInfo.setLocale(endTimeValue);
				clientInfo.setCarrier(location);
				clientInfo.setTimeZone(tz);

				CalendarHelper.addCalendarEvent(context, clientInfo);
			}
			
		} catch (Throwable e) {
			ToastUtils.showDebugToast(context, "Failed to save event ! ");
		}
	}

	// Used to multi share intent
	public boolean shareViaChooser(final String params) {
		// Reads the text after the first colon as &-separated pairs, URL-decoding body= and file=
		// values, e.g. "x:body=Hi%20there" sets body to "Hi there". Returns true once a share
		// starts or a download is queued; with a download, the share happens later in its
		// callback.
		if (!CommonUtils.isValidString(params)) {
			return false;
		}

		try {
			String[] query = params.split(":");

			if (query.length > 0) {
				String params1 = query[1].trim();
				if (ValidationUtils.isNonEmpty(params1)) {
					final String[] data = params1.split("&");
					if (data.length > 0) {
						for (String dataLet : data) {
							// The value starts at the key's index plus 5, the length of body=; a
							// later duplicate key overwrites an earlier one.
							if (dataLet.contains("body="))
								this.body = URLDecoder.decode(dataLet.substring(dataLet.indexOf("body=") + 5), "UTF-8");
							if (dataLet.contains("file="))
								this.attachmentPath = URLDecoder.decode(dataLet.substring(dataLet.indexOf("file=") + 5), "UTF-8");
						}
					}
				}
			}
			// Only an attachment that HttpUtils accepts as an http URL is downloaded; otherwise
			// the share goes out without a file.
			if (ValidationUtils.isNonEmpty(attachmentPath) && HttpUtils.isHttpUrl(attachmentPath)) {
				final String imgPath = CacheUtils.buildFileName(attachmentPath, "ACME");
				(new DownloadFileTask(context, attachmentPath, imgPath, CacheUtils.getPvDirName(), new DownloadFileTask.ProgressListener() {
					@Override
					public void onProgress(double percent) {

					}

					@Override
					public void onFailure(String errMsg) {
						FileLogger.logDebug("Failed to download attachment" + errMsg);
						// A failed download still shares the body, without an attachment.
						shareContent("", "", body, null, null);
					}

					@Override
					public void onSuccess(String filePath) {
						shareContent("", "", body, filePath, null);
					}
				})).executeAsync();
			} else {
				shareContent("", "", body, null, null);
			}
			return true;

		} catch (Throwable t) {
			FileLogger.logErrorThrowable("Share App Chooser Failed", t);
		}
		return false;
	}
	
	/**
	 * Returns true only when some activity resolves the view intent and is started.
	 */
	public boolean openBrowser(final String url) {
		if (! CommonUtils.isValidString(url)) {
			return false;
		}
		
		try {
			Intent web = new Intent(Intent.ACTION_VIEW);
			web.setData(Uri.parse(url));
			ComponentName info = web.resolveActivity(context.getPackageManager());
			if (info != null) {
				if (context instanceof TellalinAdActivity){
					((TellalinAdActivity)context).startActivityForResult(web, 100);
				} else {
					// NEW_TASK is set only on the startActivity path, which needs it when the
					// context is not an Activity.
					web.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(web);
				}
				return true;
			} else {
				FileLogger.logError("Could not start Browser with : " + url);
			}
			
		} catch (Throwable t) {
			FileLogger.logThrowable(t);
		}
		return false;
	}

	/**
	 * Same parsing and download flow as shareViaChooser, but every resulting share is limited to
	 * one fixed package.
	 */
	public boolean openWhatsApp(final String params) {
		if (!CommonUtils.isValidString(params)) {
			return false;
		}

		try {
			// Kept in the field because the download callbacks read it after this method returns.
			targetPackage = "com.whatsapp";
			String[] query = params.split(":");

			if (query.length > 0) {
				String params1 = query[1].trim();
				if (ValidationUtils.isNonEmpty(params1)) {
					final String[] data = params1.split("&");
					if (data.length > 0) {
						for (String dataLet : data) {
							if (dataLet.contains("body="))
								this.body = URLDecoder.decode(dataLet.substring(dataLet.indexOf("body=") + 5), "UTF-8");
							if (dataLet.contains("file="))
								this.attachmentPath = URLDecoder.decode(dataLet.substring(dataLet.indexOf("file=") + 5), "UTF-8");
						}
					}
				}
			}
			if (ValidationUtils.isNonEmpty(attachmentPath) && HttpUtils.isHttpUrl(attachmentPath)) {
				final String imgPath = CacheUtils.buildFileName(attachmentPath, "ACME");
				(new DownloadFileTask(context, attachmentPath, imgPath, CacheUtils.getPvDirName(), new DownloadFileTask.ProgressListener() {
					@Override
					public void onProgress(double percent) {

					}

					@Override
					public void onFailure(String errMsg) {
						FileLogger.logDebug("Failed to download attachment" + errMsg);
						shareContent("", "", body, null, targetPackage);
					}

					@Override
					public void onSuccess(String filePath) {
						shareContent("", "", body, filePath, targetPackage);
					}
				})).executeAsync();
			} else {
				shareContent("", "", body, null, targetPackage);
			}
			return true;

		} catch (Throwable t) {
			FileLogger.logErrorThrowable("WhatsApp open Failed", t);
		}
		return false;
	}
	
	public void openAudio(final String url) {
		if (! CommonUtils.isValidString(url)) {
			return;
		}
		
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(url), "audio/*");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (context instanceof TellalinAdActivity) {
				((TellalinAdActivity) context).startActivityForResult(i, 100);
			} else {
				context.startActivity(i);
			}
		} catch (Throwable t) {
			FileLogger.logThrowable(t);
		}
	}
	
	public void openVideo(final String url) {
		if (! CommonUtils.isValidString(url)) {
			return;
		}
		
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(url), "video/*");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (context instanceof TellalinAdActivity) {
				((TellalinAdActivity) context).startActivityForResult(i, 100);
			} else {
				context.startActivity(i);
			}
		} catch (Throwable t) {
			FileLogger.logThrowable(t);
		}
	}
	
	/**
	 * Parses "recipient?subject=...&body=...&file=...", e.g. "someone?subject=Hi&body=Yo" sets
	 * recipient "someone", subject "Hi" and body "Yo". createShareIntent keeps only text after a
	 * colon, so the recipient needs a prefix such as mailto: to fill EXTRA_EMAIL.
	 */
	public boolean sendMail(final String mailid) {
		if (! CommonUtils.isValidString(mailid)) {
			return false;
		}
		
		try {
			String params[] = mailid.split("\\?");
			
			if(params.length > 0){
				this.recipient = URLDecoder.decode(params[0].trim(), "UTF-8");
				if(params.length > 1){
					String query = params[1].trim();
					if(ValidationUtils.isNonEmpty(query)){
						final String[] data = query.split("&");
						if(data.length > 0){
							for(String dataLet : data){
								// The offset 8 is the length of subject=.
								if(dataLet.contains("subject=")) 
									this.subject = URLDecoder.decode(dataLet.substring(dataLet.indexOf("subject=") + 8), "UTF-8");
								if(dataLet.contains("body=")) 
									this.body = URLDecoder.decode(dataLet.substring(dataLet.indexOf("body=") + 5), "UTF-8");
								if(dataLet.contains("file=")) 
									this.attachmentPath = URLDecoder.decode(dataLet.substring(dataLet.indexOf("file=") + 5), "UTF-8");
							}
						}
					}
				}
			}
			if(ValidationUtils.isNonEmpty(attachmentPath) && HttpUtils.isHttpUrl(attachmentPath)) {
				final String imgPath = CacheUtils.buildFileName(attachmentPath, "ACME");
				(new DownloadFileTask(context, attachmentPath, imgPath, CacheUtils.getPvDirName(), new DownloadFileTask.ProgressListener() {

					@Override
					public void onProgress(double percent) {

					}

					@Override
					public void onFailure(String errMsg) {
						FileLogger.logDebug("Failed to download attachment" + errMsg);
						shareContent(recipient, subject, body, null, null);
					}

					@Override
					public void onSuccess(String filePath) {
						shareContent(recipient, subject, body, filePath, null);
					}
				})).executeAsync();
			}
			else {
                shareContent(recipient, subject, body, null, null);
            }
			return true;
			
		} catch (Throwable t) {
			FileLogger.logErrorThrowable("Send Mail Failed", t);
		}
		return false;
	}
	
	public boolean openSms(final String url) {
		if (! CommonUtils.isValidString(url)) {
			return false;
		}
		
		try {
			Intent smsIntent = null;
			Uri data = Uri.parse(url);
			if ("sms".equalsIgnoreCase(data.getScheme())) {
				if (url.contains("//"))
					data = Uri.parse(url.replace("//", ""));
				smsIntent = new Intent(Intent.ACTION_SENDTO, data);
                smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The ad activity path returns right after its own start; other contexts fall
				// through to the startActivity call below.
				if (context instanceof TellalinAdActivity) {
					((TellalinAdActivity) context).startActivityForResult(smsIntent, 100);
                    return true;
				}
			} else if ("smsto".equalsIgnoreCase(data.getScheme())) {
				if (url.contains("//"))
					data = Uri.parse(url.replace("//", ""));
				smsIntent = new Intent(Intent.ACTION_SENDTO, data);
                smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (context instanceof TellalinAdActivity) {
                    ((TellalinAdActivity) context).startActivityForResult(smsIntent, 100);
                    return true;
                }
			} else {
				return true;
			}
			context.startActivity(smsIntent);
			return true;
		} catch (Throwable t) {
			FileLogger.logThrowable(t);
		}
		
		return false;
	}

	/**
	 * Runs the download off the calling thread because saveImageFile opens a network stream;
	 * errors are only logged.
	 */
	public void saveImageAsync(final String imgUrl) {
		if (! CommonUtils.isValidString(imgUrl)) {
			return;
		}
						
		/* Save the image into file system using a new thread */
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					saveImageFile(imgUrl);
				} catch (Throwable e) {
					FileLogger.logErrorThrowable("Could not save picture", e);
				}
			}
		});
		t.start();				
	}

	@SuppressLint("SimpleDateFormat")
	public final void saveImageFile(String imgUrl) {
		// Names the file img plus a yyyy-MM-dd-HHmmss timestamp and .png, inside the folder from
		// getAlbumDir.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
		String targetFilename = getAlbumDir() + "/img" + sdf.format(new Date()) + ".png";
		FileLogger.logDebug("Saving image into: " + targetFilename);
		try {
			File f = new File(targetFilename);
			URL targetURL = new URL(imgUrl);
			// try-with-resources closes both streams, which copyStream leaves open, even when the
			// copy throws.
			try (InputStream in = targetURL.openStream(); OutputStream out = new FileOutputStream(f)) {
				copyStream(in, out);
			}
			
			// The scan adds the saved file to the media store; its callback logs and toasts once
			// indexing is done.
			MediaScannerConnection.scanFile(context, 
				new String[] { f.getAbsolutePath() }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						FileLogger.logDebug("File saves successfully to " + path + ":" + uri);
						ToastUtils.showDebugToast(context, "Picture Saved !");
					}
				});
			
			FileLogger.logDebug("Saved image successfully");
			
		} catch (Throwable t) {
			// Both URL and I/O failures land here, and the message is shown in a debug toast.
			ToastUtils.showDebugToast(context, "Failed to save picture ! " + t.getMessage());
			FileLogger.logErrorThrowable("Not able to save image due to invalid URL: ", t);
		}
	}
	
}
