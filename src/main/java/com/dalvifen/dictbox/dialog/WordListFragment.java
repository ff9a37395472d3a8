/*
 * Shows one stored word list in a ListView, sorted by the "SORTBY" setting, through an inner
 * adapter that draws word rows and, for users who have not upgraded, one native-ad row. A long
 * press switches to editing mode: rows get check boxes, and the Copy and Delete views appear while
 * at least one word is selected. Selection lives on the WordItem objects themselves. Copy and
 * delete run as AsyncTasks coordinated by the host BookmarkActivity through prepareTask,
 * setCurrentTask, showProgress, hideProgress and onTaskFinished. A speaker tap flags its row to
 * show a progress bar and stores a time key in timeToPosition; a matching DownloadEvent, received
 * between onStart and onStop, clears the flag.
 */
package com.dalvifen.dictbox.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dictbox.admobnativeadsadvancelib.NativeAdsManager;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.ImageSearchDictionary;
import com.dalvifen.dictbox.SpeechPlayer;
import com.dalvifen.dictbox.StringCallback;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordItem;
import com.dalvifen.dictbox.WordItem2;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.model.ByCountComparator;
import com.dalvifen.dictbox.model.DownloadEvent;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.dictbox.model.TitleComparator;
import com.dalvifen.dictbox.model.WordItemComparator;
import com.dalvifen.idictboxfa.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Acts as its own row click listener, its own long-click listener, and the listener for the copy
 * dialog, so the chosen target list comes back through onWordListSelected.
 */
public class WordListFragment extends Fragment implements
		AdapterView.OnItemClickListener,
		WordListDialog.WordListDialogListener, AdapterView.OnItemLongClickListener {

	/**
	 * Assigned in onCreateView and used by every reload, so the adapter methods below need the
	 * view to exist.
	 */
	ListView listView;
	TextView copyView;
	TextView deleteView;
	TextView selectAllView;
	/**
	 * Replaced with a new instance on every reload, delete or removal; the tasks and listeners
	 * read whichever adapter is current when they run.
	 */
	WordListAdapter adapter;
	/**
	 * Loaded from the settings JSON in reloadWords; getView writes that same key back each time it
	 * binds a word row.
	 */
	int scrollPosition;

	// Hashmap to record position of tapping speaker button
	// This position will be used for update speaker button when a download has
	// been completed
	Map timeToPosition;
	/**
	 * Read by getView to show check boxes and hide the speaker. Set by the "EDITING" argument, a
	 * long press and setEditing, and cleared after a delete.
	 */
	boolean editing=false;
	/**
	 * When true, onCreateView attaches no click or long-click listener, so rows can neither open a
	 * word nor enter editing mode.
	 */
	boolean flashcardPreviewMode=false;

	/**
	 * The key passed to WordListManager.getOrCreateList; onCreate always replaces it with the
	 * "wordlist" argument.
	 */
	String wordListName="History";// "History"/"Bookmarks/

	/**
	 * Replaced by the "HEADER_TITLE" argument only when that argument is present.
	 */
	String headerTitle="مرور لغات";

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires an arguments bundle; without one, getArguments() returns null and this line
		// throws.
		wordListName = getArguments().getString("wordlist");
		if(getArguments().getString("HEADER_TITLE")!=null)
		{
			headerTitle=getArguments().getString("HEADER_TITLE");
		}
		editing=getArguments().getBoolean("EDITING",false);
		flashcardPreviewMode=getArguments().getBoolean("FLASHCARD_PREVIEW_MODE",false);
		
	}

	/**
	 * Set from the host's night mode before the first reloadWords, so the rows bound first already
	 * get tinted speaker icons.
	 */
	boolean useTintedIcons=false;
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_wordlist, container, false);

		// grid view
		listView = (ListView) rootView.findViewById(R.id.listViewWords);
		// Preview mode leaves the list without listeners; the Copy, Delete and Select All views
		// below are still wired.
		if(flashcardPreviewMode==false)
		{
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
		}

		copyView=(TextView)rootView.findViewById(R.id.tv_Copy);
		copyView.setVisibility(View.GONE);
		// The dialog receives this list's key as its source and reports the chosen target back to
		// this fragment.
		copyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				CopyToWordListDialog copyToWordListDialog = new CopyToWordListDialog();
				copyToWordListDialog.sourceListKey = wordListName;
				copyToWordListDialog.setListener(WordListFragment.this);
				copyToWordListDialog.show(fm, "CopyToWordListDialog");

			}
		});

		deleteView=(TextView)rootView.findViewById(R.id.tv_Delete);
		deleteView.setVisibility(View.GONE);
		deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the positive button starts the deletion; the negative button closes the
				// dialog with no change.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								deleteSelectedWords();
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								//No button clicked
								break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.msg_confirm_delete_word)).setPositiveButton(getString(R.string.yes),
						dialogClickListener).setNegativeButton(getString(R.string.no),dialogClickListener).show();

			}
		});

		selectAllView=(TextView)rootView.findViewById(R.id.tv_SelectAll);
		selectAllView.setVisibility(View.GONE);
		selectAllView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks every word row and redraws. updateActionViews then shows Copy and Delete
				// as soon as one word row exists, and Select All hides itself because everything
				// is now checked.
				checkAllWords();
				adapter.notifyDataSetChanged();
				selectAllView.setVisibility(View.GONE);
				updateActionViews(1);
			}
		});

		if(getActivity()!=null)
		{
			// Casts the host to BaseAdActivity, so this fragment must be hosted by that type.
			useTintedIcons=((BaseAdActivity)getActivity()).isNightMode();
		}
		// Builds the adapter and clears all checks first; updateEditingViews(false) then shows
		// Select All only when the "EDITING" argument was true.
		reloadWords(true);
		updateEditingViews(false);

		return rootView;
	}

	private void deleteSelectedWords() {
		if(getActivity()==null){
			return;
		}
		((BookmarkActivity)getActivity()).prepareTask();
		DeleteWordsTask task=new DeleteWordsTask();
		((BookmarkActivity)getActivity()).setCurrentTask(task);
		AppSettings.executeOnThreadPool(task);
	}

	/**
	 * Removes the checked words from the stored list in the background, then rebuilds the adapter
	 * from the updated list on the main thread and leaves editing mode.
	 */
	class DeleteWordsTask extends AsyncTask<String, Void, String> {

		WordList wordList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if(getActivity()==null){
				return;
			}
			((BookmarkActivity)getActivity()).showProgress(getString(R.string.text_deleting));
		}

		@Override
		protected String doInBackground(String... params) {

			// Reads selection from the adapter that is current when this runs, so rows checked
			// after the task started can still be included.
			wordList = WordListManager.getInstance().getOrCreateList(
					wordListName);
			// beginGroup and endGroup bracket all the removals, and one save(true) follows them.
			wordList.beginGroup();
			for (int i = 0; i < adapter.getCount(); i++) {
				// Rows that are not WordEntry instances are skipped, so they can never be deleted.
				if (adapter.getItem(i) instanceof WordEntry) {

					WordItem wordItem = (WordItem) adapter.getItem(i);
					if (wordItem.isSelected()) {
						wordList.removeWordEntries(wordItem.getWord(), true);
					}
				}
			}

			wordList.endGroup();
			wordList.save(true);

			return null;
		}

		@Override
		protected void onPostExecute(String str) {
			super.onPostExecute(str);
			if(getActivity()!=null){
				((BookmarkActivity)getActivity()).hideProgress();
			}

			// Sorts a shallow copy, so the stored list keeps its own order. Sort choice: "By
			// Count" uses ByCountComparator, "By Word" uses TitleComparator, and any other value,
			// including the default "By Date", keeps WordItemComparator.
			ArrayList<WordItem> words = (ArrayList<WordItem>) ((ArrayList) wordList.words)
					.clone();
			Comparator comparator = new WordItemComparator();
			if (getSortOrder().equals("By Count")) {
				comparator = new ByCountComparator();
			}
			if (getSortOrder().equals("By Word")) {
				comparator = new TitleComparator();
			}
			Collections.sort(words, comparator);
			// Captured before the adapter is replaced, so setSelection can return the user to
			// about the same place.
			int pos = listView.getFirstVisiblePosition();
			// Cleared before the new adapter is built, so the fresh rows bind without check boxes.
			editing = false;

			if(getActivity()!=null){
				try {
					// The ad is inserted after sorting so that it keeps a fixed index and is not
					// moved by the comparator.
					addNativeAd(words);
					adapter = new WordListAdapter(getActivity(),
							words.toArray(new WordItem[0]));
					listView.setAdapter(adapter);
					listView.setSelection(pos);
					hideActionViews();
					((BookmarkActivity)getActivity()).setActionsEnabled(false);
				} catch (Exception e) {
					e.printStackTrace();
				}

				((BookmarkActivity)getActivity()).onTaskFinished();
			}
		}
	}

	/**
	 * Changes only the selection flags; callers must call notifyDataSetChanged to show the new
	 * check state.
	 */
	private void checkAllWords() {
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i) instanceof WordEntry) {

					WordItem wordItem = (WordItem) adapter.getItem(i);
					wordItem.setSelected(true);
				}
			}
		}
	}
	private void uncheckAllWords() {
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i) instanceof WordEntry) {

					WordItem wordItem = (WordItem) adapter.getItem(i);
					wordItem.setSelected(false);
				}
			}
		}
	}

	/**
	 * Clears the flagged state that shows a row's sound progress bar; the selection state is left
	 * as it is.
	 */
	private void clearSelections(){
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i) instanceof WordEntry) {

					WordEntry wordItem = (WordEntry) adapter.getItem(i);
					wordItem.flagged=false;
				}
			}
		}
	}
	private void hideActionViews(){
		copyView.setVisibility(View.GONE);
		deleteView.setVisibility(View.GONE);
		selectAllView.setVisibility(View.GONE);
	}
	/**
	 * The argument only appears in the log. The loop stops at the first selected word row, and
	 * Select All is not affected.
	 */
	final void updateActionViews(int i) {
		Log.d("text", "showCopyTextView"+i);
		boolean found = false;
		if (adapter != null) {
			for (int j = 0; j < adapter.getCount(); j++) {
				if (adapter.getItem(j) instanceof WordEntry) {

					WordItem wordItem = (WordItem) adapter.getItem(j);
					if (wordItem.isSelected()) {
						copyView.setVisibility(View.VISIBLE);
						deleteView.setVisibility(View.VISIBLE);
						found = true;
						break;
					}
				}
			}
		}

		if (found == false) {
			copyView.setVisibility(View.GONE);
			deleteView.setVisibility(View.GONE);
		}

	}
	/**
	 * When editing, only Select All is shown; Copy and Delete wait for a selection. When not
	 * editing, all three are hidden, and checks are cleared if asked.
	 */
	private void updateEditingViews(boolean uncheckWords){
		if(editing){
			selectAllView.setVisibility(View.VISIBLE);

		}
		else {
			hideActionViews();
			if(uncheckWords){
				uncheckAllWords();
			}

		}
	}

	/**
	 * Rebuilds the adapter from the stored list, resets the speaker flags and the speaker key map,
	 * and restores the scroll from settings. forceReloadData decides whether the checks are
	 * cleared as well.
	 */
	void reloadWords(boolean forceReloadData) {
		ArrayList<WordItem> words =null;
		Log.d("text", "WordListFragment:" + wordListName);
		words = (ArrayList<WordItem>) ((ArrayList) WordListManager.getInstance()
				.getOrCreateList(wordListName).words).clone();

		Comparator comparator = new WordItemComparator();
		if (getSortOrder().equals("By Count")) {
			comparator = new ByCountComparator();
		}
		if (getSortOrder().equals("By Word")) {
			comparator = new TitleComparator();
		}
		Collections.sort(words, comparator);

		addNativeAd(words);
		adapter = new WordListAdapter(getActivity(),
				words.toArray(new WordItem[0]));
		if(forceReloadData) {
			uncheckAllWords();
		}
		clearSelections();
		// Starting a new map means a DownloadEvent from a tap made before the reload finds no key
		// and changes nothing.
		timeToPosition = new HashMap();
		listView.setAdapter(adapter);

		try {
			// Throws JSONException when the key was never written, for example before any word row
			// has been bound; the scroll then falls back to 0.
			scrollPosition = DictBoxApp.getSettingsJson().getInt(
					Constants.scrollIndexKey);

		} catch (JSONException e1) {
			e1.printStackTrace();
			scrollPosition=0;
		}
		final int position=scrollPosition;
		int top=0;
		// top is the offset of the list's current first child, or 0 when it has no children yet.
		View firstVisibleView=listView.getChildAt(0);
		if(firstVisibleView!=null)
		{
			top=firstVisibleView.getTop();
		}
		final int finalTop=top;
		// Delayed by 300 ms so the list has laid out the new adapter before it scrolls.
		listView.postDelayed(new Runnable() {

				@Override
				public void run() {
					listView.setSelectionFromTop(position, finalTop);
				}
			},300);
	}

	/**
	 * Shared by all speaker buttons. Each button's tag holds its row position, set in getView. The
	 * position is checked against the current count in case the adapter shrank after binding.
	 */
	View.OnClickListener speakerClickListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int position=(Integer)v.getTag();
			if(position>=adapter.getCount())
				return;
			WordEntry wordItem = (WordEntry)adapter.getItem(position);

			// Flagging the row makes getView show the progress bar instead of the speaker until
			// onMessageEvent clears it.
			wordItem.flagged=true;
			adapter.notifyDataSetChanged();

			// The key from recordPosition is passed to the player, and a DownloadEvent that
			// carries the same key maps back to this row.
			SpeechPlayer.getInstance().speak(wordItem.getWord(),false, recordPosition(position));
		}
	};

	/**
	 * Adds a single ad row, and only when the user has not upgraded and at least one ad is loaded.
	 * With 5 words it goes at index 2 (w0, w1, ad, w2, w3, w4). With 3 or fewer words, or an empty
	 * list, it is appended at the end.
	 */
	private void addNativeAd(ArrayList<WordItem> words) {
		//should only show Native Ads to free users
		if(DictBoxApp.isUpgraded()){
			return;
		}
		NativeAdsManager nativeAds=DictBoxApp.getInstance().getNativeAds();
		if(nativeAds!=null)
		{
			if(nativeAds.adHolders.size()>0)
			{
				WordItem2 wordItem2=new WordItem2("",null);
				// getView draws the rows whose getItemViewType is 2 as ad rows.
				wordItem2.priority=2;

				if(words.size()>3)
				{
					words.add(2,wordItem2);

				}
				else
				{
					words.add(wordItem2);
				}
			}
		}
	}
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {

		try {

			// Any exception here, such as a failed cast of the host, is only logged. The first
			// visible position goes to the activity along with the word.
			WordItem wordItem = (WordItem) l.getItemAtPosition(position);
			((BookmarkActivity)getActivity()).openWord(wordItem.getWord(),listView.getFirstVisiblePosition() );

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A long press clears every previous selection, enters editing mode, and then selects the
	 * pressed row.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
		// Clearing the checks first means a long press always leaves exactly the pressed row
		// selected.
		uncheckAllWords();
		editing = true;
		updateEditingViews(true);
		adapter.notifyDataSetChanged();
		((BookmarkActivity)getActivity()).onEditingStarted();
		// toggleSelection updates the action views but does not redraw the rows.
		adapter.toggleSelection(position);
		return true;
	}

	/**
	 * Uses the current time in milliseconds as the key. Two taps in the same millisecond share one
	 * key, and the later position replaces the earlier one.
	 */
	private long recordPosition(int position) {
		long key = System.currentTimeMillis();
		timeToPosition.put(key, position);
		return key;
	}

	/**
	 * Delivered on the main thread and only while the fragment is registered. Events whose key was
	 * never recorded, or whose position is now past the end of the list, are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(DownloadEvent event) {
		if(timeToPosition!=null&&timeToPosition.containsKey(event.key))
		{
			int position =(Integer)timeToPosition.get(event.key);
			if(adapter!=null&&position<adapter.getCount()) {
				if (adapter.getItem(position) instanceof WordEntry) {
					((WordEntry) adapter.getItem(position)).flagged = false;
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Adds the checked words to the list passed as the first parameter, skipping words that list
	 * already contains, so copying never creates duplicates.
	 */
	class CopyWordsTask extends AsyncTask<WordList, Void, Void> {
		
		WordList wordList;
		Activity activity;

		@Override
		protected Void doInBackground(WordList... params) {
			wordList = params[0];
			wordList.beginGroup();

			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i) instanceof WordEntry) {

					WordItem wordItem = (WordItem) adapter.getItem(i);
					if (wordItem.isSelected()) {
						// The meaning is copied along with the word, and each add passes true to
						// logWordFor.
						if(wordList.containsWord(wordItem.getWord())==false)
						{
							wordList.logWordFor(
									wordItem.getWord(),
									wordItem.getMeaning(), true);
						}
					}
				}
			}

			wordList.endGroup();
			wordList.save(true);
			return null;
		}

		@Override
		protected void onPostExecute(Void str) {
			super.onPostExecute(str);
			if(getActivity()!=null){
				((BookmarkActivity)getActivity()).hideProgress();
				// The message names the target list taken from the task's own wordList field.
				Toast.makeText(getActivity(), "Copied words to "+wordList.name,
						Toast.LENGTH_SHORT).show();
			}
			activity = null;

			if(getActivity()==null){
				return;
			}
			((BookmarkActivity)getActivity()).onTaskFinished();

		}

		@Override
		protected void onPreExecute() {

			if(getActivity()!=null){
				((BookmarkActivity)getActivity()).showProgress(getString(R.string.text_copying));
			}
			super.onPreExecute();
		}
	}

	@Override
	public void onWordListEdited(ListInfo listinfo) {
	}

	@Override
	public void onWordCopiedToList(ListInfo listInfo, String result) {
	}



	@Override
	public void onWordListSelected(ListInfo listinfo) {

		// The kind codes pick the target list: 1 is bookmarks, 4 history, 8 remembered, 2 a named
		// list by file name, and 9 starts flashcards with the selected words rather than copying.
		// Any other kind is ignored.
		switch (listinfo.kind) {
			case 1: {
				copyWordsTo(WordListManager.getInstance().bookmarksList);
			}

			break;

			case 4: {
				copyWordsTo(WordListManager.getInstance().historyList);
			}

			break;

			case 8: {
				copyWordsTo(WordListManager.getInstance().rememberedList);
			}

			break;

			case 2:
				copyWordsTo(WordListManager.getInstance().getOrCreateList(
						listinfo.fileName));
				break;
			case 9:
				((BookmarkActivity)getActivity()).startFlashcards(getSelectedWords());
				break;
			default:
				break;
		}

	}

	/**
	 * Collects only the checked WordEntry rows, in display order; the result is empty when nothing
	 * is checked.
	 */
	private List<WordItem> getSelectedWords(){
		List<WordItem> selectionWords = new ArrayList<WordItem>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof WordEntry) {

				WordItem wordItem = (WordItem) adapter.getItem(i);
				if (wordItem.isSelected()) {
					selectionWords.add(wordItem);
				}
			}
		}
		return selectionWords;
	}
	/**
	 * Follows the same sequence as deleteSelectedWords; when the fragment is detached, nothing is
	 * copied.
	 */
	private void copyWordsTo(WordList list) {

		if(getActivity()==null){
			return;
		}
		((BookmarkActivity)getActivity()).prepareTask();
		CopyWordsTask task=new CopyWordsTask();
		((BookmarkActivity)getActivity()).setCurrentTask(task);
		AppSettings.executeOnThreadPool(task, list);
	}

	@Override
	public void onDialogDismissed(String wordName) {
	}

	/**
	 * Despite its name, this removes the word from this fragment's list, saves it with
	 * saveNamedList, and rebuilds the adapter at the same scroll. The confirm dialog of the row's
	 * delete button calls it.
	 */
	public void addWordToList(String wordName) {

		WordList wordList = WordListManager.getInstance().getOrCreateList(
				wordListName);
		wordList.removeWord(wordName);

		WordListManager.getInstance().saveNamedList(wordListName, wordList);

		ArrayList<WordItem> words = (ArrayList<WordItem>) ((ArrayList) wordList.words)
				.clone();

		Comparator comparator = new WordItemComparator();
		if (getSortOrder().equals("By Count")) {
			comparator = new ByCountComparator();
		}
		if (getSortOrder().equals("By Word")) {
			comparator = new TitleComparator();
		}
		Collections.sort(words, comparator);

		int pos = listView.getFirstVisiblePosition();
		addNativeAd(words);
		adapter = new WordListAdapter(getActivity(),
				words.toArray(new WordItem[0]));
		listView.setAdapter(adapter);
		listView.setSelection(pos);
	}
	@Override
	public void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop means download events arrive only while the
		// fragment is started.
		EventBus.getDefault().register(this);

	}
	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Depends on the public activity field, which this file never assigns; while it is null,
		// becoming visible reports nothing.
		if (isVisibleToUser&&activity!=null) {
			//tell activity that I am currently visible
			activity.setCurrentList(this);
		}
	}

	public BookmarkActivity activity;

	/**
	 * Also acts as the StringCallback for DictionaryManager.fetchMeaning, so a fetched meaning
	 * comes back through onTextSelected.
	 */
	public class WordListAdapter extends BaseAdapter implements StringCallback {

		private class NativeAdHolder {
			TemplateView templateView;

			public void bindView(View v) {
				templateView=(TemplateView) v.findViewById(R.id.item_template);
			}
		}
		private class WordViewHolder {
			TextView wordText;
			TextView subText;
			ImageButton bookmarkButton;
			ImageButton deleteButton;
			FrameLayout speakerFrame;
			CheckBox checkBox;
			ImageView wordImage;
			ImageButton speakerButton;
			ProgressBar progressBar;
		}

		/**
		 * Indexed directly by ListView position, including the ad row.
		 */
		public WordItem[] words = null;
		Context context;
		LayoutInflater inflater;
		/**
		 * Captured once in the constructor; "By Count" adds each word's count to its row text.
		 */
		String sortOrder = "";

		public WordListAdapter(Context context, WordItem[] items) {
			this.words = items;
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			sortOrder = getSortOrder();
		}

		/**
		 * Rebinds only the visible row whose word matches the text. getChildAt takes an index
		 * relative to the first visible row, so with rows 10 to 15 on screen a match at 12 uses
		 * child 2.
		 */
		@Override
		public void onTextSelected(final String text) {
			int startPos = listView.getFirstVisiblePosition();
			for (int i = listView.getFirstVisiblePosition(); i <= listView
					.getLastVisiblePosition(); i++) {
				if (i >= 0 && i < words.length) {
					if (words[i].getWord().equals(text)) {
						int offset = i - startPos;
						// find the child of matched text
						View v = listView.getChildAt(offset);
						// Calling getView with the existing child refills it in place, so its
						// meaning is read again from the cache.
						listView.getAdapter().getView(i, v, listView);
						break;

					}
				}
			}

		}

		/**
		 * Returns the item's row count. getView draws 1 as a word row and 2 as an ad row, and
		 * returns convertView unchanged for any other value.
		 */
		@Override
		public int getItemViewType(int position) {
			return words[position].getRowCount();
		}

		/**
		 * Flips the flag and updates the Copy and Delete views; the row's check box is redrawn
		 * only on the next bind.
		 */
		public void toggleSelection(int i) {
			WordItem wordItem = words[i];
			if (wordItem.isSelected() == true) {
				wordItem.setSelected(false);

			} else {
				wordItem.setSelected(true);
			}
			WordListFragment.this.updateActionViews(2);

		}

		public int getCount() {
			if(words==null)
				return 0;
			else
				return words.length;
		}

		public Object getItem(int position) {
			return words[position];
		}

		public long getItemId(int position) {
			return position;
		}


		/**
		 * A recycled view is reused only when its tag holds the holder for the same row type;
		 * otherwise a fresh layout is inflated and tagged.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			WordViewHolder holder = null;
			NativeAdHolder adHolder=null;
			int rowType=getItemViewType(position);
			View v=convertView;
			switch(rowType)
			{
				case 2:


					if (v == null) {
						adHolder = new NativeAdHolder();
						v = inflater.inflate(R.layout.listview_item_native_ads_template, parent,
								false);
						adHolder.bindView(v);
						v.setTag(adHolder);

					} else {
						if (v.getTag() instanceof NativeAdHolder) {
							adHolder = (NativeAdHolder) v.getTag();
						}
						else
						{
							adHolder= new NativeAdHolder();
							v = inflater.inflate(R.layout.listview_item_native_ads_template, parent,
									false);
							adHolder.bindView(v);
							v.setTag(adHolder);
						}
					}
					NativeAdsManager nativeAds=DictBoxApp.getInstance().getNativeAds();
					if(nativeAds!=null)
					{
						if(nativeAds.adHolders.size()>0)
						{
							ColorDrawable cd = new ColorDrawable(0xFFFFFF);
							NativeTemplateStyle styles = new
									NativeTemplateStyle.Builder().withMainBackgroundColor(cd).build();
							adHolder.templateView.setStyles(styles);
							// Every ad row shows the first loaded ad.
							adHolder.templateView.setNativeAd(nativeAds.adHolders.get(0).nativeAd);
						}
					}

					break;

				case 1:

					if (v == null) {
						holder = new WordViewHolder();
						v = inflater.inflate(R.layout.listview_item_word, parent,
								false);
						holder.wordText = (TextView) v
								.findViewById(R.id.textView);
						holder.subText = (TextView) v
								.findViewById(R.id.textViewSub);
						holder.bookmarkButton = (ImageButton) v
								.findViewById(R.id.listBookMark);
						holder.deleteButton = (ImageButton) v
								.findViewById(R.id.buttonDelete);
						holder.speakerFrame=(FrameLayout) v
								.findViewById(R.id.frameSpeaker);
						holder.checkBox = (CheckBox) v
								.findViewById(R.id.checkBoxSelection);
						holder.wordImage = (ImageView) v
								.findViewById(R.id.imageViewWord);
						holder.speakerButton = (ImageButton) v
								.findViewById(R.id.buttonSpeaker);
						holder.progressBar=(ProgressBar)v.findViewById(R.id.soundProgressBar);
						v.setTag(holder);



					} else {
						if (v.getTag() instanceof WordViewHolder) {
							holder = (WordViewHolder) v.getTag();
						}
						else
						{
							holder = new WordViewHolder();
							v = inflater.inflate(R.layout.listview_item_word, parent,
									false);
							holder.wordText = (TextView) v
									.findViewById(R.id.textView);
							holder.subText = (TextView) v
									.findViewById(R.id.textViewSub);
							holder.bookmarkButton = (ImageButton) v
									.findViewById(R.id.listBookMark);
							holder.deleteButton = (ImageButton) v
									.findViewById(R.id.buttonDelete);
							holder.speakerFrame=(FrameLayout) v
									.findViewById(R.id.frameSpeaker);
							holder.checkBox = (CheckBox) v
									.findViewById(R.id.checkBoxSelection);
							holder.wordImage = (ImageView) v
									.findViewById(R.id.imageViewWord);
							holder.speakerButton = (ImageButton) v
									.findViewById(R.id.buttonSpeaker);
							holder.progressBar=(ProgressBar)v.findViewById(R.id.soundProgressBar);
							v.setTag(holder);
						}
					}

					final WordItem item = words[position];


					final String word = item.getWord();

					// The listener is removed before setChecked so that the listener left from a
					// recycled row does not write this check state into a different item.
					holder.checkBox.setOnCheckedChangeListener(null);
					if (item.isSelected() == true) {
						holder.checkBox.setChecked(true);
					} else {
						holder.checkBox.setChecked(false);

					}
					holder.checkBox
							.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									item.setSelected(isChecked);
									WordListFragment.this.updateActionViews(3);

								}
							});

					if (editing) {

						holder.checkBox.setVisibility(View.VISIBLE);

					} else {
						holder.checkBox.setVisibility(View.GONE);

					}

					holder.wordText.setText(word);
					// Example: with "By Count", a word counted 3 times shows as "apple (3)", while
					// a count of 1 shows just "apple".
					if(sortOrder.equals("By Count"))
					{
						if (item.getCount() > 1) {
							holder.wordText.setText(word + " ("
									+  item.getCount()  + ")");
						}
					}
					
					holder.wordText.setTypeface(holder.wordText.getTypeface(), Typeface.BOLD);
					holder.wordText.setTag(word);
					holder.subText.setVisibility(View.GONE);

					// Empty notes fall back first to the item's meaning, then to a cached meaning,
					// then to a fetch. Non-empty notes are shown with each "<br/>" turned into a
					// newline.
					if(item.getNotes().equals(""))
					{
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							String str = "";

							if(item.getMeaning()!=null&&item.getMeaning().length()>0){
							    holder.subText.setVisibility(View.VISIBLE);
								holder.subText.setText(item.getMeaning());
							}
							else if (DictionaryManager.getInstance().isMeaningCached(word)) {
								    holder.subText.setVisibility(View.VISIBLE);
									str = DictionaryManager.getInstance()
											.getCachedMeaning(word);
									holder.subText.setText(str);
							}
							else {
								holder.subText.setVisibility(View.VISIBLE);
								holder.subText.setText("");
								// The fetch waits 300 ms and runs only if the row is still on
								// screen, so rows scrolled quickly past do not start fetches.
								new android.os.Handler().postDelayed(
								new Runnable() {
										@Override
										public void run() {
											if (position >= listView
													.getFirstVisiblePosition()
													&& position <= listView
															.getLastVisiblePosition()) {
												DictionaryManager.getInstance()
														.fetchMeaning(word,
																WordListAdapter.this);
											}
										}

									}, 300);
							}
						}
					}
					else
					{
						holder.subText.setVisibility(View.VISIBLE);
						holder.subText.setText(item.getNotes().replace("<br/>","\n"));
					}

					DictionaryManager.getInstance().getBuiltinDict();

					String thumbImagePath = ImageSearchDictionary
							.getThumbPath(word);
					File thumbImageFile = new File(thumbImagePath);
					// A thumbnail file, when one exists, is decoded again every time the row
					// binds; otherwise the image view is hidden.
					if (thumbImageFile.exists()) {
						Bitmap bitmap = BitmapFactory
								.decodeFile(new File(thumbImageFile
										.getAbsolutePath()).getAbsolutePath());
						holder.wordImage.setImageBitmap(bitmap);
						holder.wordImage.setVisibility(View.VISIBLE);
					} else {
						holder.wordImage.setVisibility(View.GONE);
					}

					// the delete button stays hidden in both modes
					holder.deleteButton.setVisibility(editing ? View.GONE : View.GONE);

					// Night mode tints the speaker's background so it shows against the dark
					// theme.
					if(useTintedIcons) {
						Drawable speakDrawable = holder.speakerButton.getBackground();
						Drawable tintedSpeakDrawable = DrawableCompat.wrap(speakDrawable);
						DrawableCompat.setTint(tintedSpeakDrawable, ContextCompat.getColor(context, R.color.near_white));
						holder.speakerButton.setBackground(tintedSpeakDrawable);
					}
					holder.speakerButton.setVisibility(editing ? View.GONE : View.VISIBLE);
					// This check sets the final state: a flagged row shows the progress bar and no
					// speaker, and any other row shows the speaker.
					if(item.isFlagged())
					{
						holder.speakerButton.setVisibility(View.GONE);
						holder.progressBar.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.speakerButton.setVisibility(View.VISIBLE);
						holder.progressBar.setVisibility(View.GONE);
					}
					// speakerClickListener reads this position back from the tag.
					holder.speakerButton.setTag(position);
					holder.deleteButton
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch (which){
												case DialogInterface.BUTTON_POSITIVE:
													addWordToList(word);
													updateActionViews(4);
													break;

												case DialogInterface.BUTTON_NEGATIVE:
													//No button clicked
													break;
											}
										}
									};

									// Build question message
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setMessage("This action can't be undone. Are you sure to delete '"+word+"'?").setPositiveButton("Yes",
											dialogClickListener).setNegativeButton("No",dialogClickListener).show();


								}
							});

					holder.speakerButton.setOnClickListener(speakerClickListener);
					// Keeping the buttons unfocusable lets a tap on the row still reach the
					// ListView's item click listener.
					holder.deleteButton.setFocusable(false);
					holder.speakerButton.setFocusable(false);
					//remember the scroll index
					try {
						// Each bind of a word row saves the first visible position, which
						// reloadWords reads back on its next run.
						DictBoxApp.getSettingsJson().put(
								Constants.scrollIndexKey,
								listView.getFirstVisiblePosition());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				default:
					break;
			}





			return v;
		}

	}


	/**
	 * When "SORTBY" is missing, "By Date" is written into the settings and returned; otherwise the
	 * stored string is returned as it is.
	 */
	public String getSortOrder() {
		if (DictBoxApp.getSettingsJson().has("SORTBY")) {
			return DictBoxApp.getSettingsJson().optString("SORTBY");
		} else {

			try {
				DictBoxApp.getSettingsJson().put("SORTBY", "By Date");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return "By Date";
	}

	/**
	 * Leaving editing mode hides the action views and clears every check. This needs the adapter,
	 * which onCreateView creates.
	 */
	public void setEditing(boolean editing) {
		this.editing=editing;
		updateEditingViews(true);
		adapter.notifyDataSetChanged();
	}


}
