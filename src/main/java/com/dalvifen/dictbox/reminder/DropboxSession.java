/*
 * Keeps the Dropbox app key and secret read from string resources and, when the singleton is first
 * created, restores the DropboxHolder client from a saved token, so isLinked reports whether that
 * client exists.
 */
package com.dalvifen.dictbox.reminder;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.model.DropboxHolder;
import com.dalvifen.idictboxfa.R;

public class DropboxSession {

	static DropboxSession instance;
	private String appKey = "";
	private String appSecret = "";

	private DropboxSession() {
		appKey = DictBoxApp.getInstance().getString(R.string.dbdropboxkey);
		appSecret = DictBoxApp.getInstance().getString(R.string.dbsecretkey);
		// optString gives an empty string for a missing key, so without a token the client stays
		// uninitialized.
		String token = DictBoxApp.getSettingsJson().optString("DROPBOX_TOKEN_V2");
		if (!token.equals("")) {
			DropboxHolder.initClient(token);
		}
	}

	public synchronized static DropboxSession getInstance() {
		if (instance == null) {
			instance = new DropboxSession();

		}
		return instance;
	}

	public String getAppKey() {
		return this.appKey;
	}

	public String getAppSecret() {
		return this.appSecret;
	}

	public boolean isLinked() {
		if (DropboxHolder.isInitialized()) {
			return true;
		}

		return false;
	}
}
