/*
 * Watches settings changes and calls the listener only when the changed URI's last segment names
 * the speaker or headphone music volume setting, compared without regard to case.
 */
package app.devicemonitor;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import app.log.FileLogger;

public class SettingsObserver extends ContentObserver {

    public OnChangeListener  listener = null;

    public interface OnChangeListener{
        public void onChange();
    }


    public SettingsObserver(Handler handler, OnChangeListener listeners) {
        super(handler);
        this.listener = listeners;

    }

    @Override
    public void onChange(boolean selfChange) {
        // The single-argument callback is routed through the URI variant with a null URI, which
        // the filter then ignores.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        FileLogger.logDebug("Audio Change called " + selfChange + " URI : " + uri);
        if (uri != null ) {
            if(("volume_music_speaker".equalsIgnoreCase(uri.getLastPathSegment())) || ("volume_music_headphone".equalsIgnoreCase(uri.getLastPathSegment()))){
                if(listener != null){
                    listener.onChange();
                }
            }
        }
    }

}
