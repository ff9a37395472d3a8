/*
 * Runs the settings screen, a list built by PreferenceAdapter whose rows, keyed by MenuItem2 type,
 * open other activities, show choice dialogs, clear caches or offer the speech engine install.
 * Choices are written with DictBoxApp.putSetting, and most dialogs rebuild the list through
 * reloadList so the rows show new values. Settings are saved in onStop, while a theme change saves
 * at once and restarts the process. The external-dictionaries row asks for storage permission with
 * request code 105. The result either reloads dictionaries or, when the system will no longer
 * prompt, sends the user to the app details screen and sets needsRefresh so onResume recreates the
 * cache directory.
 */
package com.dalvifen.dictbox.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.DictsManagerActivity;
import com.dalvifen.dictbox.ImageSearchDictionary;
import com.dalvifen.dictbox.SpeechPlayer;
import com.dalvifen.dictbox.adapter.PreferenceAdapter;
import com.dalvifen.dictbox.dialog.LanguagePickerDialog;
import com.dalvifen.dictbox.dialog.ReminderDialog;
import com.dalvifen.dictbox.dialog.WordListDialog;
import com.dalvifen.dictbox.dialog.WordListPopupDialog;
import com.dalvifen.dictbox.model.LanguageItem;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.dictbox.model.MenuItem2;
import com.dalvifen.idictboxfa.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class  PreferenceActivity extends BaseAdActivity implements AdapterView.OnItemClickListener, WordListDialog.WordListDialogListener, LanguagePickerDialog.LanguageSelectionListener, PreferenceAdapter.ExternalDictsListener
{
	/**
	 * reloadList replaces this whenever a setting changes, and the external-dicts listener is
	 * attached again to each new instance.
	 */
	PreferenceAdapter adapter;
	ListView listView;
	/**
	 * Set only when the user is sent to system settings for the storage permission; onResume uses
	 * it once and clears it.
	 */
	boolean needsRefresh = false;

	/**
	 * Does nothing below API 23 or when the permission is already granted. If the system says a
	 * rationale is due, a non-cancelable dialog shows the message first: OK requests the
	 * permission, and Cancel only redraws the list. Otherwise the request goes out straight away.
	 */
	private void requestPermissionWithRationale(final String permission, final int requestCode, final String message) {
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			if (shouldShowRequestPermissionRationale(permission)) {

				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							requestPermission(permission, requestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							break;
						}
					}
				};

				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message).setPositiveButton(getString(R.string.ok), listener).setNegativeButton(getString(R.string.cancel), listener).setCancelable(false).show();

			} else {
				requestPermission(permission, requestCode);
			}
		}
	}

	/**
	 * Runtime requests exist only from API 23, so on older versions this does nothing.
	 */
	private void requestPermission(final String permission, final int requestCode) {
		if (Build.VERSION.SDK_INT >= 23) {
			requestPermissions(new String[] { permission }, requestCode);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preference);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		listView = (ListView) findViewById(R.id.listWords);
		adapter = new PreferenceAdapter(this);
		listView.setAdapter(adapter);
		adapter.setExternalDictsListener(this);
		
		listView.setOnItemClickListener(this);
		
		DictBoxApp.getInstance().showFullAd(false);


		// Makes sure the shared data directory exists when storage access is already granted.
		ensureCacheDir();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Only code 105, sent from onExternalDictsChosen, is handled; other codes are ignored.
		switch (requestCode) {
		case 105:
			// Rechecks through DictBoxApp instead of reading grantResults, so the current grant
			// state decides.
			if (DictBoxApp.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DictionaryManager.getInstance().reloadDicts();
			} else if (Build.VERSION.SDK_INT >= 23) {
				// After a denial, no rationale from the system means the user chose not to be
				// asked again, so the only path left is the app details screen, which this dialog
				// offers.
				if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Tells onResume to retry creating the cache directory when the
								// user comes back from settings.
								needsRefresh = true;
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
								startActivity(intent);
								break;
							}
						}
					};

					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.text_ask_external_explanation)).setPositiveButton(getString(R.string.text_go_to_settings), listener).setCancelable(true).show();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Positions 0, 1 and 2 (System, Light, Dark) store theme values 0, 1 and 2. Each value is
	 * written both to the settings and through AppSettings.saveThemeMode, saved at once, and
	 * followed by a restart; for example, tapping Dark stores 2 under Constants.themeKey.
	 */
	private void showThemeDialog() {
		List<String> words = new ArrayList<String>();
		words.add("System");
		words.add("Light");
		words.add("Dark");
		
		FragmentManager fm = getSupportFragmentManager();

		final WordListPopupDialog listPopupDialog = new WordListPopupDialog();
		listPopupDialog.words = words;
		listPopupDialog.title = "Choose Theme";

		listPopupDialog.setItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				
				if (position == 0) {
					DictBoxApp.putSetting(Constants.themeKey, 0);
					AppSettings.saveThemeMode(getApplicationContext(), 0);

					// Saved before restartApp because the process is killed right after, so onStop
					// will not get to save it.
					try {
						DictBoxApp.saveSettings();
					} catch (Exception e) {
						Log.e("", "err");
					}
					
					restartApp();
				}
				if (position == 1) {
					DictBoxApp.putSetting(Constants.themeKey, 1);
					AppSettings.saveThemeMode(getApplicationContext(), 1);
					try {
						DictBoxApp.saveSettings();
					} catch (Exception e) {
						Log.e("", "err");
					}
					
					restartApp();
				}
				if (position == 2) {
					DictBoxApp.putSetting(Constants.themeKey, 2);
					AppSettings.saveThemeMode(getApplicationContext(), 2);
					try {
						DictBoxApp.saveSettings();
					} catch (Exception e) {
						Log.e("", "err");
					}
					
					restartApp();
				}
				listPopupDialog.dismiss();
			}
			
		});

		// Any exception from showing the dialog is only printed, and the tap then does nothing.
		try {
			listPopupDialog.show(fm, "ListPopup");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Relaunches the app's launcher activity in a fresh task that clears the old one, then kills
	 * this process so the app starts over with the new theme.
	 */
	private void restartApp() {
		Context context = getBaseContext();
		Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mStartActivity);
		Process.killProcess(Process.myPid());
		System.exit(0);
	}
	
	private void showAccentDialog() {
		List<String> words = new ArrayList<String>();
		words.add("American English");
		words.add("British English");

		FragmentManager fm = getSupportFragmentManager();

		final WordListPopupDialog listPopupDialog = new WordListPopupDialog();
		listPopupDialog.words = words;
		listPopupDialog.title = "Choose Accent Speaker";

		listPopupDialog.setItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Stores the US or GB locale constant, rebuilds the list so the row shows it, and
				// raises flagB for the speech code to notice.
				if (position == 0) {
					DictBoxApp.putSetting(Constants.accentKey, Constants.defaultUsLocale);
					reloadList();
					DictBoxApp.getInstance().flagB = true;
				}
				if (position == 1) {
					DictBoxApp.putSetting(Constants.accentKey, Constants.defaultGbLocale);
					reloadList();
					DictBoxApp.getInstance().flagB = true;
				}
				listPopupDialog.dismiss();
			}
			
		});

		try {
			listPopupDialog.show(fm, "ListPopup");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showSoundSourceDialog() {
		List<String> words = new ArrayList<String>();
		words.add("Automatic");
		words.add("Offline First");

		FragmentManager fm = getSupportFragmentManager();

		final WordListPopupDialog listPopupDialog = new WordListPopupDialog();
		listPopupDialog.words = words;
		listPopupDialog.title = "Choose Sound Source";

		listPopupDialog.setItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				// Automatic stores true and Offline First stores false under the sound-source key.
				if (position == 0) {
					DictBoxApp.putSetting(Constants.offlineSoundFirstKey, Boolean.TRUE);
					reloadList();
				}
				if (position == 1) {
					DictBoxApp.putSetting(Constants.offlineSoundFirstKey, Boolean.FALSE);
					reloadList();
				}
				listPopupDialog.dismiss();
			}

		});

		try {
			listPopupDialog.show(fm, "ListPopup");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showVoiceLangDialog() {
		FragmentManager fm = getSupportFragmentManager();
		LanguagePickerDialog dialog = new LanguagePickerDialog();
		dialog.setListener(this);
		dialog.show(fm, "VoiceLangDialog");
	}
	
	@Override
	public void onLanguageSelected(String languageCode) {
        // LanguageItem supplies only the display name for the toast; the raw language code is what
        // gets stored.
        LanguageItem langItem = new LanguageItem(languageCode);
        Toast.makeText(this, "Switched to " + langItem.displayName, Toast.LENGTH_SHORT).show();
        DictBoxApp.putSetting(Constants.voiceLangDetectionKey, languageCode);
		reloadList();
	}

	/**
	 * Rebuilds the adapter instead of notifying the old one, so every row reads the settings
	 * again. The external-dicts listener must be attached to the new instance.
	 */
	private void reloadList() {
		adapter = new PreferenceAdapter(this);
		listView.setAdapter(adapter);
		adapter.setExternalDictsListener(this);

		listView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		// Rows are dispatched on MenuItem2.type; types not listed reach default and do nothing.
		MenuItem2 item = (MenuItem2) adapter.getItem(position);
		
		switch (item.type) {

		case MANAGEWEBDICTS:
		{
			Intent intent = new Intent(this, ReOrderActivity.class);
			startActivity(intent);
		}
			break;

		case MANAGEDICTS:
		{
			Intent intent = new Intent(this, DictsManagerActivity.class);
			startActivity(intent);
		}
			break;

		// If no app can open the store URL, startActivity throws; the error is swallowed and the
		// tap has no effect.
		case GETPROVERSION:
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(DictBoxApp.getInstance().getStoreUrl()));
				startActivity(intent);

			} catch (Exception e)
			{

			}

			break;

		case THEMES:
			showThemeDialog();
			break;
			
		case VOICE_ACCENT:
			showAccentDialog();
			break;
		
		case ONLINE_OFFLINE_SOUND:
			showSoundSourceDialog();
			break;

		case OFFLINE_TRANSLATOR:
        {
            Intent intent = new Intent(this, OfflineTranslationActivity.class);
            startActivity(intent);
        }
        break;

        case VOICE_LANG_DETECTION:
            showVoiceLangDialog();
            break;

		case WORD_OVERLAY:

			Intent intent = new Intent(this, WordOverlaySettingActivity.class);
			startActivity(intent);
			break;
		case WORDREMINDER:
			FragmentManager fm = getSupportFragmentManager();
			ReminderDialog dialog = new ReminderDialog();
			dialog.setListener(this);
			dialog.show(fm, "NotificationDialog");
			break;

		case CLEAR_AUDIO_CACHE:
		{
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:

						break;
					case DialogInterface.BUTTON_POSITIVE:
						// The cache is cleared only on Yes, and the list is then rebuilt so cache
						// rows refresh.
						SpeechPlayer.getInstance().clearSoundCache();
						reloadList();
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.text_confirm_clear_sound_cache))
			.setPositiveButton(getString(R.string.yes), listener)
			.setNegativeButton(getString(R.string.no), listener).show();
		}
		break;
		
		case CLEAR_IMAGE_CACHE:
		{
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:

						break;
					case DialogInterface.BUTTON_POSITIVE:
						ImageSearchDictionary.clearPictureCache();
						reloadList();
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.text_confirm_clear_image_cache))
			.setPositiveButton(getString(R.string.yes), listener)
			.setNegativeButton(getString(R.string.no), listener).show();
		}
		break;

		case INSTALL_TTS:
		{
			// If the speech engine package is installed, its voice-data installer opens directly;
			// otherwise a Yes/No dialog offers its store page. Both paths raise flagB
			// before the launch.
			boolean installed = DictBoxApp.isPackageInstalled("com.google.android.tts", this);
			if (installed) {
				try {
					DictBoxApp.getInstance().flagB = true;
					Intent intentTTSInstall = new Intent();
					intentTTSInstall.setPackage("com.google.android.tts");
					intentTTSInstall.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
					startActivity(intentTTSInstall);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:

							break;
						case DialogInterface.BUTTON_POSITIVE:

							try {
								DictBoxApp.getInstance().flagB = true;
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id=com.google.android.tts"));
								startActivity(intent);
							} catch (Exception e2) {
								e2.printStackTrace();

							}
							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.text_ask_install_google_tts))
				.setPositiveButton("Yes", listener)
				.setNegativeButton("No", listener).show();
			}
		}
		break;

		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;

        default:
            return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onWordListEdited(ListInfo listInfo) {

	}

	@Override
	public void onWordListSelected(ListInfo listInfo) {
		// Lists of kind 5 are not stored. Any other list's file name is written straight into the
		// settings JSON as the notification word list, with no immediate save.
		if (listInfo.kind != 5)
		{
			try {
				DictBoxApp.getSettingsJson().put(Constants.wordListNotificationKey, listInfo.fileName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onWordCopiedToList(ListInfo listInfo, String word) {

	}
	
	/**
	 * Does nothing without storage permission. If the path is still not a directory after mkdirs,
	 * it is deleted and created once more; all errors are ignored.
	 */
	private void ensureCacheDir() {
		if (!DictBoxApp.getInstance().hasStoragePermission()) {
			return;
		}
		
		try {
			String cacheDir = DictBoxApp.getInstance().getSharedDataDir();
			File dir = new File(cacheDir);
			dir.mkdirs();
			if (!dir.exists() || !dir.isDirectory()) {
				dir.delete();
				dir.mkdirs();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (adapter != null) {
			// Every resume passes false to toggleNotificationAccess and redraws the rows, so
			// changes made in other screens or in system settings show up.
			adapter.toggleNotificationAccess(false);
			adapter.notifyDataSetChanged();
		}
		if (needsRefresh) {
			ensureCacheDir();
		}
		// Cleared every time, so the directory check runs only once per return from settings.
		needsRefresh = false;

	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Settings changed on this screen are saved when it leaves the foreground; a failed
			// save is only logged.
			DictBoxApp.saveSettings();
		} catch (Exception e) {
			Log.e("", "err");
		}
		
	}


    @Override
    public void onDialogDismissed(String msg) {

    }

	@Override
	public void onExternalDictsChosen() {
		// Request code 105 ties this request to its handler in onRequestPermissionsResult.
		requestPermissionWithRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, 105, getString(R.string.text_ask_external_explanation));
	}
}
