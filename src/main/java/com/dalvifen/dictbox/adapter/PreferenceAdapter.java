/*
 * Backs a settings list: the constructor builds a fixed list of MenuItem2 rows, and each row's id
 * picks one of three layouts, a plain row, a row with a switch, or a row with a 0..10 seek bar.
 * getView reads current values from DictBoxApp's settings JSON to set each switch and seek bar,
 * and tags each control with its row's ItemType. The adapter itself listens to those controls, and
 * onCheckedChanged and onProgressChanged read the tag back to choose which setting key to write.
 * Turning the quick-translate switch also runs toggleNotificationAccess, which shows or cancels
 * the notification or, when notifications are blocked, offers to open the system notification
 * settings.
 */
package com.dalvifen.dictbox.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.ImageSearchDictionary;
import com.dalvifen.dictbox.SpeechPlayer;
import com.dalvifen.dictbox.model.MenuItem2;
import com.dalvifen.dictbox.reminder.NotificationListenerHelper;
import com.dalvifen.idictboxfa.R;

import java.util.ArrayList;
import java.util.List;

public class PreferenceAdapter extends BaseAdapter implements
		CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Rows in display order, filled once by the constructor; each MenuItem2's id is the view type
	 * used by getView (0 plain, 1 switch, 2 seek bar) and its type is the ItemType that selects
	 * the setting.
	 */
	List<MenuItem2> items;
	LayoutInflater inflater;
	String TAG = "CustomGoogleNavigationAdapter";
	/**
	 * Set through setExternalDictsListener and may stay null, in which case turning the external
	 * dictionaries switch on has no further effect.
	 */
	ExternalDictsListener externalDictsListener;
	Context context;
	boolean enabled = true;

	static class NormalHolder {
		TextView tvTitle;
		TextView tvDes;
		TextView tvStatus;
	}

	static class CheckboxHolder {
		TextView tvTitle;
		TextView tvDes;
		SwitchCompat switchBtn;
	}

	static class FontSizeHolder {
		TextView tvTitle;
		SeekBar seekBar;
	}

	public interface ExternalDictsListener {
		void onExternalDictsChosen();
	}

	/**
	 * Title views of the most recently bound font-size and speed-rate rows, kept so
	 * onProgressChanged can rewrite their labels while the user drags; they stay null until those
	 * rows are first bound.
	 */
	TextView fontSizeView;
	TextView speedRateView;

	/**
	 * The context is cast to Activity for its LayoutInflater and later to start settings screens,
	 * so passing any other Context throws ClassCastException here. Titles, subtitles and the two
	 * cache sizes are read once at this point and are not refreshed while the adapter lives.
	 */
	public PreferenceAdapter(Context context) {
		inflater = ((Activity) context).getLayoutInflater();
		this.context = context;

		items = new ArrayList<MenuItem2>();

		// view types: 0 = normal, 1 = checkbox, 2 = seek bar
		MenuItem2 item = new MenuItem2(ItemType.THEMES,
				0, resolveText(R.string.text_themes),
				AppSettings.getThemeName(this.context));
		items.add(item);

		// Like the themes row, this row's subtitle is the name of the current setting from
		// AppSettings, fixed at construction.
		item = new MenuItem2(ItemType.VOICE_ACCENT, 0,
				resolveText(R.string.text_choose_accent),
				AppSettings.getDictionaryName());
		items.add(item);


		item = new MenuItem2(ItemType.ONLINE_OFFLINE_SOUND, 0,
				resolveText(R.string.text_choose_sound_source),
				AppSettings.getSortModeName());
		items.add(item);


		item = new MenuItem2(ItemType.VOICE_LANG_DETECTION, 0,
				resolveText(R.string.text_choose_voice_lang_source),
				AppSettings.getSelectedLanguageName());
		items.add(item);
		item = new MenuItem2(ItemType.OFFLINE_TRANSLATOR, 0,
				"\u0645\u062a\u0631\u062c\u0645 \u0622\u0641\u0644\u0627\u06cc\u0646",
				"\u0645\u062f\u06cc\u0631\u06cc\u062a \u062f\u0627\u062f\u0647 \u0647\u0627\u06cc \u0645\u062a\u0631\u062c\u0645 \u0622\u0641\u0644\u0627\u06cc\u0646");
		items.add(item);
		item = new MenuItem2(ItemType.MANAGEWEBDICTS,
				0,
				resolveText(R.string.text_manage_online_dict),
				resolveText(R.string.text_manage_online_dict_des));
		items.add(item);

		item = new MenuItem2(ItemType.QUICK_TRANSLATE_NOTIFICATION,
				1,
				resolveText(R.string.text_quick_search_notification),
				resolveText(R.string.text_quick_search_notification_des));
		items.add(item);

		item = new MenuItem2(ItemType.WORD_OVERLAY, 0,
				resolveText(R.string.text_word_overlay),
				resolveText(R.string.text_word_overlay_des));
		items.add(item);

		// The clipboard lookup row is only added on Honeycomb or later, so on older devices every
		// later row sits one position earlier.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			item = new MenuItem2(ItemType.AUTO_CLIPBOARD_LOOKUP,
					1,
					resolveText(R.string.text_auto_lookup),
					resolveText(R.string.text_auto_lookup_des));
			items.add(item);
		}



		item = new MenuItem2(ItemType.AUTOPRONOUNCIATION,
				1,
				resolveText(R.string.text_auto_pronunciation),
				resolveText(R.string.text_auto_pronunciation_des));
		items.add(item);


		item = new MenuItem2(ItemType.WORDSUGGESTION, 1,
				resolveText(R.string.text_word_suggestion),
				resolveText(R.string.text_word_suggestion_des));
		items.add(item);

		item = new MenuItem2(ItemType.SHOW_PREVIEW_DEFINITION,
				1,
				resolveText(R.string.text_show_preview_definition),
				resolveText(R.string.text_show_preview_definition_des));
		items.add(item);


		item = new MenuItem2(ItemType.THREE_G_IMAGE_SEARCH,
				1,
				resolveText(R.string.text_image_search),
				resolveText(R.string.text_image_search_des));
		items.add(item);


		// The subtitle is not shown by the seek-bar layout; getView writes the live percentage
		// into the title view instead.
		item = new MenuItem2(ItemType.FONTSIZE, 2,
				resolveText(R.string.font_size), "100%");
		items.add(item);


		item = new MenuItem2(ItemType.SOUND_SPEED_RATE,
				2, "Speed rate", "100%");
		items.add(item);
		// The cache size is computed once while the list is built, so a change in the cache shows
		// only in a newly built adapter.
		item = new MenuItem2(ItemType.CLEAR_AUDIO_CACHE,
				0,
				resolveText(R.string.text_clear_audio_cache) + " ("
						+ SpeechPlayer.getInstance().getSoundCacheSize(context)
						+ ")",
				resolveText(R.string.text_clear_audio_cache_des));
		items.add(item);

		item = new MenuItem2(ItemType.CLEAR_IMAGE_CACHE,
				0,
				resolveText(R.string.text_clear_image_cache)
						+ " ("
						+ ImageSearchDictionary.getImageCacheSize(context)
						+ " )",
				resolveText(R.string.text_clear_image_cache_des));
		items.add(item);
		item = new MenuItem2(ItemType.INSTALL_TTS, 0,
				resolveText(R.string.text_install_tts),
				resolveText(R.string.text_install_tts_des));
		items.add(item);

		// The subtitle appends the shared data directory path after the description text.
		String sharedDataDir = DictBoxApp.getSharedDataDir();
		item = new MenuItem2(
				ItemType.EXTERNAL_DICTS,
				1,
				resolveText(R.string.text_extenal_dicts),
				resolveText(R.string.text_extenal_dicts_des) + ": "
						+ sharedDataDir);
		items.add(item);
	}

	private String resolveText(int resId) {
		return context.getString(resId);
	}

	/**
	 * On Android 8 and above this opens the app's own notification settings, passing the package
	 * name as an extra; below that it opens the app details screen addressed by a package: URI. A
	 * null context returns early, and any failure to start the screen, such as no activity
	 * handling the intent, is caught and only printed.
	 */
	private void openAppNotificationSettings() {
		if (this.context == null)
			return;
		Activity activity = (Activity) this.context;
		try {
			// for Android 8 and above
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Intent intent = new Intent(
						"android.settings.APP_NOTIFICATION_SETTINGS");
				intent.putExtra("android.provider.extra.APP_PACKAGE",
						DictBoxApp.getInstance().getPackageName());
				activity.startActivity(intent);
			} else {// for Android 7 and below
				Intent intent = new Intent(
						"android.settings.APPLICATION_DETAILS_SETTINGS");
				intent.setData(Uri
						.parse("package:" + DictBoxApp.getInstance().getPackageName()));
				activity.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the positive button acts, by opening the notification settings; the negative button
	 * just dismisses the dialog.
	 */
	private void showNotificationBlockedDialog() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					openAppNotificationSettings();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					//No button clicked
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setMessage(
				"Dict Box on Notification Bar is blocked. Do you want to turn it on ?")
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();
	}

	public void setExternalDictsListener(ExternalDictsListener listener) {
		this.externalDictsListener = listener;
	}

	/**
	 * Acts on the stored quick-translate setting rather than on the switch alone: when
	 * disabledQuickTranslateNotificationKey is false the notification is shown, unless the channel
	 * (Android 8+) or the app's notifications (older versions) are blocked, in which case the user
	 * is asked to open settings; otherwise the notification is cancelled. Any exception is
	 * swallowed, so a failure leaves no trace.
	 */
	public void toggleNotificationAccess(boolean checked) {
		try {
			// A missing key defaults to true, meaning disabled, so the notification is cancelled
			// until the switch has been turned on once.
			if (!DictBoxApp.getSettingsJson().optBoolean(
					Constants.disabledQuickTranslateNotificationKey, true)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// for Android 8 and above
					if (NotificationListenerHelper.getInstance().isChannelBlocked(this.context)) {
						showNotificationBlockedDialog();
					} else {
						// The second argument to showQuickSearchNotification is the inverse of
						// checked: checked true passes false, checked false passes true.
						if (checked) {
							NotificationListenerHelper.getInstance().showQuickSearchNotification(
									this.context, false);
						} else {
							NotificationListenerHelper.getInstance().showQuickSearchNotification(
									this.context, true);
						}
					}
				} else {
					// for Android 7 and below
					if (!NotificationListenerHelper.getInstance().areNotificationsEnabled(this.context)) {
						showNotificationBlockedDialog();
					} else {
						if (checked) {
							NotificationListenerHelper.getInstance().showQuickSearchNotification(
									this.context, false);
						} else {
							NotificationListenerHelper.getInstance().showQuickSearchNotification(
									this.context, true);
						}

					}

				}

			} else {
				NotificationListenerHelper.getInstance().cancelNotification(this.context);
			}
		} catch (Exception ex) {

		}

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// The row's id doubles as the view type, so it must be 0, 1 or 2 to match a case in
		// getView; any other value falls through the switch there and convertView is returned as
		// given.
		int type = items.get(position).id;
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		int type = getItemViewType(position);
		switch (type) {
		case 0:
			NormalHolder holder;
			// A recycled view may come from a row with a different layout, so it is reused only
			// when its tag already holds the matching holder class; otherwise a fresh row is
			// inflated.
			if ((v == null) || !(v.getTag() instanceof NormalHolder)) {
				v = inflater.inflate(
						(int) R.layout.listview_item_preference, parent, false);

				holder = new NormalHolder();
				holder.tvTitle = (TextView) v.findViewById(R.id.tv_Title);
				holder.tvDes = (TextView) v.findViewById(R.id.tv_Des);
				holder.tvStatus = (TextView) v.findViewById(R.id.tv_Status);
				v.setTag(holder);
			} else {
				holder = (NormalHolder) v.getTag();
			}
			holder.tvTitle.setText(items.get(position).title);
			holder.tvDes.setText(items.get(position).subtitle);
			holder.tvStatus.setVisibility(View.GONE);
			// Only the word overlay row shows a status, On or Off from wordOverlayEnabledKey with
			// false as default; every other plain row hides it, which also clears a status left on
			// a recycled view.
			if (items.get(position).type == ItemType.WORD_OVERLAY) {
				if (DictBoxApp.getSettingsJson().optBoolean(
						Constants.wordOverlayEnabledKey, false)) {
					holder.tvStatus.setText("On");
				} else {
					holder.tvStatus.setText("Off");
				}
				holder.tvStatus.setVisibility(View.VISIBLE);
			}
			break;

		case 1:
			CheckboxHolder checkboxHolder;
			if ((v == null) || !(v.getTag() instanceof CheckboxHolder)) {
				v = inflater.inflate(
						(int) R.layout.listview_item_preference_checkbox,
						parent, false);
				checkboxHolder = new CheckboxHolder();

				checkboxHolder.tvTitle = (TextView) v
						.findViewById(R.id.tv_Title);
				checkboxHolder.tvDes = (TextView) v.findViewById(R.id.tv_Des);
				v.setTag(checkboxHolder);
				checkboxHolder.switchBtn = (SwitchCompat) v
						.findViewById(R.id.switchButton);
			} else {
				checkboxHolder = (CheckboxHolder) v.getTag();
			}
			// reset switchBtn
			checkboxHolder.switchBtn.setOnCheckedChangeListener(null);
			// Each bind starts the switch off, and the checks below turn it on only when the
			// stored setting says the feature is enabled; the listener was detached just above, so
			// these programmatic changes do not reach onCheckedChanged and rewrite settings for a
			// recycled row.
			checkboxHolder.switchBtn.setChecked(false);

			// The switch shows on only when the disabled key exists and is false; a missing key
			// reads as off, while turning the switch on stores false and so reads as on next time.
			if (items.get(position).type == ItemType.AUTOPRONOUNCIATION) {

				checkboxHolder.switchBtn.setTag(ItemType.AUTOPRONOUNCIATION);
				boolean disabledAutopronounciation = DictBoxApp.getSettingsJson()
						.optBoolean(Constants.disabledAutoPronounceKey);

				if (DictBoxApp.getSettingsJson().has(Constants.disabledAutoPronounceKey)
						&& !disabledAutopronounciation)
					checkboxHolder.switchBtn.setChecked(true);
			}

			if (items.get(position).type == ItemType.QUICK_TRANSLATE_NOTIFICATION) {
				checkboxHolder.switchBtn
						.setTag(ItemType.QUICK_TRANSLATE_NOTIFICATION);
				boolean disabledQuickTranslateNotification = DictBoxApp.getSettingsJson().optBoolean(
						Constants.disabledQuickTranslateNotificationKey);

				if (DictBoxApp.getSettingsJson().has(Constants.disabledQuickTranslateNotificationKey)
						&& !disabledQuickTranslateNotification) {
					checkboxHolder.switchBtn.setChecked(true);
				}

			}
			// This switch reflects the storage permission, not a stored setting, so it shows on
			// whenever the permission is held.
			if (items.get(position).type == ItemType.EXTERNAL_DICTS) {
				checkboxHolder.switchBtn.setTag(ItemType.EXTERNAL_DICTS);
				if (DictBoxApp.getInstance().hasStoragePermission()) {
					checkboxHolder.switchBtn.setChecked(true);
				}
			}

			// Here the test is only whether the key exists: the switch is on while the key is
			// absent from the settings JSON, and any stored value reads as off.
			if (items.get(position).type == ItemType.WORDSUGGESTION) {
				checkboxHolder.switchBtn.setTag(ItemType.WORDSUGGESTION);

				if (!DictBoxApp.getSettingsJson().has(Constants.disabledWordSuggestionsKey))
					checkboxHolder.switchBtn.setChecked(true);
			}

			if (items.get(position).type == ItemType.AUTO_CLIPBOARD_LOOKUP) {

				checkboxHolder.switchBtn
						.setTag(ItemType.AUTO_CLIPBOARD_LOOKUP);
				boolean disabledAutoClipboardLookup = DictBoxApp.getSettingsJson().optBoolean(
						Constants.disabledAutoClipboardLookupKey);
				if (DictBoxApp.getSettingsJson().has(Constants.disabledAutoClipboardLookupKey)
						&& !disabledAutoClipboardLookup)
					checkboxHolder.switchBtn.setChecked(true);
			}

			if (items.get(position).type == ItemType.THREE_G_IMAGE_SEARCH) {
				checkboxHolder.switchBtn
						.setTag(ItemType.THREE_G_IMAGE_SEARCH);
				boolean isDisabledThreeGImageSearch = DictBoxApp.getSettingsJson().optBoolean(
						Constants.disabledThreeGImageSearchKey);
				if (DictBoxApp.getSettingsJson().has(Constants.disabledThreeGImageSearchKey)
						&& !isDisabledThreeGImageSearch) {
					checkboxHolder.switchBtn.setChecked(true);
				}
			}

			if (items.get(position).type == ItemType.SHOW_PREVIEW_DEFINITION) {
				checkboxHolder.switchBtn
						.setTag(ItemType.SHOW_PREVIEW_DEFINITION);
				if (!DictBoxApp.getSettingsJson().has(
						Constants.disabledShowPreviewDefinitionKey))
					checkboxHolder.switchBtn.setChecked(true);
			}
			// The adapter is attached only after the state is set, and the tag set above is what
			// onCheckedChanged uses to pick the setting.
			checkboxHolder.switchBtn.setOnCheckedChangeListener(this);
			checkboxHolder.tvTitle.setText(items.get(position).title);
			checkboxHolder.tvDes.setText(items.get(position).subtitle);
			break;

		case 2:
			FontSizeHolder fontSizeHolder;
			if ((v == null) || !(v.getTag() instanceof FontSizeHolder)) {
				v = inflater.inflate(
						(int) R.layout.listview_item_preference_fontsize,
						parent, false);
				fontSizeHolder = new FontSizeHolder();
				fontSizeHolder.tvTitle = (TextView) v
						.findViewById(R.id.tvFontSizeTitle);
				fontSizeHolder.seekBar = (SeekBar) v
						.findViewById(R.id.seekBar);
			} else {
				fontSizeHolder = (FontSizeHolder) v.getTag();
			}

			// The seek bar runs 0..10, mapped to 100%..200% in steps of 10, for example 150% gives
			// progress 5. A stored value below 100 is raised to 110, which is progress 1. A
			// missing key reads as 0 and is raised the same way.
			if (items.get(position).type == ItemType.FONTSIZE) {
				// The title view is remembered so onProgressChanged can update the same label
				// while the user drags.
				fontSizeView = fontSizeHolder.tvTitle;
				fontSizeHolder.seekBar.setMax(10);
				fontSizeHolder.seekBar
						.setTag(ItemType.FONTSIZE);
				try {
					int fontSize = DictBoxApp.getSettingsJson().optInt(Constants.fontSizeKey);
					if (fontSize < 100)
						fontSize = 110;
					int fontSizePercent = (int) fontSize;
					int value = (fontSizePercent - 100) / 10;
					if (fontSizeView != null) {

						fontSizeView.setText(resolveText(R.string.font_size) + ": "
								+ fontSizePercent + "%");
					}
					fontSizeHolder.seekBar.setProgress(value);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Speed rate stores the raw progress (default 5) and derives the label in two ranges:
			// up to 5 it is progress*10+50, so 0 gives 50% and 5 gives 100%; above 5 it is
			// progress*20, so 6 gives 120% and 10 gives 200%. onProgressChanged uses the same
			// formula.
			if (items.get(position).type == ItemType.SOUND_SPEED_RATE) {
				speedRateView = fontSizeHolder.tvTitle;
				fontSizeHolder.seekBar.setMax(10);
				fontSizeHolder.seekBar
						.setTag(ItemType.SOUND_SPEED_RATE);
				try {
					int seekValue = DictBoxApp.getSettingsJson().optInt(
							Constants.soundSpeedRateKey, 5);
					int value = seekValue * 10 + 50;
					if (seekValue > 5)
						value = seekValue * 20;
					if (speedRateView != null) {

						speedRateView.setText(resolveText(R.string.sound_speed_rate) + ": " + value
								+ "%");
					}
					fontSizeHolder.seekBar.setProgress(seekValue);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Whether or not a listener is already attached from an earlier bind,
			// onProgressChanged ignores the setProgress calls above because they are not from the
			// user, so binding never writes settings.
			fontSizeHolder.seekBar.setOnSeekBarChangeListener(null);
			fontSizeHolder.seekBar.setOnSeekBarChangeListener(this);

			// The tag is set here for both new and reused rows; a reused row already carries the
			// same holder.
			v.setTag(fontSizeHolder);
			break;
		}
		return v;
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		// getView tags every switch it binds with its row's ItemType, so this cast reads back
		// which setting the switch controls.
		ItemType itemType = (ItemType) view.getTag();
		switch (itemType) {
		case EXTERNAL_DICTS:
			// Only turning the switch on notifies the listener; turning it off changes nothing
			// here, and the next bind shows it again from the storage permission.
			if (isChecked) {
				if (externalDictsListener != null) {
					externalDictsListener.onExternalDictsChosen();
				}
			}
			break;
		case QUICK_TRANSLATE_NOTIFICATION:
			if (isChecked) {
				// Storing false marks the notification as enabled, which toggleNotificationAccess
				// reads below.
				DictBoxApp.putSetting(
						Constants.disabledQuickTranslateNotificationKey, false);

			} else {
				DictBoxApp.putSetting(
						Constants.disabledQuickTranslateNotificationKey, true);

			}
			// toggleNotificationAccess reads the value just stored: after turning on it shows the
			// notification, calling showQuickSearchNotification with true because false is passed
			// here, or asks to unblock notifications; after turning off it cancels the
			// notification.
			toggleNotificationAccess(false);
			break;
		case AUTOPRONOUNCIATION:
			if (isChecked) {
				DictBoxApp.putSetting(Constants.disabledAutoPronounceKey,
						false);

			} else {
				DictBoxApp.putSetting(Constants.disabledAutoPronounceKey, true);

			}
			break;

		case WORDSUGGESTION:
			if (isChecked) {
				// Turning off stores an empty string, which getView reads as off because it only
				// checks whether the key exists; turning on stores null instead.
				DictBoxApp.putSetting(Constants.disabledWordSuggestionsKey,
						null);

			} else {
				DictBoxApp.putSetting(Constants.disabledWordSuggestionsKey,
						"");

			}
			break;
		case AUTO_CLIPBOARD_LOOKUP:
			if (isChecked) {
				DictBoxApp.putSetting(Constants.disabledAutoClipboardLookupKey,
						false);

			} else {
				DictBoxApp.putSetting(Constants.disabledAutoClipboardLookupKey,
						true);

			}
			break;
		case THREE_G_IMAGE_SEARCH:
			if (isChecked) {
				DictBoxApp.putSetting(Constants.disabledThreeGImageSearchKey,
						false);

			} else {
				DictBoxApp.putSetting(Constants.disabledThreeGImageSearchKey,
						true);

			}
			break;
		case SHOW_PREVIEW_DEFINITION:
			if (isChecked) {
				// Same presence-based scheme as word suggestions: getView shows this switch on
				// only while the key is absent.
				DictBoxApp.putSetting(
						Constants.disabledShowPreviewDefinitionKey, null);

			} else {
				DictBoxApp.putSetting(
						Constants.disabledShowPreviewDefinitionKey, "");

			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress,
			boolean fromUser) {
		// Seek bars without a tag fall back to MENU_ADAPTER_ITEM_NONE and reach the default case.
		ItemType type = ItemType.MENU_ADAPTER_ITEM_NONE;
		if (seekbar.getTag() != null)
			type = (ItemType) seekbar.getTag();
		// Only user drags write settings, so setProgress calls made while binding in getView are
		// ignored.
		if (fromUser) {
			switch (type) {
			case FONTSIZE:
				// Progress maps back to 100%..200% in steps of 10, for example progress 5 gives
				// 150%, the inverse of the mapping in getView.
				int fontSizePercent = 100 + progress * 10;

				if (fontSizeView != null) {

					fontSizeView.setText(resolveText(R.string.font_size) + ": "
							+ fontSizePercent + "%");
				}
				try {
					// The value is put straight into the settings JSON rather than through
					// putSetting, and a JSONException is silently ignored.
					DictBoxApp.getSettingsJson().put(Constants.fontSizeKey,
							fontSizePercent);

				} catch (Exception e) {
				}
				break;
			case SOUND_SPEED_RATE:
				try {
					// The raw progress 0..10 is stored, not the percentage; getView derives the
					// percentage again when binding.
					DictBoxApp.getSettingsJson().put(Constants.soundSpeedRateKey,
							progress);

				} catch (Exception e) {
				}
				int value = progress * 10 + 50;
				if (progress > 5)
					value = progress * 20;
				if (speedRateView != null) {

					speedRateView
							.setText(resolveText(R.string.sound_speed_rate) + ": " + value
									+ "%");
				}
				break;

			default:
				break;

			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
	}

	/**
	 * getView tags controls with these values and both listeners switch on them; the constructor
	 * adds only some of the constants, so the rest never appear as rows here.
	 */
	public enum ItemType {
		MENU_ADAPTER_ITEM_NONE, GETPROVERSION, OFFLINEENGLISH, INSTALLMOREDICTS, MANAGEDICTS, MANAGEWEBDICTS, AUTOPRONOUNCIATION, FONTSIZE, WORDSUGGESTION, WORDREMINDER, AUTO_CLIPBOARD_LOOKUP, CLEAR_AUDIO_CACHE, CLEAR_IMAGE_CACHE, INSTALL_TTS, THREE_G_IMAGE_SEARCH, VOICE_ACCENT, WORD_OVERLAY, SHOW_PREVIEW_DEFINITION, QUICK_TRANSLATE_NOTIFICATION, SOUND_SPEED_RATE, ONLINE_OFFLINE_SOUND, VOICE_LANG_DETECTION, EXTERNAL_DICTS, THEMES, OFFLINE_TRANSLATOR;
	}

}
