/*
 * Lets the user manage saved word lists: reorder user lists by dragging, add, rename and delete
 * them, and export checked lists as text files to Dropbox or Google Drive. User lists come from
 * the "wordlist-info" array in the settings JSON and are shown in a draggable list. After every
 * change, saveWordOrder writes them back in adapter order. Four built-in lists sit in a second
 * list that cannot be reordered. Each row's checkbox sets its ListInfo's pinned flag, which
 * controls the action buttons and decides what delete, rename and export act on. An export waiting
 * on Dropbox sign-in or a Drive connection is held in pendingUpload and started later by onResume
 * or onConnected.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2Base;
import com.dropbox.core.v2.files.WriteMode;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.WordItem;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.dialog.WordListEditDialog;
import com.dalvifen.dictbox.dialog.WordListPopupDialog;
import com.dalvifen.dictbox.model.DropboxHolder;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.dictbox.model.WordItemComparator;
import com.dalvifen.dictbox.reminder.DropboxSession;
import com.dalvifen.idictboxfa.R;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the three action buttons, as the listener for the add and
 * rename dialog, and as the callback object passed to the Drive client in connectDrive.
 */
public class WordListOrderActivity extends BaseAdActivity implements View.OnClickListener, WordListEditDialog.WordListEditListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    
	/**
	 * Tracked by showProgress and hideProgress for the rename task; the export and unlink tasks
	 * keep their own dialogs.
	 */
	ProgressDialog progressDialog;
    /**
     * Backing list of wordAdapter, rebuilt from settings by each reloadWordLists call; addWordList
     * appends to it before saving.
     */
    List<ListInfo> wordList;
    WordListAdapter wordAdapter;
    /**
     * Holds the fixed built-in lists; a checked item here counts toward export but hides delete
     * and rename.
     */
    WordListAdapter nonEditAdapter;
    DragSortListView dragListView;
    DragSortListView nonEditListView;
    TextView renameButton;
    TextView deleteButton;
    TextView exportButton;
    /**
     * Only onRename assigns this; onDestroy cancels it.
     */
    AsyncTask currentTask;
    MenuItem unlinkMenuItem;
    
    /**
     * Set when an export is confirmed but Dropbox sign-in or a Drive connection must happen first;
     * onResume consumes it for Dropbox and exportToDriveIfPending for Drive.
     */
    private boolean pendingUpload;
    private boolean initialized;
    String logTag = "ReOrderActivity";
    /**
     * Stays -1 until the chooser is used; after that 1 means Dropbox and 2 means Google Drive,
     * read by the confirm dialog and by onResume.
     */
    int cloudStorageType = -1;
    private boolean exportPending;
    //drive
    DriveApi.MetadataBufferResult searchResult;
    DriveApi.MetadataBufferResult folderSearchResult;
    GoogleApiClient driveClient;
    /**
     * Overwritten from the settings key by exportListToDrive before each upload.
     */
    private String driveFolderId="";
    /**
     * Cleared when a Drive status returns code 1507; after that, DriveExportTask skips all Drive
     * work for the rest of this activity's life.
     */
    private boolean driveAllowed = true;
    
    /**
     * Receives the start and end positions once a drag ends. Moving the item in the adapter and
     * then saving keeps the new order. Example: with [A,B,C], from 0 to 2 removes A to give [B,C],
     * then inserts it at 2 to give [B,C,A].
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

        @Override
        public void drop(int from, int to) {
        	ListInfo item = wordAdapter.getItem(from);
            wordAdapter.remove(item);
            wordAdapter.insert(item, to);
            saveWordOrder();
        }
    };

    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // Both lookups use `which` while the row is still present; removing the row first
            // would shift positions and act on the next list.
            clearWordListNotification(wordAdapter.getItem(which).fileName);
            WordListManager.getInstance().deleteList(wordAdapter.getItem(which).fileName);
            
        	wordAdapter.remove(wordAdapter.getItem(which));
            saveWordOrder();
        }
    };
    
    /**
     * Asks before a row is removed: Yes passes the same position back to dragListView.removeItem, and No
     * does nothing.
     */
    private DragSortListView.d_2 confirmRemoveListener = new DragSortListView.d_2() {
        @Override
        public void a(final int position) {
            

            AlertDialog.Builder builder = new AlertDialog.Builder(WordListOrderActivity.this);
            // The message is the resource text, then the list title, then a closing quote and
            // question mark.
            String msg = getString(R.string.msg_confirm_delete_items) + wordAdapter.getItem(position).title + "'?";
            builder.setMessage(msg);

            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dragListView.removeItem(position);
                        }
                    });
            builder.setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            builder.show();
            
            
            
        }
       
    };
    
    boolean changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reorderlistview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        dragListView = (DragSortListView) findViewById(R.id.dragSortListView);
        nonEditListView = (DragSortListView) findViewById(R.id.nonEditListView);
        // Built-in lists are created in code on every create, not loaded from settings. Their keys
        // "History", "Bookmarks", "Remembered" and "Notes" are the fileName values that exports
        // pass to getOrCreateList.
        List<ListInfo> nonEditList = new ArrayList<ListInfo>();
        nonEditAdapter = new WordListAdapter(nonEditList, R.layout.listview_item_non_reoder);
        ListInfo historyItem = new ListInfo(getString(R.string.wordlist_history), "History", 1);
        nonEditList.add(historyItem);
        ListInfo bookMarkitem = new ListInfo(getString(R.string.wordlist_bookmark), "Bookmarks", 1);
        nonEditList.add(bookMarkitem);
        ListInfo rememberItem = new ListInfo(getString(R.string.wordlist_remember), "Remembered", 1);
        nonEditList.add(rememberItem);
        ListInfo notesItem = new ListInfo(getString(R.string.wordlist_notes), "Notes", 6);
        nonEditList.add(notesItem);
        nonEditListView.setAdapter(nonEditAdapter);
        
        renameButton = (TextView) findViewById(R.id.tv_Rename);
        deleteButton = (TextView) findViewById(R.id.tv_Delete);
        exportButton = (TextView) findViewById(R.id.tv_Export);
        // The action buttons start hidden; updateButtonVisibility shows them once rows are
        // checked.
        renameButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        exportButton.setVisibility(View.GONE);

        renameButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        
        SimpleFloatViewManager floatManager = new SimpleFloatViewManager(dragListView);
        floatManager.setBackgroundColor(0);
        dragListView.setFloatViewManager(floatManager);

       
        // Drop, remove and confirm-remove listeners all act on wordAdapter, so only user lists can
        // be reordered or removed this way.
        dragListView.setDropListener(dropListener);
        dragListView.setRemoveListener(removeListener);
        dragListView.setConfirmRemoveListener(confirmRemoveListener);
        // These flags are reset on every create, so a pending export does not survive recreating
        // the activity.
        initialized = false;
        pendingUpload = false;
        exportPending = false;
        
    }

    /**
     * Builds fresh ListInfo objects from settings and a new adapter each time. Any checkbox state
     * on user lists is therefore lost on each reload, and the buttons are updated to match.
     */
    private void reloadWordLists() {
    	wordList = buildWordList();
        wordAdapter = new WordListAdapter(wordList);
        dragListView.setAdapter(wordAdapter);
        updateButtonVisibility();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_manage_wordlist, menu);
    	// Stored so updateUnlinkMenu can toggle it later; onResume can run before the menu exists,
    	// which is why every use checks for null.
    	unlinkMenuItem = menu.findItem(R.id.action_unlink_dropbox);
    	updateUnlinkMenu();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows the unlink item only while the Dropbox session is linked; does nothing until the menu
     * has been created.
     */
    private void updateUnlinkMenu() {
    	if (DropboxSession.getInstance().isLinked() ) {
    		if(unlinkMenuItem!=null)
    			unlinkMenuItem.setVisible(true);
    	} else {
    		if(unlinkMenuItem!=null)
    			unlinkMenuItem.setVisible(false);
    	}    	
    }
   
    @Override
    protected void onDestroy() {
    	// Dismisses the rename dialog, cancels the rename task if any, and calls disconnect() on the Drive
    	// client, ignoring any exception it throws.
    	hideProgress();
    	if(currentTask!=null)
    		currentTask.cancel(true);
    	try {
			if(driveClient!=null)
			driveClient.disconnect();
		} catch (Exception e) {
		}
    	super.onDestroy();
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Backup has no action here and falls through to return true.
		case R.id.action_backup:
			break;
		case R.id.action_import:
			// Import and restore both open DropboxListActivity; restore adds the RESTORE_WORDLIST
			// extra.
			Intent importIntent = new Intent(this, DropboxListActivity.class);
			startActivity(importIntent);
			break;
		case R.id.action_import_data:
			// doImport is true here, so picking a cloud opens that cloud's list activity instead
			// of exporting.
			showCloudChooser(true);
			return true;
			
		case R.id.action_unlink_dropbox:
			unlinkDropbox();
			return true;
		case android.R.id.home:
			this.onBackPressed();
			return true;
		case R.id.action_add:
			addNewWordList();
			return true;
		case R.id.action_import_drive:
			Intent importDriveIntent = new Intent(this, DriveListActivity.class);
			startActivity(importDriveIntent);
			return true;
		case R.id.action_restore:
			Intent i = new Intent(this, DropboxListActivity.class);
			i.putExtra("RESTORE_WORDLIST", true);
			startActivity(i);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void unlinkDropbox() {
		// Runs on AsyncTask's default executor through execute(), while the exports go through
		// AppSettings.executeOnThreadPool.
		DropboxUnlinkTask tt = new DropboxUnlinkTask();
		tt.execute();
	}
	
	@Override
	protected void onResume() {
		// The lists are reloaded first, unless a Dropbox export awaits sign-in, so changes made in
		// other screens, such as imports, appear.
		// The token step then runs before the pending-export check, so DropboxHolder already has a
		// client when DropboxExportTask asks for one.
		super.onResume();
		
		{
			if(!(cloudStorageType==1 && pendingUpload))
				reloadWordLists();
		}
        
		//update token if any
        {
        	// Any non-empty token from the Dropbox sign-in flow is saved under DROPBOX_TOKEN_V2
        	// and used to set up the client. This runs on every resume, so the same token may be
        	// saved more than once.
        	String token = Auth.getOAuth2Token();
            if (token!=null && token.length() > 0 ) {
	            try {
					DictBoxApp.getSettingsJson().put("DROPBOX_TOKEN_V2", token);
					DictBoxApp.saveSettings();
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            DropboxHolder.initClient(token);
            }
		}

		//do pending dropbox export
		if(cloudStorageType==1){
        	// Only Dropbox exports resume here; Drive exports resume through onConnected. If the
        	// session is still not linked, for example because sign-in was cancelled, the request
        	// is dropped and all checks are cleared.
        	if(pendingUpload && DropboxSession.getInstance().isLinked()){
        		AppSettings.executeOnThreadPool(new DropboxExportTask());
        		pendingUpload = false;
        	}
        	else{
        		pendingUpload = false;
        		clearSelection();
        	}
        }
		
		updateUnlinkMenu();
	}
	
	
	/**
	 * Unchecks every row in both adapters and hides the buttons; export tasks call this when they
	 * finish.
	 */
	public void clearSelection() {
		for (int i=0; i < wordAdapter.getCount(); i++) {
			ListInfo w = wordAdapter.getItem(i);
			w.pinned = false;
		}
		wordAdapter.notifyDataSetChanged();
		
		for (int i=0; i < nonEditAdapter.getCount(); i++) {
			ListInfo w = nonEditAdapter.getItem(i);
			w.pinned = false;
		}
		nonEditAdapter.notifyDataSetChanged();
		renameButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        exportButton.setVisibility(View.GONE);
	}

	/**
	 * Counts checked rows in each list to decide which buttons to show. One user list shows
	 * rename, delete and export. Two user lists show delete and export. One user list plus History
	 * shows export only. History alone also shows export only.
	 */
	public void updateButtonVisibility() {
		int count = 0;
		for (int i=0; i < wordAdapter.getCount(); i++) {
			ListInfo w = wordAdapter.getItem(i);
			if (w.pinned) count++;
		}
		int readOnlyCount = 0;
		for (int i=0; i < nonEditAdapter.getCount(); i++) {
			ListInfo w = nonEditAdapter.getItem(i);
			if (w.pinned) readOnlyCount++;
		}
		if (count==1) {
			renameButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            exportButton.setVisibility(View.VISIBLE);
		}
		else if (count >1) {
			renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            exportButton.setVisibility(View.VISIBLE);
		}
		else {
			renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            exportButton.setVisibility(View.GONE);
		}
		//no delete with readonly items
		if (count>=1) {
			if(readOnlyCount>0){
				renameButton.setVisibility(View.GONE);
	            deleteButton.setVisibility(View.GONE);
			}
		}else{//but ok to export
			if(readOnlyCount>0)
	            exportButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens the edit dialog in mode 0; the entered name comes back through onAdd.
	 */
	private void addNewWordList() {
    	    FragmentManager fm = getSupportFragmentManager();
    	    WordListEditDialog dg = new WordListEditDialog();
    	    dg.setMode(0);
    	    dg.setListener(this);
    	    dg.setContext(this);
    	    dg.setFocusOnShow(true);
    	    dg.show(fm, "AddNewBookMarkDialog");
	}
	
	@SuppressWarnings("deprecation")
	private void showCloudChooser(final boolean doImport) {  	
    	List<String> cloudList = new ArrayList<String>();
    	cloudList.add("Dropbox");
    	cloudList.add("Google Drive");
    	
    	// Find the Dialog Fragment
    	FragmentManager fm = getSupportFragmentManager();
    	WordListPopupDialog listDialog = new WordListPopupDialog();
		listDialog.words = cloudList;
		listDialog.title = "Choose Cloud Storage";
		listDialog
				.setItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int postion, long id) {
						if(postion==0){
							cloudStorageType = 1;
							if(doImport){
								Intent importIntent = new Intent(WordListOrderActivity.this, DropboxListActivity.class);
								startActivity(importIntent);
							}
							else
								confirmExport(getString(R.string.text_to_dropbox));							
						}if(postion==1){
							cloudStorageType = 2;
							if(doImport){
								Intent importIntent = new Intent(WordListOrderActivity.this, DriveListActivity.class);
								startActivity(importIntent);
							}
							else
								confirmExport(getString(R.string.text_to_drive));
						
						}
						
						// The chooser closes after any pick.
						listDialog.dismiss();

					}

				});
		// Any exception while showing the fragment is only printed, so the chooser simply does not
		// appear.
		try {
			listDialog.show(fm, "ListPopup");
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    
    	
    }
    
    private void confirmExport(String to) {
    	
    	// Joins the titles of checked rows with commas, user lists first and then built-in ones.
    	// Example: "Verbs" and History checked gives "Verbs,History".
    	String list = "";
		for (int i = 0; i < wordAdapter.getCount(); i++) {
			if (wordAdapter.getItem(i).pinned) {
				if(!list.equals("")) list = list + ",";
				list = list + wordAdapter.getItem(i).title;
			}
		}
		for (int i = 0; i < nonEditAdapter.getCount(); i++) {
			if (nonEditAdapter.getItem(i).pinned) {
				if(!list.equals("")) list = list + ",";
				list = list + nonEditAdapter.getItem(i).title;
			}
		}
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(WordListOrderActivity.this);
        String msg = getString(R.string.text_export) + " \"" + list + "\" " + to;
        builder.setMessage(msg);

        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// For Dropbox without a link, starts the OAuth2 flow and marks the export
                    	// pending for onResume. For Drive, pendingUpload is always set, and the
                    	// export starts either right away or once the client connects.
                    	switch(cloudStorageType){
                    	case 1:
                    		if(!DropboxSession.getInstance().isLinked()) {
                    		    Auth.startOAuth2Authentication(WordListOrderActivity.this, DropboxSession.getInstance().getAppKey());
                                pendingUpload = true;
                    		}
                    		 else{
                    			 DropboxExportTask t = new DropboxExportTask();
                    			 AppSettings.executeOnThreadPool(t);
                    		 }
                    		break;
                    	case 2:
                    		// This only shows a toast; the export attempt goes on regardless.
                    		if (!AppSettings.isNetworkAvailable())
                    			warnNoInternet();
                    		if(driveClient==null){
                    			pendingUpload = true;
                    			connectDrive();
                    		}
                    		else if(!driveClient.isConnected()) {                   			
                                pendingUpload = true;
                                connectDrive();                         
                    		}
                            else {
                            	pendingUpload = true;
                            	exportToDriveIfPending();
                            }
                    		
                    	}
                    }
                });

        builder.setNegativeButton(getString(R.string.text_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.show();
    	
    }
	
	/**
	 * Clears the flag after starting one DriveExportTask, so a later onConnected does not export
	 * the same selection again.
	 */
	private void exportToDriveIfPending(){
		if(pendingUpload){
			 DriveExportTask t = new DriveExportTask();
			 AppSettings.executeOnThreadPool(t);
			 pendingUpload = false;
   	 }
	}

	private void addWordList(String displayedWordlistName, String wordlistKey) {

		// New lists are added as ListInfo entries with a fixed third value of 2. onAdd passes the
		// same text as display name and key.
		wordList.add(new ListInfo(displayedWordlistName, wordlistKey, 2));
		// Saving the list info and then rebuilding the adapter replaces the in-memory list before
		// the list storage itself is opened or created.
		WordListManager.getInstance().saveWordListInfo(wordList);
		reloadWordLists();
		
		WordListManager.getInstance().getOrCreateList(wordlistKey);
		WordListManager.getInstance().reloadWordList();
		DictBoxApp.getInstance().flagA = true;
	}
	
    /**
     * A missing or wrongly typed "wordlist-info" entry yields an empty array, so the screen shows
     * no user lists instead of failing.
     */
    public JSONArray loadWordListInfo(){
    	JSONArray wordList;
		try {
			wordList = DictBoxApp.getSettingsJson().getJSONArray("wordlist-info");
		} catch (Exception e) {
			e.printStackTrace();
			wordList =new JSONArray();
		}
		return wordList;		
    }

    /**
     * The order of entries in the settings array is the order shown in the draggable list.
     */
    public List<ListInfo> buildWordList(){
    	List<ListInfo> wordList = new ArrayList<ListInfo>();
    	
    	JSONArray list = loadWordListInfo();
    	for(int i=0 ; i< list.length(); i++ ){
    		JSONObject json = (JSONObject) list.opt(i);
    		ListInfo listInfo = new ListInfo(json);
    		wordList.add(listInfo);
    	}
    	return wordList;
    }

    /**
     * Rebuilds "wordlist-info" from each row's json in adapter order, so the adapter is the source
     * of truth. RenameListTask calls saveToJson before this, so the stored JSON carries the new
     * name.
     */
    public void saveWordOrder() {
    	JSONArray changedList = new JSONArray();
    	for(int i=0; i< wordAdapter.getCount(); i++){
    		JSONObject json = wordAdapter.getItem(i).json;
    		changedList.put(json);
    	}
    	
    	try {
			DictBoxApp.getSettingsJson().put("wordlist-info", changedList);
			DictBoxApp.saveSettings();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	WordListManager.getInstance().reloadWordList();
    	DictBoxApp.getInstance().flagA = true;
    }

    /**
     * The one-argument constructor uses the reorder row layout; the two-argument one takes a
     * layout id and is used for the built-in list.
     */
    private class WordListAdapter extends ArrayAdapter<ListInfo> {

    	public WordListAdapter(List<ListInfo> items) {
			super(WordListOrderActivity.this, R.layout.listview_item_reorder, R.id.tv_word, items);
		}
		public WordListAdapter(List<ListInfo> items, int res) {
			super(WordListOrderActivity.this, res, R.id.tv_word, items);
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The parent inflates or reuses the row and fills tv_word from the item's toString;
            // the title set below replaces that text.
            View v = super.getView(position, convertView, parent);
            
            // A row is new when it differs from convertView, so a holder is created only once per
            // inflated row.
            if (v != convertView && v != null) {
                ViewHolder holder = new ViewHolder();
                TextView wordText = (TextView) v.findViewById(R.id.tv_word);
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBoxSelection);
                holder.wordText = wordText;
                holder.checkBox = checkBox;

                v.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) v.getTag();

            final ListInfo item = getItem(position);
            holder.wordText.setText(item.title);
            holder.checkBox.setOnCheckedChangeListener(null);  // detach so setChecked doesn't fire the previous row's listener
            holder.checkBox.setChecked(item.pinned);
            // The listener captures this position's item, and the detach above keeps a recycled
            // row from changing a different ListInfo.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                	item.pinned = isChecked;
                	updateButtonVisibility();
                }
            });

            return v;
        }

        
    }

    /**
     * The i-- after each removal keeps the index on the item that shifted into the freed slot.
     * Example: with [A*,B*,C], A goes at i=0, i returns to 0, B is removed, then C is checked and
     * kept. Only user lists are deleted, and the order is saved once at the end.
     */
    private void deleteSelectedWords() {
    	for (int i = 0; i < wordAdapter.getCount(); i++) {
			if (wordAdapter.getItem(i).pinned) {
				clearWordListNotification(wordAdapter.getItem(i).fileName);
				WordListManager.getInstance().deleteList(wordAdapter.getItem(i).fileName);
				wordAdapter.remove(wordAdapter.getItem(i));
				i--;
			}
		}
		saveWordOrder();
    	renameButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        exportButton.setVisibility(View.GONE);
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_Delete:
			// The confirm message lists only checked user lists, since delete is hidden whenever a
			// built-in list is checked.
			String list = "";
			for (int i = 0; i < wordAdapter.getCount(); i++) {
				if (wordAdapter.getItem(i).pinned) {
					if(!list.equals("")) list = list + ",";
					list = list + wordAdapter.getItem(i).title;
				}
			}
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        String msg = getString(R.string.msg_confirm_delete_items) + list + "'?";
	        builder.setMessage(msg);

	        builder.setCancelable(true);
	        builder.setPositiveButton(getString(R.string.yes),
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                        deleteSelectedWords();
	                    }
	                });
	        builder.setNegativeButton(getString(R.string.no),
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	
	                    }
	                });

	        builder.show();
			
			
			break;
		case R.id.tv_Rename:
			// Rename is shown only when exactly one user list is checked, so the first checked
			// title is the one being renamed.
			String oldName = "";
			for (int i = 0; i < wordAdapter.getCount(); i++) {
				if (wordAdapter.getItem(i).pinned) {
					oldName = wordAdapter.getItem(i).title;
					break;
				}
			}

			// Find the Dialog Fragment
			FragmentManager fm = getSupportFragmentManager();

			// Create and show the Dialog.
			WordListEditDialog mWordListEditDialog = new WordListEditDialog();
			mWordListEditDialog.setMode(1);
			mWordListEditDialog.setInitialText(oldName);
			mWordListEditDialog.setListener(this);
			mWordListEditDialog.show(fm, "AddNewBookMarkDialog");
			break;
			
		case R.id.tv_Export:
			showCloudChooser(false);
			break;
		    
		}
	}

	/**
	 * A valid name that findOpenList does not already return is passed to RenameListTask as its
	 * single argument; otherwise a toast explains the refusal.
	 */
	@Override
	public void onRename(String word) {
	    if(AppSettings.isValidWord(word)){
        	if(WordListManager.getInstance().findOpenList(word)!=null)
        		Toast.makeText(this, "Can't create "+  word + ". Please try another name.", Toast.LENGTH_SHORT).show();	
        	else{
        		currentTask = new RenameListTask();
        		AppSettings.executeOnThreadPool(currentTask, word);
        	}
        }else
        	Toast.makeText(this, "Invalid name", Toast.LENGTH_SHORT).show();
		
	}

	@Override
	public void onAdd(String word) {
		// Uses the same checks as onRename, then creates the list with the name as both title and
		// key.
		if(AppSettings.isValidWord(word)){
	    	if(WordListManager.getInstance().findOpenList(word)!=null)
	    		Toast.makeText(this, "Can't create "+  word + ". Please try another name.", Toast.LENGTH_SHORT).show();	
	    	else{
	    		addWordList(word, word);
	    	}
		}else
			Toast.makeText(this, "Invalid name", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Required by WordListEditDialog.WordListEditListener and left empty; this screen never adds
	 * words.
	 */
	@Override
	public void onAddWordsToList(String listname, boolean confirm,
			List<WordItem> words) {
		
	}
	
	 /**
	  * Caches the row's text and checkbox views so getView can skip findViewById on reused rows.
	  */
	 private class ViewHolder {
	        public TextView wordText;
	        public CheckBox checkBox;
	        
	    }
	 
	 
	/**
	 * Renames the first checked user list in the background and shows a progress dialog from
	 * onPreExecute until onPostExecute.
	 */
	class RenameListTask extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... args) {
			String inputValue = args[0];
			WordList wordList = null;
	      	//rename the first selected list
	    	for (int i = 0; i < wordAdapter.getCount(); i++) {
				if (wordAdapter.getItem(i).pinned) {
					
					ListInfo listInfo = wordAdapter.getItem(i);
					// The list must be fetched by its old fileName before that field is
					// overwritten with the new name.
					WordList l = WordListManager.getInstance().getOrCreateList(listInfo.fileName);
			    	wordList = l;
					
					listInfo.title = inputValue;
					listInfo.fileName = inputValue;
					listInfo.saveToJson();
					saveWordOrder();
					
					DictBoxApp.getInstance().flagA = true;
					break;
				}
			}
	    	if(wordList!=null){
				// renameList gets the list opened under the old name, and its result is added to
				// openLists and registered under the new name before everything is saved.
				WordList renamedList = WordListManager.getInstance().renameList(wordList, inputValue);
				WordListManager.getInstance().openLists.add(renamedList);
				WordListManager.getInstance().addWordList(inputValue);
				WordListManager.getInstance().saveAll(true);
	    	}
	    	
	    	return null;
		}
		@Override
		protected void onPostExecute(Void  words) {
			super.onPostExecute(words);
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			showProgress(getString(R.string.text_renaming));
			super.onPreExecute();
		}

	}
	
	/**
	 * Any earlier dialog is dismissed first so only one is tracked; nothing is shown once the
	 * activity is finishing.
	 */
	public void showProgress(String text) {
		if(progressDialog!=null) progressDialog.dismiss();
		if(isFinishing()) return;
		progressDialog = ProgressDialog.show(this, text, getString(R.string.text_please_wait));
		progressDialog.setCancelable(false);
	}
	
	/**
	 * The dialog is dismissed, also while the activity is finishing, and the field is always
	 * cleared.
	 */
	public void hideProgress() {
		if(progressDialog!=null)
			progressDialog.dismiss();
		progressDialog = null;
	}
	
	/**
	 * Uploads each checked list, user lists first and then built-in ones, as a text file to
	 * Dropbox and reports the outcome with a toast.
	 */
	private class DropboxExportTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog;
		@SuppressWarnings("unchecked")
		private boolean uploadListToDropbox(ListInfo listInfo){
			try {
				SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyy:MM:dd-HHmmss");
				String dateStamp =  dateFormat.format(new Date());
				// The timestamp keeps exports apart. Example: the title "Verbs" gives "Verbs -
				// <yyyy:MM:dd-HHmmss>.txt".
				String fileName = listInfo.title + " - " + dateStamp + ".txt";
		
				//check if empty wordlist
				WordList l = WordListManager.getInstance().getOrCreateList(listInfo.fileName);
				// Empty lists are counted as failures, so exporting a single empty list reports
				// FAIL.
				if(l.getWordCount()<=0){
					return false;
				}
				//clone and sort list before uploading to dropbox
				ArrayList<WordEntry> tmp = (ArrayList<WordEntry>) ((ArrayList<WordEntry>)l.words).clone();
				Collections.sort(tmp, new WordItemComparator());
				//create string to upload
				String stringToSave = "";
				// Each entry becomes its word followed by its formatted notes, one per line, with
				// no newline after the last one.
				for(int i=0; i< tmp.size(); i++){
					if(i < (l.getWordCount()-1))
						stringToSave = stringToSave + tmp.get(i).word + tmp.get(i).getFormattedNotes() + "\n";
					else
						stringToSave = stringToSave + tmp.get(i).word + tmp.get(i).getFormattedNotes();
				}
				
				//upload file content to dropbox
				ByteArrayInputStream  inputStream = new ByteArrayInputStream(stringToSave.getBytes("UTF-8"));
				// With no client, for example when no token was ever set, the method returns false
				// without throwing.
				DbxClientV2Base mDBApi = DropboxHolder.getClient();
				if(mDBApi!=null){
					// Files go under /exports/, and OVERWRITE replaces any file that already has
					// the same name.
					mDBApi.files().uploadBuilder("/exports/" +fileName).
					withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
					return true;
				}

			} catch (IOException e) {
				Log.d("text", "error" + e.getMessage());
				
			} catch (DbxException e) {
				Log.d("text", "error" + e.getMessage());
			}
			
			return false;
		}
		
	    @Override			
		protected String doInBackground(Void... args) {
	    	int nSuccess = 0;
	    	int nTotal = 0;
	    	for (int i = 0; i < wordAdapter.getCount(); i++) {
				if (wordAdapter.getItem(i).pinned) {
					nTotal++;
					if(uploadListToDropbox(wordAdapter.getItem(i)))
						nSuccess++;
				}
			}
	    	for (int i = 0; i < nonEditAdapter.getCount(); i++) {
				if (nonEditAdapter.getItem(i).pinned) {
					nTotal++;
					if(uploadListToDropbox(nonEditAdapter.getItem(i)))
						nSuccess++;
				}
			}
	    	// Example: 3 checked lists with 2 uploaded gives SOMEFAIL. With nothing checked, 0
	    	// equals 0 and the result is SUCCESS.
	    	if(nSuccess == nTotal) return "SUCCESS";
	    	if(nSuccess>0) return "SOMEFAIL";
			return "FAIL";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if(result.equals("SUCCESS"))
				Toast.makeText(WordListOrderActivity.this, getString(R.string.msg_export_sucess), Toast.LENGTH_LONG).show();
			else if(result.equals("SOMEFAIL"))
				Toast.makeText(WordListOrderActivity.this, getString(R.string.msg_export_some_fail), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(WordListOrderActivity.this, getString(R.string.msg_export_fail), Toast.LENGTH_LONG).show();
			clearSelection();
		}
		
		@Override
	    protected void onPreExecute() {
	        progressDialog = ProgressDialog.show(WordListOrderActivity.this, getString(R.string.text_exporting),
	        		getString(R.string.text_please_wait));
	        progressDialog.setCancelable(false);
	        super.onPreExecute();;
		}
	}
	
	/**
	 * If the WORDLISTNOTIFICATION setting names the list being removed, it is reset to "History"
	 * and saved.
	 */
	private void clearWordListNotification(String wordlistName) {
		if(DictBoxApp.getSettingsJson().has("WORDLISTNOTIFICATION") &&
				DictBoxApp.getSettingsJson().optString("WORDLISTNOTIFICATION").equals(wordlistName)){
			try {
				DictBoxApp.getSettingsJson().put("WORDLISTNOTIFICATION", "History");
				DictBoxApp.saveSettings();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

    /**
     * Clears the Dropbox link in the background, then refreshes the unlink menu item.
     */
    private class DropboxUnlinkTask extends AsyncTask<Void, Void, String> {

        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Void... params) {
           if (DropboxSession.getInstance().isLinked()) {
                try {
                    // The stored token is blanked before the remote revoke. If tokenRevoke throws
                    // a DbxException, the saved token stays empty but DropboxHolder.reset and the
                    // AuthActivity.result reset are skipped.
                    DictBoxApp.getSettingsJson().put("DROPBOX_TOKEN_V2", "");
                    DictBoxApp.saveSettings();
                    try {
						DropboxHolder.getClient().auth().tokenRevoke();
						DropboxHolder.reset();
						AuthActivity.result = null;
                    } catch (DbxException e) {
						e.printStackTrace();
					}
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
            }  
			return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            updateUnlinkMenu();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(WordListOrderActivity.this, "Unlink Dropbox", getString(R.string.text_please_wait));
            progressDialog.setCancelable(false);
            super.onPreExecute();
        }

    }
    
	// DRIVE EXPORT
	private GoogleApiClient getDriveClient() {
		return driveClient;
	}

	/**
	 * Writes each checked list as a text file into the Drive export folder, after finding or
	 * creating that folder, and reports the outcome.
	 */
	private class DriveExportTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog;
		
		@SuppressWarnings("unchecked")
		private boolean exportListToDrive(ListInfo listInfo){
			try {
				SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyy:MM:dd-HHmmss");
				String dateStamp =  dateFormat.format(new Date());
				String fileName = listInfo.title + " - " + dateStamp + ".txt";
		
				//check if empty wordlist
				WordList l = WordListManager.getInstance().getOrCreateList(listInfo.fileName);
				if(l.getWordCount()<=0){
					return false;
				}
				//clone and sort list before uploading
				ArrayList<WordEntry> tmp = (ArrayList<WordEntry>) ((ArrayList<WordEntry>)l.words).clone();
				Collections.sort(tmp, new WordItemComparator());
				//create string to upload
				String stringToSave = "";
				for(int i=0; i< tmp.size(); i++){
					if(i < (l.getWordCount()-1))
						stringToSave = stringToSave + tmp.get(i).word + tmp.get(i).getFormattedNotes() + "\n";
					else
						stringToSave = stringToSave + tmp.get(i).word + tmp.get(i).getFormattedNotes();
				}
				
				// The folder id comes from the setting written by findOrCreateDriveFolder; if it
				// is empty, the list is not exported.
				driveFolderId = DictBoxApp.getSettingsJson().optString(Constants.googleDriveExportIdKey, "");
				DriveId mFolderDriveId = DriveId.decodeFromString(driveFolderId);
				if(driveFolderId.length()==0)
					return false;
				if(mFolderDriveId==null || mFolderDriveId.asDriveFolder().getDriveId()==null) return false;
				DriveApi.DriveContentsResult driveContentsResult = 
						Drive.DriveApi.newDriveContents(getDriveClient()).await();
				if(driveContentsResult.getStatus().isSuccess()){
					 DriveContents driveContents = driveContentsResult.getDriveContents();
					 OutputStream outputStream = driveContents.getOutputStream();
					 // The Writer uses the platform default charset, whereas the Dropbox export
					 // encodes UTF-8 explicitly. A write error is only logged, and the file is
					 // still created.
					 Writer writer = new OutputStreamWriter(outputStream);
					 try {
						writer.write(stringToSave);
						writer.close();
					} catch (IOException e) {
						Log.e(logTag, e.getMessage());
					}
					
					// The change set is built from the timestamped fileName and "text/plain", then
					// used together with the written contents to create the file in the export
					// folder.
					MetadataChangeSet changeSet = new MetadataChangeSet.Builder()              
		                    .setTitle(fileName)
		                    .setMimeType("text/plain")
		                    .build();
					DriveFolder.DriveFileResult driveFileResult = mFolderDriveId.asDriveFolder().createFile(getDriveClient(),
			                  changeSet, driveContents).await();
					
					if (!driveFileResult.getStatus().isSuccess()) {
						
			            return false;
			        }
					return true;
				}
				return false;
				
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} 
		}
		
	    @Override			
		protected String doInBackground(Void... args) {
	    	int nSuccess = 0;
	    	int nTotal = 0;
	    	String status = "FAIL";
	    	try {
				// The whole export is skipped once driveAllowed is false. In that case nTotal
				// stays 0 and the result is FAIL.
				if(driveAllowed){
					com.google.android.gms.common.api.Status result = Drive.DriveApi.requestSync(driveClient).await();
					if(result.isSuccess()){
						// Lists are exported only after the folder lookup succeeds, since
						// exportListToDrive reads the folder id that the lookup stores.
						if(findOrCreateDriveFolder("Dict Box", "exports")){
				    		for (int i = 0; i < wordAdapter.getCount(); i++) {
								if (wordAdapter.getItem(i).pinned) {
									nTotal++;
									if(exportListToDrive(wordAdapter.getItem(i)))
										nSuccess++;
								}
							}
				    		for (int i = 0; i < nonEditAdapter.getCount(); i++) {
								if (nonEditAdapter.getItem(i).pinned) {
									nTotal++;
									if(exportListToDrive(nonEditAdapter.getItem(i)))
										nSuccess++;
								}
							}
						}
							
					}else {
						// A status code of 1507 disables Drive exports for this activity and
						// reports RATE_LIMIT; any other failing status leaves the result as FAIL.
						if(result.getStatusCode()==1507){
							driveAllowed = false;
							status = "RATE_LIMIT"; 
						}
					}
				}	
				if(folderSearchResult!=null)
					folderSearchResult.release();
				if(searchResult!=null)
					searchResult.release();
			} catch (Exception e) {
				return "FAIL";
			}
	    	// Unlike the Dropbox task, nTotal must be above zero for SUCCESS. Example: if the
	    	// folder lookup fails, 0 lists are tried and the result is FAIL.
	    	if(nTotal > 0 && nSuccess == nTotal) return "SUCCESS";
	    	if(nSuccess>0) return "SOMEFAIL";
			return status;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// The four result strings map to four toasts; selection is cleared in every case.
			if(result.equals("SUCCESS"))
				Toast.makeText(WordListOrderActivity.this, getString(R.string.msg_export_drive_sucess), Toast.LENGTH_LONG).show();
			else if(result.equals("SOMEFAIL"))
				Toast.makeText(WordListOrderActivity.this, getString(R.string.msg_export_drive_some_fail), Toast.LENGTH_LONG).show();
			else if (result.equals("FAIL"))
				Toast.makeText(WordListOrderActivity.this, getString(R.string.msg_export_fail), Toast.LENGTH_LONG).show();
			else if (result.equals("RATE_LIMIT"))
				Toast.makeText(WordListOrderActivity.this, "Sync requests are rate limited. Please try later!", Toast.LENGTH_LONG).show();
			clearSelection();
		}
		@Override
	    protected void onPreExecute() {
	        progressDialog = ProgressDialog.show(WordListOrderActivity.this, getString(R.string.text_exporting),
	        		getString(R.string.text_please_wait));
	        progressDialog.setCancelable(false);
	        super.onPreExecute();;
		}
	}
	
	// Finds or creates rootFolderName/folderName on Drive and stores the folder id in the settings.
	private boolean findOrCreateDriveFolder(String rootFolderName, String folderName) {
		
		Query query = new Query.Builder().addFilter(
				Filters.eq(SearchableField.TITLE, rootFolderName)).build();
		// The root folder is searched by name; the first result whose title matches exactly and
		// passes the isFolder(), isTrashed() and isEditable() checks is used.
		searchResult = Drive.DriveApi
                .getRootFolder(getDriveClient()).queryChildren(getDriveClient(), query).await();
		if (!searchResult.getStatus().isSuccess()) {
			return false;
		} else {
			// m ends up as the last item looked at, which is the matching one whenever foundRoot
			// is true.
			Metadata m = null;
			boolean foundRoot = false;
			for (Metadata am : searchResult.getMetadataBuffer()) {
				m = am;
				if (m.getTitle().equals(rootFolderName)
						&& m.isFolder() && !m.isTrashed()
						&& m.isEditable()) {
					foundRoot = true;
					break;
				}
			}
			// With no root folder, both folders are created in turn, and the new subfolder's id is
			// saved.
			if (foundRoot == false) {
				MetadataChangeSet changeSet;
				changeSet = new MetadataChangeSet.Builder()
						.setTitle(rootFolderName).build();
				DriveFolder.DriveFolderResult fResult = Drive.DriveApi.getRootFolder(
						getDriveClient()).createFolder(getDriveClient(),
						changeSet).await();
				if (!fResult.getStatus().isSuccess()) {
					return false;
				} else {
					DriveFolder rootFolder = fResult.getDriveFolder().getDriveId().asDriveFolder();
					changeSet = new MetadataChangeSet.Builder()
							.setTitle(folderName).build();
					fResult = rootFolder.createFolder(getDriveClient(),
							changeSet).await();
					if (!fResult.getStatus().isSuccess()) {
						return false;
					} else {
						// This local shadows the field; only the setting is written here, and
						// exportListToDrive later copies it into the field.
						String driveFolderId = fResult.getDriveFolder().getDriveId().encodeToString();
						DictBoxApp.putSetting(Constants.googleDriveExportIdKey, driveFolderId);
						return true;
					}
				}

			} else {
				// With an existing root, its folder handle comes from m.getDriveId().asDriveFolder(); a null handle
				// fails the lookup.
				DriveFolder rootFolderId = null;
				if(m!=null)
					rootFolderId = m.getDriveId().asDriveFolder();
				
				if(rootFolderId==null) return false;
				
				query = new Query.Builder()
						.addFilter(Filters.eq(SearchableField.TITLE,
								folderName)).build();
				folderSearchResult = rootFolderId.queryChildren(
						getDriveClient(), query).await();
				if (!folderSearchResult.getStatus().isSuccess()) {
					return false;
				} else {
					Metadata folderMetadata = null;
					boolean foundFolder = false;
					for (Metadata am : folderSearchResult.getMetadataBuffer()) {
						folderMetadata = am;
						if (folderMetadata.getTitle()
								.equals(folderName)
								&& folderMetadata.isFolder()
								&& !folderMetadata.isTrashed()
								&& folderMetadata.isEditable()) {
							foundFolder = true;
							break;
						}
					}
					// The subfolder is created when missing; either way, every path that returns
					// true writes its id under googleDriveExportIdKey.
					if (foundFolder == false) {
						
						MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
								.setTitle(folderName).build();
						DriveFolder.DriveFolderResult fResult = rootFolderId.createFolder(
								getDriveClient(), changeSet).await();
						if (!fResult.getStatus().isSuccess()) {
							return false;
						} else {
							String driveFolderId = fResult.getDriveFolder().getDriveId()
									.encodeToString();
							DictBoxApp.putSetting(Constants.googleDriveExportIdKey, driveFolderId);
							return true;
						}
					} else {
						DriveId driveFolderId = folderMetadata.getDriveId();
						DictBoxApp.putSetting(Constants.googleDriveExportIdKey, driveFolderId.encodeToString());
						return true;
					}
				}
			}
		}
	}

	/**
	 * The client is built only while the field is null, so later calls reuse the same instance.
	 * The activity is passed in as the callback object, so its onConnected starts any pending
	 * export.
	 */
	private void connectDrive() {
		if (driveClient == null) {
			 driveClient = new GoogleApiClient.Builder(this)
         .enableAutoManage(this, this)
         .addApi(Drive.API)
         .addScope(Drive.SCOPE_FILE)
         .addConnectionCallbacks(this) 
         .build();
		}
		else if (!driveClient.isConnected() && !driveClient.isConnecting()) {
			driveClient.connect();
		}
	}

	/**
	 * Starts the Drive export that confirmExport left pending, if any.
	 */
	@Override
	public void onConnected(Bundle arg0) {
		exportToDriveIfPending(); 
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		
	}

	/**
	 * Failure codes other than 7 get no feedback, and pendingUpload stays set.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		if(arg0!=null){
			// 7: network error
			if(arg0.getErrorCode()==7){
				warnNoInternet();
			}
		}
		
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	/**
	 * The network is checked again so the toast appears only when there is really no connection.
	 */
	private void warnNoInternet() {
		if(!AppSettings.isNetworkAvailable())
			Toast.makeText(this, "No internet Connection. Please try later!", Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// For request code 1, a successful result shows the returned drive id; the activity
		// finishes whether or not the result was OK.
		case 1:
			if (resultCode == RESULT_OK) {
				DriveId fid = (DriveId) data
						.getParcelableExtra("response_drive_id");
				showToast("Selected folder's ID: " + fid);
			}
			finish();
			break;
		default:
			break;
		}
	}
	

}
