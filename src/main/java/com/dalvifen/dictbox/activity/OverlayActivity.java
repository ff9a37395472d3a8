/*
 * Hosts OverlayFragment as the whole content of a window that can show over the lock screen, and
 * keeps a TtsHelper alive for it. onCreate sets the window flags, reuses or creates the fragment
 * under the "overlay" tag, and starts text-to-speech with this activity as the init listener.
 * onInit and onActivityResult forward to the helper. Between onStart and onStop the activity is on
 * the default EventBus, so DownloadEvents of type "TRY_PLAY_OFFLINE" make the helper speak the
 * event's word in its language. finish clears the lock-screen flag and, from Lollipop on, also
 * removes the task.
 */
package com.dalvifen.dictbox.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalvifen.dictbox.TtsHelper;
import com.dalvifen.dictbox.dialog.OverlayFragment;
import com.dalvifen.dictbox.model.DownloadEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OverlayActivity extends me.imid.swipebacklayout.lib.app.SwipeBackActivity implements TextToSpeech.OnInitListener {

    static final private String simpleName = OverlayActivity.class.getSimpleName();

    TtsHelper ttsManager;

    /**
     * A single tag is used both to find a retained overlay fragment and to add one, so both
     * lookups must use the same value.
     */
    private enum FragmentTag {
        OVERLAY("overlay");

        private String value;

        FragmentTag(String value) {
			this.value = value;
		}

        public String getValue() {
            return value;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Exceptions from the superclass handler are swallowed so the result still reaches the TTS
        // helper, which receives this activity as both context and init listener.
        try {
			super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {

        }
        
        if (ttsManager != null) {
		    this.ttsManager.onActivityResult(requestCode, resultCode, data, this, this);
        }
    }

    public void registerEventBus() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadEvent event) {
        // Only this event type triggers speech, and the subscription delivers it on the main
        // thread.
        if (event.action.equals("TRY_PLAY_OFFLINE")) {
            if(ttsManager != null)
                ttsManager.speak(event.word, event.lang, true);
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		registerEventBus();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterEventBus();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// From API 19 the translucent status flag is removed, and the layout is extended under the
		// status bar instead.
		if (Build.VERSION.SDK_INT >= 19) {
			WindowManager.LayoutParams params = window.getAttributes();
			params.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			window.setAttributes(params);

			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		// Restore an existing fragment if exists.
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(FragmentTag.OVERLAY.getValue());
        // After a configuration change the fragment manager already holds the fragment, so it is
        // reused rather than replaced by a fresh instance.
        if (fragment == null) {
            fragment = OverlayFragment.newInstance();
        }
        
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(android.R.id.content, fragment, FragmentTag.OVERLAY.getValue());
        fragmentTransaction.commit();

        getSwipeBackLayout().setEdgeTrackingEnabled(2);

		ttsManager = new TtsHelper();
		ttsManager.startTts(true, this, this);
    }

    @Override
    protected void onDestroy() {
        if(ttsManager != null) {
            ttsManager.shutdownTts();
        }
        super.onDestroy();
    }

     @Override
    public void finish() {
		 try {
		 	// The lock-screen flag added in onCreate is cleared before the activity closes; any
		 	// exception from the window is ignored.
		 	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		 } catch (Exception e) {

		 }
		
        // finishAndRemoveTask exists only from Lollipop and also drops the task from the recents
        // list; older versions just finish.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			super.finishAndRemoveTask();
		} else {
			super.finish();
		}
        
    }

    @Override
	public void onInit(int status) {
		if (this.ttsManager != null) {
			this.ttsManager.onInitStatus(status);
		}
	}
}
