/*
 * Static helpers used across the app: blocking HTTP GET and POST calls, connectivity checks, reads
 * and writes of settings, and small UI and conversion utilities. Each HTTP helper builds a new
 * OkHttp client per call and can attach one lazily created on-disk cache plus an interceptor that
 * rewrites caching headers. Settings live in two stores: the "DICTBOX" SharedPreferences file and
 * the JSON object returned by DictBoxApp.getSettingsJson(). Several of the JSON accessors are
 * setter and getter pairs on one key, and each getter has a fixed fallback. The only mutable
 * static state is screenType, set by loadScreenType, and the shared cache.
 */
package com.dalvifen.dictbox;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dalvifen.idictboxfa.R;
import com.dalvifen.dictbox.model.LanguageItem;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings {
	/**
	 * Content type given to every postRequest body, so the data string is sent as UTF-8 JSON.
	 */
	public final static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

	/**
	 * Theme modes are stored under Constants.themeKey by saveThemeMode, and getThemeMode falls
	 * back to THEME_MODE_LIGHT.
	 */
	public final static int THEME_MODE_SYSTEM = 0;
	public final static int THEME_MODE_LIGHT = 1;
	public final static int THEME_MODE_DARK = 2;

	/**
	 * Holds one of the SCREEN_* values and keeps the 7-inch default until loadScreenType finds a
	 * known resource string.
	 */
	public static int screenType = AppSettings.SCREEN_7_INCHES;//default: 7-inch tablet
	public final static int SCREEN_PHONE = 0;
	public final static int SCREEN_7_INCHES = 1;
	public final static int SCREEN_10_INCHES = 2;

	/**
	 * Maps the stored setting (0 when the key holds 0, 5 when it is missing) to a scale factor:
	 * values above 5 give speed*20 percent, others give 50 + speed*10 percent. For example, 5
	 * gives 100% or 1.0, 6 gives 120% or 1.2, and 0 gives 50% or 0.5.
	 */
	public static float getFontScale() {
		JSONObject settingsJSON = DictBoxApp.getSettingsJson();
		int speed = settingsJSON.optInt(Constants.soundSpeedRateKey, 5);
		int fontSizePer = (speed > 5 ? speed * 20 : 50 + speed * 10);
		float scale = fontSizePer / 100.0f;
		return scale;
	}



	/**
	 * Plain uncached GET that returns the body only for status 200; every failure comes back as
	 * null.
	 */
	public static String fetchText(String urlString) {
		try {
			return fetchResponse(urlString, false, false);
		} catch (Exception e) {
			return null;
		}
	}

	//don't call it in main thread
	public static String fetchResponse(String urlString, boolean cache, boolean includedBody) throws MalformedURLException, IOException {
		// A new client is built per call, so cache and interceptor settings never leak between
		// calls.
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder()
				.url(urlString)
				.build();
		// fetchJson and postRequest use the same shared cache.
		if (cache) {
			client.setCache(getSharedCache());
			client.networkInterceptors().add(CACHE_INTERCEPTOR);
		}
		try {
			Response response = client.newCall(request).execute();
			// With includedBody the body is returned whatever the status, so an error page from a
			// 404 comes back as text; without it only a 200 body is returned.
			if (includedBody) {
				return response.body().string();
			}
			if (response.code() == 200) {
				return response.body().string();
			} else {
				// Closing the unused body releases the connection before returning null.
				response.body().close();
				return null;
			}

		} catch (Exception e) {
			// Network and read failures are caught here and turn into null, so callers get null
			// rather than an exception.
			e.printStackTrace();
			return null;
		}

	}

	/** Counts a lookup of an English word in the analytics. */
	public static void logEnglishLookup() {
		DictBoxApp.logAnalyticsEvent("english_lookup", 1.0);
	}

	//don't call it in main thread
	public static String fetchJson(String urlString, boolean cache) {

		// Same flow as fetchResponse without includedBody, but sends a mobile browser User-Agent
		// and a JSON-first Accept header; only a 200 body is returned.
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder()
				.url(urlString).addHeader(
						"User-Agent",
						"Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.70 Mobile Safari/537.36")
				.addHeader("Accept", "application/json, text/plain, */*")
				.build();
		// A new client is built on every call; the shared Cache object is attached only when
		// asked for.
		if (cache) {
			client.setCache(getSharedCache());
			client.networkInterceptors().add(CACHE_INTERCEPTOR);
		}
		try {
			Response response = client.newCall(request).execute();

			if (response.code() == 200) {
				return response.body().string();
			} else {
				response.body().close();
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}


	}

	/**
	 * As a network interceptor it sees only responses that come from the network. It replaces
	 * their Cache-Control header so the shared cache keeps them for 604800 seconds (seven days),
	 * whatever the server sent.
	 */
	private final static Interceptor CACHE_INTERCEPTOR = new Interceptor() {
		@Override
		public Response intercept(Chain chain) throws IOException {
			Response originalResponse = chain.proceed(chain.request());
			return originalResponse.newBuilder().header("Cache-Control", String.format("max-age=%d, only-if-cached, max-stale=%d", 604800, 0)).build();
		}
	};

	/**
	 * Created once by getSharedCache and shared by every call made with cache set to true.
	 */
	private static Cache sharedCache;

	/**
	 * Synchronized so that concurrent background callers cannot create two Cache objects over one
	 * directory. The cache holds up to 10 MiB in "responses" under the app cache directory.
	 */
	private static synchronized Cache getSharedCache() {
		if (sharedCache == null) {
			sharedCache = new Cache(new File(DictBoxApp.getInstance().getCacheDir(), "responses"), 10 * 1024 * 1024);
		}
		return sharedCache;
	}

	/**
	 * contains() only checks that the key exists, so this is true once setRandomEnabled has run,
	 * even with false.
	 */
	public static boolean hasRandomPreference() {
		SharedPreferences settings = DictBoxApp.getInstance().getApplicationContext().getSharedPreferences("DICTBOX", 0);
		return settings.contains("RANDOM");
	}

	/**
	 * getActiveNetworkInfo() is null when no network is active, which yields false.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) DictBoxApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
	}


	/**
	 * True only for a connected active network whose type and subtype isHighSpeedNetwork accepts.
	 */
	public static boolean isHighSpeedConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && isHighSpeedNetwork(info.getType(), info.getSubtype(), context);

	}

	// checks for a connected Wi-Fi network
	public static boolean hasWifiConnection(Context context) {
		// Only the pre-21 branch sets this flag; the newer branch returns true directly from its
		// loop.
		boolean wiFiAvailable = false;

		try {
			ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (Build.VERSION.SDK_INT >= 21) {
				android.net.Network[] allNetworks = conman.getAllNetworks();

				// Any connected Wi-Fi network counts, even if it is not the active one.
				for (android.net.Network n : allNetworks) {
					NetworkInfo ni = conman.getNetworkInfo(n);
					if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnected()) {
						return true;
					}
				}
			} else {
				NetworkInfo wifi = conman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				if (wifi.isConnected()) {
					wiFiAvailable = true;
				}

			}
		} catch (Exception e) {
			// Any exception leaves the result false.
			e.printStackTrace();
		}


		return wiFiAvailable;
	}

	public static boolean isRandomEnabled() {
		SharedPreferences settings = DictBoxApp.getInstance().getApplicationContext().getSharedPreferences("DICTBOX", 0);
		// False when the flag was never saved.
		return settings.getBoolean("RANDOM", false);
	}


	/**
	 * POSTs data as a JSON body and returns the body for any 2xx status; other statuses and
	 * failures give null.
	 */
	public static String postRequest(String url, String data, boolean cache) {
		OkHttpClient client = new OkHttpClient();
		// The data goes as the JSON body; only the status and the response body are used.
		RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, data);
		Request request = new Request.Builder().url(url)
				.addHeader("User-Agent", "\"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0\"")
				.post(body)
				.build();
		if (cache) {
			client.setCache(getSharedCache());
			client.networkInterceptors().add(CACHE_INTERCEPTOR);
		}
		try {
			Response response = client.newCall(request).execute();
			if (response.isSuccessful()) {
				return response.body().string();
			}
			// The body of a failed response is closed so the connection is released.
			response.body().close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;


	}

	/**
	 * Lines are joined with no separators, so an asset holding "a\nb" yields "ab". Any failure,
	 * such as a missing asset, returns null.
	 */
	public static String readAsset(String path) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(DictBoxApp.getInstance().getAssets().open(path)));
			String line = "";
			String content = "";
			while ((line = in.readLine()) != null) content += line;
			in.close();
			return content;
		} catch (Exception e) {
			return null;
		}
	}


	/**
	 * Redraws the row of one item in place, but only when that row is on screen.
	 */
	public static void refreshListItem(ListView listView, Object itm) {
		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();
		for (int i = first; i <= last; i++) {
			// Items are compared by identity, so an equal but distinct object does not match.
			if (itm == listView.getItemAtPosition(i)) {
				// Child views are indexed from the first visible row. With first = 10 and the item
				// at position 12, child 2 is used.
				View view = listView.getChildAt(i - first);
				// The adapter rebinds the existing child view, so only this row is updated.
				listView.getAdapter().getView(i, view, listView);
				break;
			}
		}
	}


	/**
	 * The value goes into the settings JSON, where isNewClipboardText and isClipboardDifferent
	 * compare against it.
	 */
	public static void saveLastClipboard(String s) {
		try {
			DictBoxApp.getSettingsJson().put("LAST_CLIPBOARD", s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveFlashcardProgress(int progress) {
		SharedPreferences settings = DictBoxApp.getInstance().getApplicationContext().getSharedPreferences("DICTBOX", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("FLASHCARDPROGRESS", progress);
		// commit() writes synchronously before returning.
		editor.commit();
	}

	/**
	 * The button is enabled or disabled, and when disabled its drawable is tinted gray through
	 * toGrayDrawable.
	 */
	public static void setImageButtonState(Context context, boolean state, ImageButton imageButton, int resourceId) {
		imageButton.setEnabled(state);
		Drawable drawable = context.getResources().getDrawable(resourceId);
		if (!state) drawable = AppSettings.toGrayDrawable(drawable);
		imageButton.setImageDrawable(drawable);
	}

	public static void setRandomEnabled(boolean bRandom) {

		SharedPreferences settings = DictBoxApp.getInstance().getApplicationContext().getSharedPreferences("DICTBOX", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("RANDOM", bRandom);
		editor.commit();

	}

	/**
	 * Shares its key with getPageSize, which falls back to 22 when the key is missing.
	 */
	public static void setPageSize(int size) {
		try {

			DictBoxApp.getSettingsJson().put(Constants.reminderEndHourKey, size);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shares its key with getStartIndex, which falls back to 0.
	 */
	public static void setStartIndex(int idx) {
		try {

			DictBoxApp.getSettingsJson().put(Constants.reminderEndMinuteKey, idx);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shares its key with getMaxHistory, which falls back to 6.
	 */
	public static void setMaxHistory(int max) {
		try {

			DictBoxApp.getSettingsJson().put(Constants.reminderStartHourKey, max);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shares its key with getBatchCount, which falls back to 0.
	 */
	public static void setBatchCount(int count) {
		try {

			DictBoxApp.getSettingsJson().put(Constants.reminderStartMinuteKey, count);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the caller's context, unlike the other preference helpers, which use the application
	 * context.
	 */
	public static void saveThemeMode(Context context, int mode) {

		SharedPreferences settings = context.getSharedPreferences("DICTBOX", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(Constants.themeKey, mode);
		editor.commit();

	}

	/**
	 * optString gives "" when nothing was saved, so any non-empty text counts as new. A null
	 * argument also returns true, because "".equals(null) is false.
	 */
	public static boolean isNewClipboardText(String text) {
		String lastText = "";
		try {
			lastText = DictBoxApp.getSettingsJson().optString("LAST_CLIPBOARD");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!lastText.equals(text)) {
			return true;
		} else {
			return false;
		}

	}

	public static boolean isAutomaticSortMode() {

		// Missing key means automatic mode.
		return DictBoxApp.getSettingsJson().optBoolean(Constants.offlineSoundFirstKey, true);
	}

	public static void showMessageDialog(Context context, String titleText, String messageText) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(titleText);
		adb.setMessage(messageText);
		adb.setCancelable(true);
		// The listener is empty; the click alone closes the dialog.
		adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		adb.create().show();
	}

	/**
	 * Gives the same result as isNewClipboardText for every input.
	 */
	public static boolean isClipboardDifferent(String text) {
		String lastText = "";
		try {
			lastText = DictBoxApp.getSettingsJson().optString("LAST_CLIPBOARD");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!lastText.equals(text)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Builds the query string of app and device details; values are inserted as they are, with no
	 * encoding. The version stays "1.0" if the package lookup fails.
	 */
	private static String buildQueryParams() {
		Context context = DictBoxApp.getInstance().getApplicationContext();
		String appid = context.getPackageName();
		String os = "android";
		String device = "android";
		String applang = DictBoxApp.getInstance().getAppLanguage();
		String devlang = Locale.getDefault().getLanguage();
		String osversion = "" + Build.VERSION.RELEASE;

		String appopencount = "" + DictBoxApp.getInstance().getAppOpenCount();
		String version = "1.0";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String params = String.format("appid=%s&os=%s&device=%s&applang=%s&devlang=%s&version=%s&osversion=%s&appopencount=%s", appid, os, device, applang, devlang, version, osversion, appopencount);
		return params;
	}

	/**
	 * Rejects any word that contains at least one character from Constants.invalidFilenameChars;
	 * an empty word passes.
	 */
	public static boolean isValidWord(String word) {
		for (char c : Constants.invalidFilenameChars) {
			if (word.indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}

	public static float dpToPx(float dp) {
		Resources resources = DictBoxApp.getInstance().getApplicationContext().getResources();
		// applyDimension scales by the display density, so on a 2.0-density screen 10 dp gives 20
		// px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
		return px;
	}

	public static Drawable toGrayDrawable(Drawable drawable) {
		if (drawable == null)
			return null;
		// mutate() gives this drawable its own state, so the tint does not spread to other
		// drawables loaded from the same resource.
		Drawable tintedDrawable = drawable.mutate();
		// SRC_IN keeps the drawable's alpha shape and fills it with light gray.
		tintedDrawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
		return tintedDrawable;
	}

	/**
	 * An unrecognised string leaves screenType at its previous value.
	 */
	public static void loadScreenType() {
		String screenTypeStr = DictBoxApp.getInstance().getResources().getString(R.string.screen_type);
		if (screenTypeStr.equals("phone")) {
			AppSettings.screenType = AppSettings.SCREEN_PHONE;
		} else if (screenTypeStr.equals("7-inch-tablet")) {
			AppSettings.screenType = AppSettings.SCREEN_7_INCHES;
		} else if (screenTypeStr.equals("10-inch-tablet")) {
			AppSettings.screenType = AppSettings.SCREEN_10_INCHES;
		}
	}

	/**
	 * Divides by densityDpi/160: at 320 dpi, 100 px becomes 50 dp.
	 */
	public static float pxToDp(float px) {
		float densityDpi = DictBoxApp.getInstance().getResources().getDisplayMetrics().densityDpi;
		float dp = px / (densityDpi / 160f);
		return dp;
	}

	/**
	 * Runs the task on the shared parallel pool on API 11+. Exceptions, such as the
	 * IllegalStateException AsyncTask throws when a task is executed twice, are printed and
	 * swallowed.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> void executeOnThreadPool(AsyncTask<T, ?, ?> asyncTask,
											   T... params) {
		try {
			if (Build.VERSION.SDK_INT >= 11) {
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				asyncTask.execute(params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Queues the task on the serial executor. Unlike executeOnThreadPool it catches nothing, so
	 * errors reach the caller.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> void executeSerial(AsyncTask<T, ?, ?> asyncTask,
										 T... params) {
		if (Build.VERSION.SDK_INT >= 11) {
			asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
		} else {
			asyncTask.execute(params);
		}
	}


	public static String getDictionaryCode() {
		// Falls back to the US code when nothing is saved.
		return DictBoxApp.getSettingsJson().optString(Constants.accentKey, Constants.defaultUsLocale);
	}

	/**
	 * Returns "" for any code other than the US and GB defaults.
	 */
	public static String getDictionaryName() {
		String dictionaryName = "";

		if (getDictionaryCode().equals(Constants.defaultUsLocale)) {
			dictionaryName = "American English";
		} else if (getDictionaryCode().equals(Constants.defaultGbLocale)) {
			dictionaryName = "British English";
		}
		return dictionaryName;
	}

	/**
	 * Returns one of two fixed labels, chosen by isAutomaticSortMode.
	 */
	public static String getSortModeName() {
		String name = null;
		if (isAutomaticSortMode()) {
			name = "\u0627\u062a\u0648\u0645\u0627\u062a\u06cc\u06a9";
		} else {
			name = "\u0627\u0648\u0644 \u0622\u0641\u0644\u0627\u06cc\u0646";
		}
		return name;
	}

	public static int getThemeMode(Context context) {

		SharedPreferences settings = context.getSharedPreferences("DICTBOX", 0);
		// Light is the default when no mode is saved.
		return settings.getInt(Constants.themeKey, AppSettings.THEME_MODE_LIGHT);

	}

	/**
	 * Any unknown stored value falls through to "System".
	 */
	public static String getThemeName(Context context) {
		if (getThemeMode(context) == THEME_MODE_SYSTEM) {
			return "System";
		} else if (getThemeMode(context) == THEME_MODE_LIGHT) {
			return "Light";
		} else if (getThemeMode(context) == THEME_MODE_DARK) {
			return "Dark";
		}
		return "System";
	}

	public static String getSelectedLanguageName() {
		// Falls back to "en" when no code is saved.
		String code = DictBoxApp.getSettingsJson().optString(Constants.voiceLangDetectionKey, "en");
		LanguageItem item = new LanguageItem(code);
		return item.displayName;
	}

	/**
	 * Temporarily switches the JVM default locale to build the English name, for example "fr"
	 * becomes "French". Any exception returns null.
	 */
	public static String getEnglishLanguageName(String languageCode) {
		String langName = null;
		try {
			// Save the default locale
			Locale savedLocale = Locale.getDefault();
			// Set the locale of the desired language
			Locale.setDefault(new Locale(languageCode));
			// Get the display name of the language in English
			langName = Locale.getDefault().getDisplayName(Locale.US);
			// Restore the default locale
			Locale.setDefault(savedLocale);
		} catch (Exception e) {
		}

		return langName;
	}

	public static int getFlashcardProgress() {
		SharedPreferences settings = DictBoxApp.getInstance().getApplicationContext().getSharedPreferences("DICTBOX", 0);
		// -1 means no progress has been saved.
		return settings.getInt("FLASHCARDPROGRESS", -1);
	}

	public static String buildUrl(String path) {
		// The parameters from buildQueryParams are joined with "&" directly after the base URL and
		// path.
		String url = String.format("%s%s&%s", Constants.apiBaseUrl, path, buildQueryParams());
		Log.v("", "url: " + url);
		return url;
	}

	/**
	 * Long and Double are narrowed, with a Double of 3.9 giving 3. Any other type hits the Integer
	 * cast and throws ClassCastException, and null throws NullPointerException on unboxing.
	 */
	public static int toInt(Object obj) {
		if (obj instanceof Long) {
			return ((Long) obj).intValue();

		} else if (obj instanceof Double) {

			return ((Double) obj).intValue();
		} else if (obj instanceof Integer) {
			return ((Integer) obj);
		} else {
			return (Integer) obj;
		}
	}

	/**
	 * Returns the language name written in the device's current default locale; any exception
	 * returns "".
	 */
	public static String getNativeLanguageName(String code) {
		String langName = "";
		try {
			// Save the default locale
			Locale savedLocale = Locale.getDefault();
			// Set the locale of the desired language
			Locale fromLoc = new Locale(code);
			// These two codes are mapped to the Chinese locale constants, because new
			// Locale("zh_CN") would treat the whole string as a language.
			if (code.equals("zh_CN")) {
				fromLoc = Locale.SIMPLIFIED_CHINESE;
			} else if (code.equals("zh_TW")) {
				fromLoc = Locale.TRADITIONAL_CHINESE;
			}
			Locale.setDefault(fromLoc);
			// Get the display name of the language in the saved default locale
			langName = Locale.getDefault().getDisplayName(savedLocale);
			// Restore the default locale
			Locale.setDefault(savedLocale);
		} catch (Exception e) {
		}
		return langName;
	}

	/**
	 * Converts each element with toString(); an exception stops the loop and returns the elements
	 * read so far.
	 */
	public static List<String> toStringList(JSONArray leftArr) throws JSONException {
		ArrayList<String> list = new ArrayList<String>();
		try {
			int count = leftArr.length();
			for (int i = 0; i < count; i++) {
				list.add(leftArr.get(i).toString());
			}
		} catch (Exception e) {

		}
		return list;
	}

	/**
	 * Same coercion as toInt but widened to long; unsupported types throw ClassCastException.
	 */
	public static long toLong(Object obj) {
		if (obj instanceof Integer) {
			return ((Integer) obj).longValue();

		} else if (obj instanceof Double) {

			return ((Double) obj).longValue();
		} else if (obj instanceof Long) {
			return ((Long) obj);
		} else {
			return (Long) obj;
		}
	}


	/**
	 * getInt throws when the key is missing or not numeric, which falls back to 22.
	 */
	public static int getPageSize() {
		try {

			return DictBoxApp.getSettingsJson().getInt(Constants.reminderEndHourKey);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 22;
	}


	/**
	 * Falls back to 0 when the key is missing or not numeric.
	 */
	public static int getStartIndex() {
		try {

			return DictBoxApp.getSettingsJson().getInt(Constants.reminderEndMinuteKey);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Falls back to 6 when the key is missing or not numeric.
	 */
	public static int getMaxHistory() {
		try {

			return DictBoxApp.getSettingsJson().getInt(Constants.reminderStartHourKey);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 6;
	}

	/**
	 * Falls back to 0 when the key is missing or not numeric.
	 */
	public static int getBatchCount() {
		try {

			return DictBoxApp.getSettingsJson().getInt(Constants.reminderStartMinuteKey);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}


	/**
	 * Wi-Fi is always fast. Mobile counts as fast only for the UMTS, EVDO, HSPA-family, eHRPD and
	 * LTE subtypes listed, and every other mobile subtype or network type is slow.
	 */
	private static boolean isHighSpeedNetwork(int netType, int netSubtype, Context context) {
		if (netType == ConnectivityManager.TYPE_WIFI) {
			return true;
		} else if (netType == ConnectivityManager.TYPE_MOBILE) {
			switch (netSubtype) {
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_LTE:
					return true;
				default:
					return false;
			}
		} else {
			return false;
		}
	}

}
