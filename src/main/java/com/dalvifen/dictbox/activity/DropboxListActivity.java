/*
 * Lists Dropbox files from one of two folders and, once the user confirms a file, downloads it and
 * either imports it as a new word list or restores saved word lists from it. onCreate reads the
 * mode and starts OAuth when the session is not linked. onResume stores any returned token, sets
 * up the shared client in DropboxHolder and, when linked, runs ListFilesTask. Tapping a file row
 * opens a confirmation dialog whose positive button starts ImportTask or RestoreTask. Each task
 * downloads on a background thread and applies its result on the main thread in onPostExecute,
 * which also closes the progress dialog opened in onPreExecute.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2Base;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.google.gson.GsonBuilder;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.adapter.DropboxFileAdapter;
import com.dalvifen.dictbox.model.DefaultLists;
import com.dalvifen.dictbox.model.DropboxHolder;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.dictbox.reminder.DropboxSession;
import com.dalvifen.idictboxfa.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;

public class DropboxListActivity extends BaseAdActivity implements
		AdapterView.OnItemClickListener {

	ListView listView;
	/**
	 * Set once from the RESTORE_WORDLIST extra. It picks the listed folder (/autobackup/ or
	 * /exports/) and which task a confirmed tap runs. It defaults to false, so without the extra
	 * the screen imports.
	 */
	boolean restoreMode;

	private void loadFileList() {
		// Runs the listing through AppSettings.executeOnThreadPool. The task reads DropboxHolder's
		// client, which onResume sets up before calling this when a token was returned.
		AppSettings.executeOnThreadPool(new ListFilesTask(), new Void[0]);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_item_lists);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (getIntent() != null) {
			restoreMode = getIntent().getBooleanExtra("RESTORE_WORDLIST", false);
		}
		if (restoreMode) {
			this.setTitle(getString(R.string.activity_dropbox_restore));
		}

		listView = (ListView) findViewById(R.id.listWords);
		listView.setOnItemClickListener(this);

		// When the session is not linked, the OAuth flow is launched here. The token it yields is
		// picked up in onResume when this activity returns to the foreground.
		if (!DropboxSession.getInstance().isLinked()) {
			Log.d("text", "start_authentication");
			Auth.startOAuth2Authentication(DropboxListActivity.this, DropboxSession.getInstance().getAppKey());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Metadata metadata = (Metadata) parent.getItemAtPosition(position);
		// Folders and any other non-file metadata are ignored, so only FileMetadata rows open the
		// dialog.
		if (!(metadata instanceof FileMetadata)) {
			return;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set the message to display
		if (restoreMode) {
			alertDialogBuilder.setMessage("Restore File :"
					+ FilenameUtils.getName(metadata.getPathDisplay()));
		} else {
			alertDialogBuilder.setMessage("Import File :"
					+ FilenameUtils.getName(metadata.getPathDisplay()));
		}
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (restoreMode) {
							// The listener captures metadata. The cast holds because the
							// instanceof check above returned early for anything else.
							new RestoreTask()
									.execute((FileMetadata) metadata);
						} else {
							new ImportTask().execute((FileMetadata) metadata);
						}
					}
				});

		alertDialogBuilder.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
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
	protected void onResume() {
		super.onResume();

		// Auth.getOAuth2Token has a value here only after an authentication round trip. The token
		// is saved under DROPBOX_TOKEN_V2 and used to build the client. A JSONException while
		// saving only skips storing the token; the client is still set up.
		if (Auth.getOAuth2Token() != null && Auth.getOAuth2Token().length() > 0) {
			String my_access_token = Auth.getOAuth2Token();
			Log.d("text", "my_access_token received");
			try {
				DictBoxApp.getSettingsJson().put(
						"DROPBOX_TOKEN_V2", my_access_token);
				DictBoxApp.saveSettings();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			DropboxHolder.initClient(my_access_token);
		}

		// The listing runs on every resume while linked, so coming back from the auth screen or
		// from elsewhere reloads the list.
		if (DropboxSession.getInstance().isLinked()) {
			loadFileList();
		} 
	}

	/**
	 * Downloads one exported text file and merges its lines into a word list named after the file.
	 * Any notes are copied into the shared Notes list.
	 */
	private class ImportTask extends AsyncTask<FileMetadata, Void, Boolean> {

		String content;
		ProgressDialog progressDialog;
		String fileName;
		FileMetadata metadata;

		/**
		 * Runs off the main thread. It stores the downloaded text in content and returns true. It
		 * returns false when there is no client or when the download or decoding throws. The file
		 * is fetched by its lower-case path and revision, so the revision shown in the list is the
		 * one read.
		 */
		protected Boolean doInBackground(FileMetadata... params) {
			metadata = params[0];
			fileName = FilenameUtils.getBaseName(metadata
					.getPathDisplay());
			DbxClientV2Base client = DropboxHolder.getClient();
			if (client != null) {
				try {
					DbxDownloader<FileMetadata> dlResult = client.files()
							.download(metadata.getPathLower(), metadata.getRev());
					try {
						content = IOUtils.toString(dlResult
								.getInputStream(), "UTF-8");
					} finally {
						dlResult.close();
					}

					return true;
				} catch (DbxException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the result is checked, so it also closes on failure.
			// A false result shows nothing more.
			progressDialog.dismiss();
			if (result == true) {
				if (content != null) {
					String[] words = content.split("\r?\n");

					ListInfo listInfo = new ListInfo(fileName, fileName, 2);

					WordList wordList = WordListManager.getInstance()
							.getOrCreateList(listInfo.fileName);
					WordList notesList = WordListManager.getInstance().notesList;

					boolean isDirtyNote = false;

					// Lines are walked from last to first, so the last line of the file is
					// recorded first.
					for (int i = words.length - 1; i >= 0; i--) {

						// each line: a word, optionally followed by a tab and a note
						String[] arr = words[i].split("\t");
						String word = "";
						String mean = "";

						// A line with one field is a bare word, and a line with two fields is a
						// word plus a note. With three or more tab-separated fields, word stays
						// empty and the line is skipped. Example: "cat\tanimal" records cat with
						// the note animal, while "a\tb\tc" records nothing.
						if (arr.length == 1) {
							word = arr[0];
							mean = "";
						} else if (arr.length == 2) {
							word = arr[0];
							mean = arr[1];
						}

						if (word != null && !word.equals("")) {
							wordList.recordWord(word, mean);

							if (mean != null && !mean.equals("")) {
								// A note is copied into Notes only when that word is not in Notes
								// yet, so existing notes are never overwritten. isDirtyNote marks
								// that Notes needs saving.
								if (mean != null && mean.length() > 0 && notesList.containsWord(word) == false) {
									isDirtyNote = true;
									notesList.recordWord(word, mean);
								}

							}
						}
					}

					// The imported list is always saved, but Notes is saved only when something
					// was added to it. reloadWordList and the wordListsChanged flag let other
					// screens pick up the new list.
					wordList.save(true);
					if (isDirtyNote) {
						notesList.save(true);
					}
					WordListManager.getInstance().reloadWordList();
					DictBoxApp.getInstance().wordListsChanged = true;
					Toast.makeText(DropboxListActivity.this,
							"Imported as " + fileName, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(DropboxListActivity.this,
					getString(R.string.text_importing),
					getString(R.string.text_please_wait));
			progressDialog.setCancelable(false);
			super.onPreExecute();
		}

	}

	/**
	 * Downloads a JSON backup holding DefaultLists and merges every list in it into local storage.
	 * List names that are not built in are registered in the list index.
	 */
	private class RestoreTask extends
			AsyncTask<FileMetadata, Void, Boolean> {

		String content;
		ProgressDialog progressDialog;
		String fileName;

		/**
		 * Works the same as ImportTask.doInBackground: it returns true with content set on
		 * success, and false otherwise.
		 */
		protected Boolean doInBackground(FileMetadata... params) {
			FileMetadata metadata = params[0];
			fileName = FilenameUtils.getBaseName(metadata
					.getPathDisplay());
			DbxClientV2Base client = DropboxHolder.getClient();
			if (client != null) {
				try {
					DbxDownloader<FileMetadata> dlResult = client.files()
							.download(metadata.getPathLower(), metadata.getRev());
					try {
						content = IOUtils.toString(dlResult
								.getInputStream(), "UTF-8");
					} finally {
						dlResult.close();
					}

					return true;
				} catch (DbxException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return false;
		}

		/**
		 * Compares fileName only, so an entry with the same file name but a different display name
		 * counts as already present.
		 */
		boolean containsEntry(List<ListInfo> arr, ListInfo entry) {
			for (int i = 0; i < arr.size(); i++) {
				ListInfo item = arr.get(i);
				if (item.fileName.equals(entry.fileName)) {
					return true;
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result == true) {
				if (content != null) {
					try {

						// A parse error, or any exception in the merge below, goes to the catch
						// and shows Restore Failed. Lists earlier in the loop may already have
						// been saved by then.
						DefaultLists defaultLists = (DefaultLists) new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
								.create().fromJson(content, DefaultLists.class);

						List<WordList> restoredLists = defaultLists.lists;

						List<ListInfo> currentInfoWordList = WordListManager
								.getInstance().getWordList();

						if (restoredLists != null) {

							for (int i = 0; i < restoredLists.size(); i++) {

								WordList restoredList = restoredLists.get(i);

								WordList wordList = WordListManager
										.getInstance().getOrCreateList(
												restoredList.fileName);

								// create new list info
								if (!restoredList.fileName.equals("History")
										&& !restoredList.fileName.equals("Bookmarks")
										&& !restoredList.fileName.equals("Notes")
										&& !restoredList.fileName
												.equals("Remembered")) {
									// History, Bookmarks, Notes and Remembered get no new
									// ListInfo. Any other list is added to the index unless an
									// entry with the same fileName already exists.
									ListInfo listInfo = new ListInfo(restoredList.name,
											restoredList.fileName,
											2);
									if (containsEntry(currentInfoWordList,
											listInfo) == false) {
										currentInfoWordList.add(listInfo);
									}
								}

								//restore word list
								if (restoredList.fileName.equals("Notes")) {
									// For Notes, each word is restored with its note through
									// recordWord. Every other list passes only the headword to
									// addWordIfAbsent, so notes stored in those lists are not
									// restored.
									for (int iWord = 0; iWord < restoredList.words
											.size(); iWord++) {
										wordList.recordWord(
												restoredList.words.get(iWord)
														.getWord(),
												restoredList.words.get(iWord)
														.getNotes());
									}
								} else {
									for (int iWord = 0; iWord < restoredList.words
											.size(); iWord++) {
										wordList.addWordIfAbsent(restoredList.words
												.get(iWord).getWord());
									}
								}
								//save restored word list
								WordListManager.getInstance().saveNamedList(
										restoredList.fileName, wordList);
							}

						}

						// save the list name
						WordListManager.getInstance().saveWordListInfo(
								currentInfoWordList);

						// This is reached only after the index save, because any exception above
						// jumps to the catch without setting the flag.
						DictBoxApp.getInstance().wordListsChanged = true;

						Toast.makeText(DropboxListActivity.this,
								"Restore Succeeded", Toast.LENGTH_SHORT).show();

					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(DropboxListActivity.this,
								"Restore Failed!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(DropboxListActivity.this,
					"Restoring", getString(R.string.text_please_wait));
			progressDialog.setCancelable(false);
			super.onPreExecute();
		}

	}

	/**
	 * Lists the folder chosen by restoreMode and shows its entries in the list view.
	 */
	private class ListFilesTask extends AsyncTask<Void, Void, Boolean> {

		ListFolderResult listResult;
		ProgressDialog progressDialog;

		protected Boolean doInBackground(Void... params) {

			try {
				if (restoreMode) {
					// A single listFolder call is made with no continuation, so only the entries
					// in this one result are shown.
					listResult = DropboxHolder.getClient().files()
							.listFolder("/autobackup/");
				} else {
					listResult = DropboxHolder.getClient().files()
							.listFolder("/exports/");
				}
				return true;
			} catch (DbxException e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result == true) {
				// On failure the previous adapter, if any, stays in place.
				if (listResult != null) {
					DropboxFileAdapter adapter = new DropboxFileAdapter(
							DropboxListActivity.this, listResult.getEntries());
					listView.setAdapter(adapter);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(DropboxListActivity.this,
					getString(R.string.text_loading),
					getString(R.string.text_please_wait));
			// Not cancelable, so the user cannot close it before onPostExecute does. The other two
			// tasks set their dialogs up the same way.
			progressDialog.setCancelable(false);
			super.onPreExecute();
		}

	}
}
