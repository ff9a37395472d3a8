/*
 * Connects to Google Drive through an auto-managed GoogleApiClient, lists the plain-text files in
 * the "exports" folder under a root-level "Dict Box" folder, and imports a chosen file as a word
 * list. onCreate builds the client, and onConnected starts LoadDriveFilesTask. That task may
 * request a Drive sync, resolves the folder through findFileId, and fills the adapter with the
 * file metadata sorted by title. Tapping a row asks for confirmation; ImportDriveFileTask then
 * reads the file's text in the background and, on the UI thread, records each line into a list
 * named after the file, copying entries that have meanings into the notes list. The two
 * folder-search results are kept in fields so that the listing task can release them afterwards.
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

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.adapter.DriveMetadataAdapter;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.idictboxfa.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;

public class DriveListActivity extends BaseAdActivity
        implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        AdapterView.OnItemClickListener {
    /**
     * Starts true and becomes false for the rest of the activity's life once a sync request
     * returns status code 1507; after that, loads skip requestSync.
     */
    private boolean syncAllowed = true;
    private ListView listView;
    private DriveMetadataAdapter adapter;
    GoogleApiClient apiClient;
    /**
     * This field and subfolderResult hold findFileId's two query results. They outlive that method
     * so LoadDriveFilesTask.onPostExecute can release them after the listing is done.
     */
    DriveApi.MetadataBufferResult searchResult;
    DriveApi.MetadataBufferResult subfolderResult;

    /**
     * Blocks on await, so it must run off the main thread; here it runs only from
     * LoadDriveFilesTask.doInBackground. It finds parentFolder among the root's children and then
     * filename among that folder's children, and returns the second match's DriveId encoded as a
     * string. It returns null if either query fails or either level has no match.
     */
    private String findFileId(String parentFolder, String filename) {
        Query query =
                new Query.Builder().addFilter(
                        Filters.eq(SearchableField.TITLE,
                                parentFolder)
                ).build();
        searchResult = (DriveApi.MetadataBufferResult) Drive.DriveApi.getRootFolder(getApiClient()).queryChildren(getApiClient(), query).await();

        if (!searchResult.getStatus().isSuccess()) {
            return null;
        }

        Metadata metadata = null;
        boolean exactMatch = false;
        for (Metadata item : searchResult.getMetadataBuffer()) {
            // The title filter is checked again, and the item must also be an editable folder that
            // is not trashed; when several items qualify, the first one wins.
            if (item.getTitle().equals(parentFolder) && item.isFolder() && !item.isTrashed() && item.isEditable()) {
                metadata = item;
                exactMatch = true;
                break;
            }
        }

        if (exactMatch && metadata != null) {
            DriveId driveId = metadata.getDriveId();
            DriveFolder parentFolderObj = driveId.asDriveFolder();
            if (parentFolderObj == null) return null;

            query =
                    new Query.Builder().addFilter(
                            Filters.eq(SearchableField.TITLE,
                                    filename)
                    ).build();
            subfolderResult = (DriveApi.MetadataBufferResult) parentFolderObj.queryChildren(getApiClient(), query).await();

            if (!subfolderResult.getStatus().isSuccess()) {
                return null;
            }

            // The flag is reset so that the parent-level match does not count as a match for the
            // child.
            exactMatch = false;

            for (Metadata item : subfolderResult.getMetadataBuffer()) {
                // The child must be a folder as well, which is why the caller can treat the
                // returned id as a folder.
                if (item.getTitle().equals(filename) && item.isFolder() && !item.isTrashed() && item.isEditable()) {
                    metadata = item;
                    exactMatch = true;
                    break;
                }
            }
            if (exactMatch) {
                return metadata.getDriveId().encodeToString();
            }
        }
        return null;
    }

    /**
     * Builds the client only once. enableAutoManage ties connecting and disconnecting to the
     * activity lifecycle and sends failures to onConnectionFailed, so onConnected is what starts
     * the first load.
     */
    private void buildApiClient() {
        if (apiClient == null) {
            // Create an API Client to access Google Drive
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(
                    this);
            builder = builder.enableAutoManage(this, this);
            builder = builder.addApi(Drive.API);
            builder = builder.addScope(Drive.SCOPE_FILE);
            this.apiClient = builder.addConnectionCallbacks(this).build();
        }
    }
    private void loadDriveFiles(){
        //start a background task to load files
        AppSettings.executeOnThreadPool(new LoadDriveFilesTask());
    }
    /**
     * Holds the listing result in fileList for onPostExecute, and returns true only when both
     * folder lookups and the listing query succeed.
     */
    private class LoadDriveFilesTask extends AsyncTask<Void, Void, Boolean> {
        DriveApi.MetadataBufferResult fileList;
        ProgressDialog progressDialog;
        @Override
        protected Boolean doInBackground(Void... params) {
            // Look for the exports folder and list its plain text files;
            // returns false if the folder can't be found or sync fails
            try {
                // When sync is no longer allowed, no request is made and status stays null.
                com.google.android.gms.common.api.Status status = syncAllowed ? Drive.DriveApi.requestSync(apiClient).await() : null;
                if (status != null && status.getStatusCode() == 1507) {
                    syncAllowed = false;
                }
                // The listing proceeds when no sync was requested, when the sync succeeded, or
                // when this very response switched sync off; any other sync failure returns false
                // without listing.
                if (status == null || status.isSuccess() || !syncAllowed) {
                        String folderId = findFileId("Dict Box","exports");
                        if (folderId!=null && folderId.length()>0){
                            Log.d("text","LoadFilesTask:"+folderId);
                            DriveId id = DriveId.decodeFromString(folderId);
                            if (id!=null) {
                                DriveFolder folder = id.asDriveFolder();
                                SortOrder sortOrder = new SortOrder.Builder().addSortAscending(
                                        SortableField.TITLE).build();
                                Query query = new Query.Builder().setSortOrder(sortOrder).addFilter(
                                        Filters.eq(SearchableField.MIME_TYPE,"text/plain")
                                ).build();
                                fileList = (DriveApi.MetadataBufferResult) folder.queryChildren(getApiClient(), query).await();
                                if (fileList != null && fileList.getStatus().isSuccess()) {
                                    return true;
                                }
                            }
                        }
                }
            }catch (Exception ex){ex.printStackTrace();}
            return false;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog cannot be cancelled, so it is still showing here and dismiss always pairs
            // with the show in onPreExecute.
            progressDialog.dismiss();
            // On failure the adapter is left untouched, so it keeps whatever it showed before.
            if (result && fileList != null) {
                adapter.clear();
                adapter.append(fileList.getMetadataBuffer());
            }
            // Both buffers are released after the adapter has taken the listing, whether or not
            // the load succeeded.
            if (subfolderResult!=null) {
                subfolderResult.release();
            }
            if (searchResult!=null) {
                searchResult.release();
            }
            if (!syncAllowed){
                Toast.makeText(DriveListActivity.this,"Sync requests are rate limited. Please try later!",Toast.LENGTH_LONG).show();
                return;
            }
        }
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(DriveListActivity.this,getString(R.string.text_loading), getString(R.string.text_please_wait));
            progressDialog.setCancelable(false);
            super.onPreExecute();
        }
    }
    private void showToast(String message){
        Toast.makeText(this, message,Toast.LENGTH_SHORT).show();
    }
    GoogleApiClient getApiClient(){
        return apiClient;
    }
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d("text","loadDriveFiles");
        // Every connection, including a reconnect after suspension, reloads the file list.
        loadDriveFiles();
    }
    @Override
    public void onConnectionSuspended(int cause) {
    }
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Show the error message to the user
        showToast(result.getErrorMessage());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_lists);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView)this.findViewById(R.id.listWords);

        adapter = new DriveMetadataAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        buildApiClient();
    }

    @Override
    protected void onDestroy() {
        try {
            if (apiClient != null) {
                apiClient.disconnect();
            }
        }catch(Exception e)
        {
        }
        super.onDestroy();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // Rows hold Drive Metadata objects supplied by DriveMetadataAdapter.
        final Metadata file = (Metadata)parent.getAdapter().getItem(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Import File :" + file.getTitle());
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ImportDriveFileTask task = new ImportDriveFileTask();
                        // This uses the task's default executor, unlike the listing task, which
                        // goes through AppSettings.executeOnThreadPool.
                        task.execute(file);
                    }
                });
        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    private class ImportDriveFileTask extends AsyncTask<Metadata, Void, Boolean> {
        /**
         * Both fields are set in doInBackground and read in onPostExecute; fileContents stays null
         * on any failure, which onPostExecute reports as a failed import.
         */
        String fileContents;
        String fileTitle;
        ProgressDialog progressDialog;
        @Override
        protected Boolean doInBackground(Metadata... files) {
            Metadata file = files[0];
            // The extension is dropped, so "verbs.txt" becomes the list name "verbs".
            fileTitle = org.apache.commons.io.FilenameUtils.getBaseName(file.getTitle());
            try {
                DriveFile dbFile = file.getDriveId().asDriveFile();
                if (dbFile != null) {
                    // Blocks until the contents are opened; an unsuccessful status ends the import
                    // with false before anything is read.
                    DriveApi.DriveContentsResult result = (DriveApi.DriveContentsResult)dbFile.open(getApiClient(), 268435456, null).await();
                    if (!result.getStatus().isSuccess())
                        return false;

                    DriveContents contents = result.getDriveContents();
                    BufferedReader buf = new BufferedReader(new InputStreamReader(
                            contents.getInputStream()));

                    try {
                        fileContents = IOUtils.toString(buf);
                    } finally {
                        // Contents are discarded whether or not reading succeeds.
                        IOUtils.closeQuietly(buf);
                        contents.discard(getApiClient());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (fileContents != null) {
                return true;
            }
            return false;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (result && fileContents!=null){

                // Splits on both "\n" and "\r\n", so files with either line ending yield the same
                // lines.
                String[] words = fileContents.split("\r?\n");
                WordListManager.getInstance().getWordList();
                String listName = fileTitle;
                // The same name is passed for both name arguments, and its fileName selects or
                // creates the target list.
                ListInfo listInfo = new ListInfo(listName, listName, 2);

                WordList curList = WordListManager.getInstance().getOrCreateList(listInfo.fileName);
                WordList noteList = WordListManager.getInstance().notesList;
                boolean saveNote = false;
                // Lines are processed from the last to the first.
                for (int i = words.length - 1; i >= 0; i--) {
                    String item = words[i];
                    String itemArray[] = item.split("\t");
                    String word = "";
                    String meaning = "";
                    // A line with one field becomes a word with an empty meaning, and a line with
                    // two fields a word and its meaning. For example, "run\tcorrer" gives word
                    // "run" and meaning "correr", while a line with three or more fields such as
                    // "a\tb\tc" leaves word empty and is skipped.
                    if (itemArray.length == 1) {
                        word = itemArray[0];
                    } else if (itemArray.length == 2) {
                        word = itemArray[0];
                        meaning = itemArray[1];
                    }
                    if (word != null && !word.equals("")) {
                        curList.recordWord(word, meaning);
                        if (meaning!=null && meaning.length()>0) {
                            // Only words not already in the notes list are added, so existing
                            // notes are never overwritten.
                            if (!noteList.containsWord(word)) {
                                noteList.recordWord(word, meaning);

                                saveNote = true;
                            }
                        }
                    }
                }

                // The imported list is always saved; the notes list is saved only if at least one
                // note was added.
                curList.save(true);
                if (saveNote){
                    noteList.save(true);
                }

                WordListManager.getInstance().reloadWordList();

                // Sets the app-wide wordListsChanged flag after the word lists have been reloaded.
                DictBoxApp.getInstance().wordListsChanged = true;
                Toast.makeText(DriveListActivity.this, "Imported as " + fileTitle, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(DriveListActivity.this, "Import failed: " + fileTitle, Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(DriveListActivity.this,getString(R.string.text_importing), getString(R.string.text_please_wait));
            progressDialog.setCancelable(false);
            super.onPreExecute();
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home){
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
