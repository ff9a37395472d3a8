/*
 * Keeps a dictionary app's local word lists in step with a per-user subtree of the Firebase
 * Realtime Database, and signs the user in to Firebase Auth with a Google account. Local list
 * changes arrive as DownloadEvents on the EventBus and are batched for 3 seconds. They are then
 * turned into action maps that sit in pendingActions and then in inFlight until their database
 * write completes, and both lists are persisted as JSON in settings. Remote children reach a
 * ChildEventListener and are queued in remoteAdds or remoteRemovals, then applied locally after 3
 * quiet seconds; an "added-to" map keyed by this device's syncer id marks items already applied
 * here. The user id is the email stored in settings, so startSync only works after sign-in, and it
 * creates the queues and Handlers that the event paths use.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.dalvifen.dictbox.model.DownloadEvent;
import com.dalvifen.idictboxfa.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

/**
 * getInstance creates one shared instance on its first call and returns it afterwards, so all
 * screens share the same queues, listener and auth state.
 */
public class FirebaseSyncManager {
    /**
     * Callbacks for the sign-in flow; in this class onLoginFailed and onSignedOut are always
     * passed an empty string, and onLoginSuccess gets the stored email.
     */
    public interface AuthListener {
        void onLoginFailed(String email);

        void onSignedOut(String email);

        void onLoginSuccess(String email);
    }

    // MARK: - Properties
    // Declare the variable for FirebaseDatabase:
    private DatabaseReference rootRef;
    /**
     * Null until the first getInstance call.
     */
    private static FirebaseSyncManager instance = null;
    String logTag = "FirebaseManager";
    private FirebaseAuth auth;
    private FirebaseUser currentUser;
    private GoogleApiClient googleApiClient;
    Context appContext;
    /**
     * Action maps with keys "word_action", "list" and "word-info" that have not been sent yet;
     * changed only through addToList and removeFromList, which lock on this manager.
     */
    private List<Map> pendingActions;
    /**
     * Actions whose database write has started but whose completion listener has not fired; kept
     * so saveUncommittedActions can persist them as well.
     */
    private List<Map> inFlight;
    /**
     * Points at the user's subtree only between startSync and stopSync; scheduleSubmit treats null
     * as "sync not running" and ignores events.
     */
    private DatabaseReference syncRef;
    boolean synced = false;
    ProgressDialog progressDialog;
    /**
     * Set on the RestoreTask worker thread and cleared when the restore finishes or any early exit
     * in restoreFromCloud returns.
     */
    public boolean restoring = false;
    public boolean enabled = false;
    /**
     * Created in loadPendingActions on the calling thread's Looper; each one debounces its
     * runnable by 3 seconds.
     */
    Handler addHandler;
    Handler removeHandler;
    Handler submitHandler;
    private FirebaseAuth.AuthStateListener authStateListener;

    /**
     * Unlike pendingActions, these queues are guarded by locking each list itself, because they
     * are filled from database callbacks and drained on pool threads.
     */
    private List<Map> remoteAdds;
    private List<Map> remoteRemovals;
    /**
     * Local change events waiting for SubmitActionsTask; events that arrive during a run stay
     * queued for the next run.
     */
    private List<DownloadEvent> pendingEvents;

    /**
     * EventBus rejects registering the same subscriber twice, so the instance is unregistered
     * first.
     */
    public FirebaseSyncManager() {
        appContext = DictBoxApp.getInstance().getApplicationContext();
        // Register notifications
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
        initFirebase();
    }

    /**
     * Replaces every queue and Handler with a fresh one, which discards whatever they held, and
     * then refills pendingActions from the "uncommittedactions" setting. It makes Handlers with no
     * explicit Looper, so it must run on a thread that has one.
     */
    void loadPendingActions() {

        this.inFlight = new ArrayList<Map>();
        this.pendingActions = new ArrayList<Map>();
        this.remoteAdds = new ArrayList<Map>();
        this.remoteRemovals = new ArrayList<Map>();
        this.pendingEvents = new ArrayList<DownloadEvent>();

        this.addHandler = new Handler();
        this.submitHandler = new Handler();
        this.removeHandler = new Handler();
        
        
        JSONArray array = null;
        // A missing or malformed setting leaves array null, and the loop below is skipped.
        try {
            array = new JSONArray(DictBoxApp.getSettingsJson().getString("uncommittedactions"));
        } catch (Exception ex) {

        }

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        if (array != null) {

            for (int i1 = 0; i1 < array.length(); i1++) {
                // Each element is written back to a JSON string and parsed into a plain Map; with
                // Gson's default handling, numbers come back as Double.
                Map map = gson.fromJson(array.opt(i1).toString(),
                        Map.class);
                this.pendingActions.add(map);
            }
        }
        // Runs after the queue is loaded so the first upload also sends the restored actions.
        runInitialSync();
    }

    public void initFirebase() {
        // Initialize Firebase Auth
        this.auth = FirebaseAuth.getInstance();
        this.rootRef = FirebaseDatabase.getInstance().getReference();

        // Only caches the Firebase user and logs; the rest of the class reads the user id from the
        // stored email, not from currentUser.
        this.authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseSyncManager.this.currentUser = firebaseAuth.getCurrentUser();
                if (FirebaseSyncManager.this.currentUser != null) {
                    // User is signed in
                    Log.d(FirebaseSyncManager.this.logTag, "onAuthStateChanged:signed_in:" + FirebaseSyncManager.this.currentUser.getUid());
                } else {
                    // User is signed out
                    Log.d(FirebaseSyncManager.this.logTag,
                            "onAuthStateChanged:signed_out");
                }
            }
        };
        this.auth.addAuthStateListener(this.authStateListener);
    }


    /**
     * Without a stored email nothing is uploaded, and registerBus then does nothing either,
     * because it checks the same condition.
     */
    void runInitialSync() {
        if (this.getUserIdOrNull() == null || this.getUserIdOrNull().length() == 0) {
            registerBus();
            return;
        }

        AppSettings.executeOnThreadPool(new InitialSyncTask(), new String[0]);
    }

    /**
     * On the first sync after sign-in, queues every word of every local list as an add action and
     * sets a settings flag so this happens once. stopSync and clearLocalData clear the flag, so
     * the next sync uploads everything again.
     */
    public class InitialSyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            if (DictBoxApp.getSettingsJson().optBoolean(Constants.addedLocalWordsForFirstSyncKey, false) == true) {
                Log.d(logTag, "first sync done before");
            } else {
                List<WordList> lists = null;

                // The manager is locked only while the list set is fetched; each list is then
                // locked separately while it is copied.
                synchronized (WordListManager.getInstance()) {
                    lists = WordListManager.getInstance().getAllLists();
                }
                for (WordList wordList : lists) {

                    ArrayList<WordEntry> copiedWords = null;

                    synchronized (wordList) {
                        // The list is cloned under its own lock so iteration cannot hit a
                        // ConcurrentModificationException if the list is edited meanwhile; the
                        // cast requires words to be an ArrayList.
                        copiedWords = (ArrayList<WordEntry>) ((ArrayList<WordEntry>) wordList.words).clone();
                    }

                    for (WordEntry entry : copiedWords) {
                        Map map = new HashMap();
                        map.put("word-info", entry.toMap());
                        map.put("word_action", Constants.addAction);
                        map.put("list", wordList.getDisplayName());
                        addToList(map, pendingActions);
                    }
                }
                DictBoxApp.putSetting(Constants.addedLocalWordsForFirstSyncKey, true);
                DictBoxApp.saveSettings();
            }

            // Runs even when the first-sync flag was already set, so actions reloaded from
            // settings are still sent.
            submitUncommittedActions();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the bus subscription starts after the
            // initial upload has been queued.
            registerBus();
        }
    }

    // Percent-encodes every byte outside printable ASCII and the URL-unsafe characters
    public static String urlEncode(String s, String enc) throws UnsupportedEncodingException {

        // Works on the encoded bytes, so a non-ASCII character becomes several escapes: "é" in
        // UTF-8 is bytes C3 A9 and turns into "%C3%A9".
        byte[] alphabytes = s.getBytes(enc);
        StringBuilder sb = new StringBuilder(alphabytes.length);

        for (int i1 = 0; i1 < alphabytes.length; i1++) {
            // Java bytes are signed, so for example -61 is mapped to 195 (0xC3) before the range
            // tests.
            int c = alphabytes[i1] < 0 ? 256 + alphabytes[i1] : alphabytes[i1];
            if (c <= 32 || c >= 127 || c == 34 || c == 37 || c == 60 || c == 62 || c == 32 || c == 91 || c == 92
                    || c == 35 || c == 36 || c == 47 || c == 93 || c == 94 || c == 96 || c == 123 || c == 124 || c == 125) {
                // Always writes two uppercase hex digits; a space (32) becomes "%20".
                sb.append(String.format("%%%02X", c));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    public static String encodeKey(String key) {
        try {
            return urlEncode(key, "UTF-8").replace(".", "%2E");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static FirebaseSyncManager getInstance() {
        if (FirebaseSyncManager.instance == null) {
            FirebaseSyncManager.instance = new FirebaseSyncManager();
        }

        return FirebaseSyncManager.instance;
    }

    /**
     * Builds the path as the fixed root segment, then the encoded user id, then
     * "encodedList__encodedWord"; for list "My List" and word "a.b" the last part is
     * "My%20List__a%2Eb". It needs a stored email, because encoding a null id throws.
     */
    DatabaseReference getWordRef(String word, String listName) {

        String itemID = String.format("%s__%s", FirebaseSyncManager.encodeKey(listName),
                FirebaseSyncManager.encodeKey(word));
        String wordKey = String.format("\u0644\u063a\u062a/%s/%s", FirebaseSyncManager.encodeKey(this.getUserIdOrNull()), itemID);
        DatabaseReference ref = this.rootRef.child(wordKey);
        return ref;
    }

    /**
     * Exchanges the Google ID token for a Firebase credential. Both listeners are bound to the
     * activity, so they are dropped if the activity stops before the task finishes, and the
     * progress dialog is hidden on every path that does run.
     */
    private void authWithGoogle(final GoogleSignInAccount acct, final Activity activity) {
        Log.d(this.logTag, "firebaseAuthWithGoogle:" + acct.getId());

        showProgress(activity, "Login with Google");
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        auth.signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(logTag, "signInWithCredential:onComplete:" + task.isSuccessful());

                        if (!task.isSuccessful()) {
                            Log.w(logTag, "signInWithCredential", task.getException());
                            Toast.makeText(appContext, "Authentication failed.", Toast.LENGTH_SHORT).show();
                            if (listener != null) {
                                listener.onLoginFailed("");
                            }

                        } else {
                            // handleSignInResult has already stored the email and name, so they
                            // are read back from settings here.
                            saveUserInfo(getUserIdOrNull(), getUserName());
                            if (listener != null) {
                                listener.onLoginSuccess(getUserIdOrNull());
                            }
                        }
                        hideProgress(activity);
                    }
                }).addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (listener != null) {
                    listener.onLoginFailed("");
                }
                hideProgress(activity);
            }
        });
    }

    /**
     * Detaches the database listener first, then signs out of Firebase, the Google client and
     * LoginManager. Each external sign-out is wrapped so an exception is logged and the later
     * steps still run.
     */
    public void signOut(FragmentActivity activity) {
        stopSync();
        auth.signOut();
        try {
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (listener != null) {
                        listener.onSignedOut("");
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            LoginManager.getInstance().logOut();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The Handlers and queues exist only after loadPendingActions has run, so these checks
        // cover signing out before any sync started.
        if (this.addHandler != null) {
            this.addHandler.removeCallbacks(this.remoteAddsRunnable);
            this.removeHandler.removeCallbacks(this.removeRunnable);
            this.submitHandler.removeCallbacks(this.submitRunnable);
        }

        if (remoteAdds != null) {
            synchronized (remoteAdds) {
                remoteAdds.clear();
            }
            synchronized (remoteRemovals) {
                remoteRemovals.clear();
            }
            synchronized (pendingEvents) {
                pendingEvents.clear();
            }
        }

        // The email and name are set to "" rather than removed, so afterwards getUserIdOrNull
        // returns "" (not null) and isSignedIn returns false; every caller checks length, so ""
        // counts as signed out.
        synchronized (this) {
        try {
            DictBoxApp.getSettingsJson().put(Constants.googleEmailKey, "");
            DictBoxApp.getSettingsJson().put(Constants.googleNameKey, "");
            DictBoxApp.saveSettings();
        } catch (Exception ex) {

        }
        clearLocalData();
        }
    }

    /**
     * Runs on the main thread; the two action checks are independent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadEvent event) {
        Log.d(logTag, "onMessageEvent" + event.action);

        if (event.action.equals(Constants.wordListChangedNotification)) {
            scheduleSubmit(event);
        }
        if (event.action.equals(Constants.prepareForSavingNotification)) {
            onFlushRequested(event);
        }
    }

    void onFlushRequested(DownloadEvent event) {
        // Persisting is moved to a pool thread because it writes settings to storage.
        AppSettings.executeOnThreadPool(new FlushTask(), new String[0]);
    }

    public class FlushTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Persist the pending and in-flight actions
            synchronized (FirebaseSyncManager.this) {
                FirebaseSyncManager.this.saveUncommittedActions();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Removing "syncerid" makes getSyncerId create a new id next time, so remote items marked with
     * the old id are no longer skipped as already applied.
     */
    void clearLocalData() {
        DictBoxApp.removeSetting("syncerid");
        DictBoxApp.removeSetting("uncommittedactions");
        DictBoxApp.removeSetting(Constants.addedLocalWordsForFirstSyncKey);
        // The removals change settings only in memory; SaveTask writes them to storage off the
        // main thread.
        AppSettings.executeOnThreadPool(new SaveTask(), new String[0]);
    }

    public class SaveTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            DictBoxApp.saveSettings();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Posted by addHandler after the debounce; the actual work runs on the thread pool so the
     * Handler's thread is not blocked.
     */
    private Runnable remoteAddsRunnable = new Runnable() {
        @Override
        public void run() {
            AppSettings.executeOnThreadPool(new ApplyRemoteAddsTask(), new Integer[0]);

        }
    };

    private Runnable submitRunnable = new Runnable() {
        @Override
        public void run() {
            AppSettings.executeOnThreadPool(new SubmitActionsTask(), new DownloadEvent[0]);

        }
    };

    private Runnable removeRunnable = new Runnable() {
        @Override
        public void run() {
            AppSettings.executeOnThreadPool(new RemoveRemoteTask(), new Integer[0]);

        }
    };

    /**
     * Subscribes only while an email is stored; unregistering first avoids a double-registration
     * error.
     */
    void registerBus() {
        if (getUserIdOrNull() != null && getUserIdOrNull().length() > 0) {
           EventBus.getDefault().unregister(this);
           EventBus.getDefault().register(this);
        }
    }

    /**
     * Returns false when auto-sync is off and force is false, when no email is stored, or when the
     * id cannot be encoded. Otherwise it resets and reloads the queues and attaches the child
     * listener. Firebase then calls onChildAdded once for every existing child before any new
     * ones, so every remote word passes the added-to check at start.
     */
    public boolean startSync(boolean force) {
        if (DictBoxApp.getSettingsJson().optBoolean(Constants.autoSyncEnabledKey, false) == false && force == false) {
            return false;
        }
        if (this.getUserIdOrNull() == null || this.getUserIdOrNull().length() == 0) {
            return false;
        }
        String userId = FirebaseSyncManager.encodeKey(this.getUserIdOrNull());
        if (userId == null) {
            return false;
        }

        String syncedKey = String.format("\u0644\u063a\u062a/%s", userId);
        this.syncRef = this.rootRef.child(syncedKey);

        // Must come before the listener is attached, because the listener callbacks use the
        // Handlers and queues created here.
        loadPendingActions();
        this.syncRef.addChildEventListener(getWordListener());
        return true;
    }

    /**
     * May be null; every call site checks it first.
     */
    AuthListener listener;

    public void startSignIn(FragmentActivity activity) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // Request code 9001 must match the check in handleSignInResult; googleApiClient is only
        // set by initGoogleClient.
        activity.startActivityForResult(signInIntent, 9001);
    }

    /**
     * Imports the whole user subtree into local lists in one pass, then posts "BACKUP_FINISH" on
     * the EventBus from onPostExecute.
     */
    public class RestoreTask extends AsyncTask<DataSnapshot, Void, String> {
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Restoring Done!", Toast.LENGTH_SHORT).show();
            restoring = false;
            DownloadEvent event = new DownloadEvent("BACKUP_FINISH");
            EventBus.getDefault().post(event);
        }

        @Override
        protected void onPreExecute()  {
            super.onPreExecute();
            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Restoring...Please wait!", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(DataSnapshot... snapshots) {
            restoring = true;
            String result = null;

            DataSnapshot snapshot = snapshots[0];
            try {
                Iterator<DataSnapshot> iterator = snapshot.getChildren().iterator();
                while (iterator.hasNext()) {
                    DataSnapshot dataSnapshot = iterator.next();
                    Map map = (Map) dataSnapshot.getValue();
                    // Children whose value is not a map, or that have no "word", are skipped;
                    // instanceof is also false for null.
                    if ((map instanceof Map) == false || map.get("word") == null) {
                        continue;
                    }
                    // A list named in the data is created locally if it does not exist.
                    WordList wordList = WordListManager.getInstance().getOrCreateList((String) map.get("list"));

                    String word = (String) map.get("word");

                    // The stored timestamp is in seconds; for example 12 becomes new Date(12000)
                    // in milliseconds.
                    Date timeStamp = new Date(AppSettings.toLong(map.get("timestamp")) * 1000L);
                    // info keeps every remaining field of the entry; the sync bookkeeping keys are
                    // removed because they are passed separately or are not word data.
                    Map info = new HashMap();
                    info.putAll(map);
                    info.remove("word");
                    info.remove("list");
                    info.remove("added-to");
                    info.remove("timestamp");

                    Map options = new HashMap();
                    // Marks the change as coming from the server; SubmitActionsTask drops action
                    // items whose sender is "remote", so restored words are not uploaded again.
                    options.put("sender", "remote");
                    wordList.importWord(word, timeStamp, false, false, info, options);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // All lists are saved once after the loop, not once per word.
            WordListManager.getInstance().saveAllNow(true);

            return result;
        }
    }

    private void restoreSnapshot(DataSnapshot snapshot) {
        AppSettings.executeOnThreadPool(new RestoreTask(), new DataSnapshot[]{snapshot});
    }

    /**
     * A null argument falls back to the stored email. Every early exit and failure path clears
     * restoring so the flag does not stay set, and the subtree is read once rather than listened
     * to.
     */
    public void restoreFromCloud(String userID) {
        if (userID == null) {
            userID = this.getUserIdOrNull();
        }
        if (userID == null || userID.length() == 0) {
            restoring = false;
            return;
        }

        userID = FirebaseSyncManager.encodeKey(userID);
        if (userID == null) {
            restoring = false;
            return;
        }

        String subPath = String.format("\u0644\u063a\u062a/%s", userID);
        Log.d(this.logTag, "subPath:" + subPath);
        final FirebaseDatabase database = FirebaseDatabase.getInstance();

        try {
            DatabaseReference ref = database.getReference().child(
                        subPath);

            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        restoreSnapshot(dataSnapshot);
                    } else {
                        restoring = false;
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    restoring = false;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            restoring = false;
        }
    }

    /**
     * Acts only on request code 9001. The email and name are stored before Firebase
     * authentication, so getUserIdOrNull already returns the email even if authWithGoogle then
     * fails.
     */
    public void handleSignInResult(final Activity activity, int requestCode, Intent data) {
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // Signed in successfully, show authenticated UI.
                Log.d(logTag, "GoogleSignInResult success");

                GoogleSignInAccount acct = result.getSignInAccount();
                final String userId = acct.getEmail();
                String myName = acct.getDisplayName();
                Log.d(logTag, "my name:" + myName);
                try {
                    DictBoxApp.getSettingsJson().put(Constants.googleEmailKey, userId);
                    DictBoxApp.getSettingsJson().put(Constants.googleNameKey, myName);
                    DictBoxApp.saveSettings();
                } catch (Exception ex) {

                }
                authWithGoogle(acct, activity);
            } else {
                Toast.makeText(appContext, "Sign In failed!", Toast.LENGTH_SHORT).show();
                Log.d("text", "handleOnResultActivity" + result.getStatus() + "-" + result.toString());
                if (listener != null) {
                    listener.onLoginFailed("");
                }
            }
        }
    }

    public void initGoogleClient(FragmentActivity activity) {

        // Configure Google Sign-In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.default_web_client_id))
                .requestEmail()
                .requestProfile()
                .build();

        // enableAutoManage ties the client's connection to the activity's lifecycle. This must run
        // before startSignIn or signOut use googleApiClient.
        this.googleApiClient = new GoogleApiClient.Builder((Context) activity)
                .enableAutoManage(activity, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        Log.d(logTag, "onConnectionFailed:" + connectionResult);
                        Toast.makeText(appContext, "Google Play Services Error.", Toast.LENGTH_SHORT).show();
                    }
                })
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                }).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();

    }

    /**
     * Decides only from the stored email, not from the Firebase user; any exception counts as not
     * signed in.
     */
    public boolean isSignedIn() {
        try {
            if (this.getUserId().length() > 0) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Per-device id used in the "added-to" and "remover" fields. It is the current time in
     * milliseconds as a decimal string, for example "1234567", which encodeKey leaves unchanged.
     * It is locked so two threads cannot create different ids, and it is stored with putSetting
     * only; it is not saved to storage here.
     */
    String getSyncerId() {
        synchronized (this) {

            String syncerID = DictBoxApp.getSettingsJson().optString("syncerid");
            if (syncerID == null || syncerID.length() == 0) {
                syncerID = FirebaseSyncManager.encodeKey(String.format("%d", new Date().getTime()));
                DictBoxApp.putSetting("syncerid", syncerID);

            }
            return syncerID;
        }
    }

    /**
     * All changes to pendingActions and inFlight go through these two methods, so they are
     * serialized on the manager's monitor.
     */
    void addToList(Map item, List<Map> _list) {
        synchronized (this) {
            _list.add(item);
        }
    }

    void removeFromList(Map item, List<Map> _list) {
        synchronized (this) {
            // List.remove matches by equals, and HashMap equality compares contents, so the first
            // map with equal contents is removed.
            _list.remove(item);
        }
    }

    /**
     * Writes "email" and "name" under users/<encoded email>; nothing is written if either value is
     * null or empty.
     */
    void saveUserInfo(String email, String myName) {
        Log.d(logTag, "Submit User Info:" + email + "-" + myName);
        if (email == null || myName == null || email.length() == 0
                || myName.length() == 0) {
            return;
        }
        String encodedEmail = FirebaseSyncManager.encodeKey(email);
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        database.getReference().child("users")
                .child(encodedEmail)
                .child("email")
                .setValue(email);
        database.getReference().child("users")
                .child(encodedEmail)
                .child("name").setValue(myName);

    }

    /**
     * Debounces local changes: each event cancels the pending run and schedules a new one 3000 ms
     * later. Events at 0 s, 1 s and 2 s lead to one run at 5 s covering all three. Events are
     * ignored when signed out or when syncRef is null.
     */
    public void scheduleSubmit(DownloadEvent event) {

        if (this.getUserIdOrNull() == null || this.getUserIdOrNull().length() == 0) {
            return;
        }
        if (this.syncRef == null){
            return;
        }
        submitHandler.removeCallbacks(this.submitRunnable);
        synchronized (this.pendingEvents) {
            this.pendingEvents.add(event);
        }
        submitHandler.postDelayed(this.submitRunnable, 3000);
    }

    /**
     * Ignores its arguments and reads a snapshot of pendingEvents. Each event's payload holds a
     * "word-actions" list; every item not sent by "remote" is copied, tagged with the list's
     * display name, queued as pending, and then everything pending is submitted.
     */
    public class SubmitActionsTask extends AsyncTask<DownloadEvent, Void, String> {
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(DownloadEvent... events) {
            String result = null;
            List<DownloadEvent> events1 = null;
            synchronized (FirebaseSyncManager.this.pendingEvents) {
                events1 = (ArrayList<DownloadEvent>) ((ArrayList<DownloadEvent>) FirebaseSyncManager.this.pendingEvents).clone();
            }

            for (DownloadEvent event : events1) {
                Map data = event.payload;
                WordList wordList = event.sender;
                List<Map> _actions = (List<Map>) data.get("word-actions");

                for (Map item : _actions) {
                    if (item.get("sender") != null && item.get("sender").equals("remote")) {
                        continue;
                    } else {
                        Map newItem = new HashMap();
                        newItem.putAll(item);
                        newItem.put("list", wordList.getDisplayName());
                        FirebaseSyncManager.this.addToList(newItem, FirebaseSyncManager.this.pendingActions);
                    }

                }

                // Only processed events are removed, so events queued during this run stay for the
                // next one.
                synchronized (FirebaseSyncManager.this.pendingEvents) {
                    FirebaseSyncManager.this.pendingEvents.remove(event);
                }
            }

            FirebaseSyncManager.this.submitUncommittedActions();
            return result;
        }
    }

    public class ApplyRemoteAddsTask extends AsyncTask<Integer, Void, String> {
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Integer... integers) {
            String result = null;
            FirebaseSyncManager.this.processRemoteAdds();
            return result;
        }
    }

    /**
     * Applies queued remote removals to lists that are currently open; if the list is not open,
     * nothing changes locally. Each item is dequeued after processing whether or not it matched.
     */
    public class RemoveRemoteTask extends AsyncTask<Integer, Void, String> {
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Integer... integers) {
            String result = null;
            List<Map> array = null;
            synchronized (FirebaseSyncManager.this.remoteRemovals) {
                array = (ArrayList<Map>) ((ArrayList<Map>) FirebaseSyncManager.this.remoteRemovals).clone();
            }
            if (array != null && array.size() > 0) {

                for (Map item : array) {

                    // A null entry, queued when a removed child had no value, is skipped but still
                    // dequeued below.
                    if (item instanceof Map) {
                        // word-action: 'add' or 'remove'
                        WordList wordList = WordListManager.getInstance().findOpenList((String) item.get("list"));
                        if (wordList != null) {

                            Map options = new HashMap();
                            options.put("sender", "remote");
                            // The "remote" sender keeps the resulting change from being uploaded
                            // again by SubmitActionsTask.
                            wordList.removeFirstWord((String) item.get("word"), options);
                        }
                    }
                    synchronized (FirebaseSyncManager.this.remoteRemovals) {
                        FirebaseSyncManager.this.remoteRemovals.remove(item);
                    }
                }

            }
            return result;
        }
    }

    /**
     * For each queued remote add that this device has not applied yet, adds the word to its list,
     * then writes the item back with this device's id in "added-to". That write changes an
     * existing child, which the listener's empty onChildChanged ignores, so no loop forms.
     */
    private void processRemoteAdds() {
        List<Map> copiedRemoteAdds = null;
        synchronized (this.remoteAdds) {
            copiedRemoteAdds = (ArrayList<Map>) ((ArrayList<Map>) this.remoteAdds).clone();
        }
        if (copiedRemoteAdds == null || copiedRemoteAdds.size() == 0) {
            return;
        }
        for (Map item : copiedRemoteAdds) {
            try {
                if (item instanceof Map && (item.get("added-to") != null)) {
                    Map addedDict = (Map) item.get("added-to");
                    // "added-to" maps syncer ids to true; an item already marked for this device
                    // is skipped by continue and is not dequeued here.
                    if (addedDict.get(getSyncerId()) != null) {
                        Boolean syncerInstalled = (Boolean) addedDict.get(getSyncerId());
                        if (syncerInstalled) {
                            Log.d(logTag, "skip this item");
                            continue;
                        }
                    }
                }

                WordList wordList = WordListManager.getInstance().getOrCreateList((String) item.get("list"));

                String word = (String) item.get("word");

                // Seconds converted to milliseconds, as in RestoreTask.
                Date timeStamp = new Date(AppSettings.toLong(item.get("timestamp")) * 1000L);
                Map info = new HashMap();
                info.putAll(item);
                info.remove("word");
                info.remove("list");
                info.remove("added-to");
                info.remove("timestamp");

                Map options = new HashMap();
                options.put("sender", "remote");

                wordList.logWordAt(word, timeStamp, false, false, info, options);

                // The write-back uses a copy, so the map held in remoteAdds stays unchanged.
                Map updatedItem = new HashMap();
                updatedItem.putAll(item);

                markAddedToDevice(updatedItem);

                DatabaseReference ref = this.getWordRef(word, wordList.getDisplayName());
                final Map finalItem = item;
                // The item is dequeued when the write completes, whether or not databaseError is
                // set.
                ref.setValue(updatedItem, new DatabaseReference.CompletionListener() {
                    public void onComplete(@Nullable DatabaseError databaseError,
                                @NonNull DatabaseReference databaseReference) {
                        synchronized (FirebaseSyncManager.this.remoteAdds) {
                            FirebaseSyncManager.this.remoteAdds.remove(finalItem);
                        }
                    } 
                });
            } catch (Exception ex) {
                // A failing item is logged and dequeued so it is not retried on every run.
                Log.w(logTag, "remote add failed", ex);
                synchronized (this.remoteAdds) {
                    this.remoteAdds.remove(item);
                }
            }
        }
    }

    /**
     * Copies any existing "added-to" map and adds this device's id, then stores the new map in
     * info in place. For example, {"111": true} with syncer id "222" becomes {"111": true, "222":
     * true}.
     */
    void markAddedToDevice(Map info) {
        Map addedDict = (Map) info.get("added-to");
        if (addedDict == null) {
            addedDict = new HashMap();
        }

        Map newDict = new HashMap();
        newDict.putAll(addedDict);
        newDict.put(getSyncerId(), true);
        info.put("added-to", newDict);
    }

    /**
     * Created once and reused so stopSync can remove the same instance that startSync attached.
     */
    ChildEventListener childListener = null;

    ChildEventListener getWordListener() {

        if (this.childListener != null) {
            return this.childListener;
        }
        this.childListener = new ChildEventListener() {

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onChildChanged(@Nullable DataSnapshot dataSnapshot, @Nullable String previousChildKey) {
            }

            // Skips children already applied here, including those this device uploaded itself,
            // since submitUncommittedActions marks its own writes with this device's id. Any other
            // child is queued for processRemoteAdds; a failed cast is swallowed and the child is
            // ignored.
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot != null) {
                    try {
                    Map map = (Map) dataSnapshot.getValue();
                    if ((map instanceof Map) == true && (map.get("added-to") != null)) {
                        Map addedDict = (Map) map.get("added-to");
                        if (addedDict.get(getSyncerId()) != null) {
                            Boolean syncerInstalled = (Boolean) addedDict.get(getSyncerId());
                            if (syncerInstalled) {
                                return;
                            }
                        }
                    }

                    synchronized (FirebaseSyncManager.this.remoteAdds) {
                        FirebaseSyncManager.this.remoteAdds.add(map);
                    }

                    // Each queued child restarts the 3 s timer, so adds are applied in one
                    // batch after the stream goes quiet.
                    addHandler.removeCallbacks(remoteAddsRunnable);
                    addHandler.postDelayed(remoteAddsRunnable, 3000);

                } catch (Exception ex) {
                    }
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, @Nullable String previousChildKey) {


            }

            // The snapshot holds the child's last value. submitUncommittedActions writes "remover"
            // before deleting, so removals made by this device are recognised and ignored. A value
            // that is not a map throws on the cast and is ignored.
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    try {
                        Map map = (Map) dataSnapshot.getValue();
                    if ((map instanceof Map) == true && (map.get("remover") != null)) {
                        String remover = (String) map.get("remover");
                        if (remover.equals(getSyncerId())) {
                            // Removed by this device: nothing to do
                            return;
                        }

                    }
                    // The same 3-second debounce as for adds, so a burst of removals is applied in
                    // one RemoveRemoteTask run.
                    removeHandler.removeCallbacks(removeRunnable);
                    synchronized (FirebaseSyncManager.this.remoteRemovals) {
                        FirebaseSyncManager.this.remoteRemovals.add(map);
                    }
                    removeHandler.postDelayed(removeRunnable, 3000);

                } catch (Exception ex) {
                    }
                }

            }
        };

        return this.childListener;
    }

    /**
     * Returns "" when no email is stored, while getUserIdOrNull returns null in that case; both
     * return "" after signOut has set the email to "".
     */
    public String getUserId() {
        if (DictBoxApp.getSettingsJson().has(Constants.googleEmailKey)) {
            return DictBoxApp.getSettingsJson().optString(Constants.googleEmailKey, "");
        } else {
            return "";
        }
    }
    
    public String getUserIdOrNull() {
        if (DictBoxApp.getSettingsJson().has(Constants.googleEmailKey)) {
            return DictBoxApp.getSettingsJson().optString(Constants.googleEmailKey, null);
        } else {
            return null;
        }
    }

    String getUserName() {
        if (DictBoxApp.getSettingsJson().has(Constants.googleNameKey)) {
            return DictBoxApp.getSettingsJson().optString(Constants.googleNameKey, null);
        } else {
            return null;
        }
    }

    /**
     * Saves the queues to settings on a pool thread, detaches the child listener and clears the
     * first-sync flag, so the next startSync uploads every local word again. getWordListener never
     * returns null, so only the syncRef check can skip the removal.
     */
    void stopSync() {
        AppSettings.executeOnThreadPool(new FlushTask(), new String[0]);

        if (this.syncRef != null) {
            if (this.getWordListener() != null) {
                this.syncRef.removeEventListener(this.getWordListener());
                this.syncRef = null;
            }
        }
        DictBoxApp.removeSetting(Constants.addedLocalWordsForFirstSyncKey);
    }

    /**
     * Drains a snapshot of pendingActions. Each item is taken out of pending, its word map is
     * built by withTimestamp and dropped if that returns null, and the item is moved to inFlight.
     * The word is then tagged with the list and this device's id before being written or deleted.
     * inFlight entries are removed in each completion listener, whether or not the write failed.
     */
    void submitUncommittedActions() {
        // get a copy to loop over as items might be added/removed
        List<Map> _list = null;
        synchronized (this) {
            _list = (ArrayList<Map>) ((ArrayList<Map>) this.pendingActions).clone();
        }

        for (final Map item : _list) {
            try {
                // The item leaves pending before any check, so an item whose word map comes back
                // null is dropped, not retried.
                removeFromList(item, this.pendingActions);
                String action = (String) item.get("word_action");
                String listName = (String) item.get("list");

                Map word = (Map) item.get("word-info");

                word = WordListManager.withTimestamp(word);
                if (word == null) {
                    continue;
                }
                addToList(item, this.inFlight);
                word.put("list", listName);
                markAddedToDevice(word);
                DatabaseReference ref = this.getWordRef((String) word.get("word"), listName);
                if (action.equals(Constants.addAction)) {
                    final Map finalItem = item;
                    ref.setValue(word, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                            removeFromList(finalItem, FirebaseSyncManager.this.inFlight);
                        }
                    });
                } else if (action.equals(Constants.removeAction)) {
                    // "remover" is written before the node is deleted so that every device's
                    // onChildRemoved sees which device removed it, and this device ignores its own
                    // removal.
                    ref.child("remover")
                            .setValue(getSyncerId());
                    final Map finalItem = item;
                    ref.removeValue(new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                            removeFromList(finalItem, FirebaseSyncManager.this.inFlight);
                        }
                    });
                }

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
    

    /**
     * Holds one listener; a new call replaces the previous one.
     */
    public void setAuthListener(AuthListener _listener) {
        listener = _listener;
    }

    /**
     * Any dialog already shown is dismissed first so only one is visible. No dialog is shown for a
     * finishing activity, and setCancelable(false) keeps the user from closing it while sign-in
     * runs.
     */
    public void showProgress(Activity activity, String title) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        if (activity.isFinishing()) {
            return;
        }
        this.progressDialog = ProgressDialog.show(activity, title,
                activity.getString(R.string.text_please_wait));
        this.progressDialog.setCancelable(false);

    }

    /**
     * The reference is cleared even when the activity is finishing and dismiss is skipped.
     */
    public void hideProgress(Activity activity) {
        if (this.progressDialog != null && !activity.isFinishing()) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = null;
    }

    /**
     * Stores the inFlight items followed by the pendingActions items as one JSON array under
     * "uncommittedactions". On reload, loadPendingActions puts all of them back in pendingActions,
     * so writes that never completed are sent again. Nothing is saved when signed out or before
     * loadPendingActions has created the lists.
     */
    void saveUncommittedActions() {

        if (this.getUserIdOrNull() == null || this.getUserIdOrNull().length() <= 0) {
            return;
        }
        if (this.inFlight == null || this.pendingActions == null) {
            return;
        }
        List pending = null;
        List inFlightClone = null;
        synchronized (this) {
            pending = new ArrayList<Map>();
            pending.addAll(this.inFlight);
            inFlightClone = (ArrayList<Map>) ((ArrayList<Map>) this.pendingActions).clone();
        }
        pending.addAll(inFlightClone);
        // Serialized with a plain Gson instance; the items are Maps, so every entry is written.
        String jsonString = new Gson().toJson(pending);
        DictBoxApp.putSetting("uncommittedactions", jsonString);
        DictBoxApp.saveSettings();
    }
}
