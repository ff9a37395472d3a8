/*
 * Manages a TextToSpeech engine for an Activity. startTts creates the engine directly when the
 * named engine package is installed; otherwise it launches the TTS data check, and
 * onActivityResult creates the engine from that check's result. onInitStatus handles an init
 * status the same way SoundManager.onInit does. speak sets the locale, checks voice data and
 * speaks with QUEUE_FLUSH, reusing one toast field so a new warning cancels the previous one.
 * shutdownTts stops speech and releases the engine.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;
import java.util.Set;

public class TtsHelper  {

    /**
     * Request code for the data-check activity. onActivityResult reacts only when the returned
     * code equals it.
     */
    private int requestCode = 0;
    TextToSpeech tts;
    Toast toast;

    public void onActivityResult(int requestCode2, int resultCode, Intent data, Activity activity, TextToSpeech.OnInitListener initListener) {
        if (requestCode2 == requestCode) {
            // Only a result code of 1 creates an engine; any other result leaves tts unchanged.
            if (resultCode == 1) {
                try {
                    if (DictBoxApp.isPackageInstalled("com.google.android.tts", activity)) {
                        tts = new TextToSpeech(activity, initListener, "com.google.android.tts");
                    } else {
                        tts = new TextToSpeech(activity, initListener);
                    }
                } catch (Exception ex) {
                    // A failed creation leaves tts null, so speak returns false.
                    tts = null;
                }
            }
        }
    }

    public void onInitStatus(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                if (tts != null) {
                    tts.setLanguage(Locale.US);
                }
            } else if (status == TextToSpeech.ERROR) {
                tts = null;
            }
        } catch (Exception ex) {
            tts = null;
        }
    }

    public boolean speak(String word, String lang, boolean showToast) {
        boolean success = false;
        if (tts != null) {
            Locale loc = new Locale(lang);
            // Same locale parsing as SoundManager.speakText: en-US gives language en and country
            // US.
            if (lang.length() > 2) {
                String[] arr = lang.split("-");
                if (arr.length >= 2) {
                    loc = new Locale(arr[0], arr[1]);
                }
            }
            int result = tts.setLanguage(loc);
            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    Voice voice = tts.getVoice();
                    if (voice != null) {
                        Set<String> features = voice.getFeatures();
                        if (features != null && features.contains("notInstalled")) {
                            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "This language data is missing. Go to More Settings/Install TTS to install it", Toast.LENGTH_LONG).show();
                            return false;
                        }
                    }
                } else {
                    Set<String> features = tts.getFeatures(loc);
                    if (features != null && features.contains("notInstalled")) {
                        Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "This language data is missing. Go to More Settings/Install TTS to install it", Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Unlike SoundManager.speakText, this uses the three-argument speak on every API
            // level. success is set only when setSpeechRate and speak do not throw.
            if (result >= TextToSpeech.LANG_AVAILABLE) {
                try {
                    tts.setSpeechRate(AppSettings.getFontScale());
                    int code = tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
                    success = true;
                    Log.v("", "code: " + code);
                } catch (Exception ex) {
                    Log.v("", "err");
                }

            } else {
                if (showToast) {
                    if (DictBoxApp.isPackageInstalled("com.google.android.tts", DictBoxApp.getInstance().getApplicationContext())) {
                        // Cancelling the previous toast keeps repeated failures from stacking
                        // messages.
                        if (toast != null) {
                            toast.cancel();
                        }

                        toast = Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Voice is not available", Toast.LENGTH_LONG);

                        toast.show();

                    } else {
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Voice is not available. Please go to More Settings/Install TTS to play offline sound", Toast.LENGTH_LONG);

                        toast.show();
                    }

                }
            }
        }
        return success;
    }

    public void shutdownTts() {
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when allowTts is false. Without the engine package, the data check is launched
     * except on devices whose manufacturer string contains the excluded name; on those devices tts
     * is left unset.
     */
    public void startTts(boolean allowTts, Activity activity, TextToSpeech.OnInitListener initListener) {
        if (allowTts) {
            if (DictBoxApp.isPackageInstalled("com.google.android.tts", activity)) {
                tts = new TextToSpeech(activity, initListener, "com.google.android.tts");
            } else if (!Build.MANUFACTURER.toLowerCase().contains("htc")) {
                try {
                    Intent checkTTSIntent = new Intent();
                    checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                    // The check's result returns through onActivityResult with this requestCode.
                    activity.startActivityForResult(checkTTSIntent, requestCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
