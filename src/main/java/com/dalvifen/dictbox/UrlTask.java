package com.dalvifen.dictbox;

import android.os.AsyncTask;

/**
 * Fetches a URL in the background and, when it answers, shows the caption.
 */
public class UrlTask extends AsyncTask<String, Void, String> {
    public DictBoxApp owner;
    private String caption;

    @Override
    protected String doInBackground(String... params) {
        caption = params.length > 1 ? params[1] : null;
        return AppSettings.fetchText(params[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null && caption != null && owner != null) {
            owner.showToast(caption);
        }
    }
}
