/*
 * Shows a word list in an embedded WordListFragment marked with FLASHCARD_PREVIEW_MODE, plus a
 * button that starts flashcard review. Intent extras replace the History defaults for the list
 * name, header, type and save file name. Before starting FlashCardActivity, the button passes
 * these on and loads the list named by fileNameSave into DictBoxApp.flashcardList for that screen.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.dialog.WordListFragment;
import com.dalvifen.idictboxfa.R;

public class FlashCardWordListPreviewActivity extends BaseAdActivity {
	boolean showBookmarks = false;
	String wordListName = "History";
	String headerTitle = "History";
	/**
	 * Name of the stored list loaded for review. It is also compared with Bookmarks to set
	 * showBookMarkWordList for FlashCardActivity.
	 */
	String fileNameSave = "History";
	int wordListType = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flashcard_wordlist_preview);
		if (this.getIntent().getExtras() != null) {
			showBookmarks = this.getIntent().getExtras()
					.getBoolean("showBookMarkWordList");
			wordListName = this.getIntent().getExtras().getString("wordlist");
			// When the extras bundle exists, each missing key makes getString return null, which
			// replaces the History default. For example, a bundle without word_fileNameSave leaves
			// fileNameSave null.
			headerTitle = this.getIntent().getExtras()
					.getString("HEADER_TITLE");
			wordListType = this.getIntent().getExtras()
					.getInt("wordlist_type", 4);
			fileNameSave = this.getIntent().getExtras()
					.getString("word_fileNameSave");
			// A local copy of the same extra, used only for the action bar title. The title is set
			// only when it is non-null.
			String headerTitle = this.getIntent().getExtras()
					.getString("HEADER_TITLE");
			if (headerTitle != null) {
				this.getSupportActionBar().setTitle(headerTitle);
			}

		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		AppCompatButton btnReviewWord = (AppCompatButton) findViewById(R.id.btnReviewWord);
		btnReviewWord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(
						FlashCardWordListPreviewActivity.this,
						FlashCardActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("wordlist", wordListName);
				bundle.putString("HEADER_TITLE", headerTitle);
				bundle.putInt("wordlist_type", wordListType);
				// showBookMarkWordList is worked out again from fileNameSave, not taken from the
				// showBookmarks field read from the extras.
				if ("Bookmarks".equals(fileNameSave)) {
					bundle.putBoolean("showBookMarkWordList", true);
				} else {
					bundle.putBoolean("showBookMarkWordList", false);
				}

				myIntent.putExtras(bundle);
				// Set before startActivity, so the shared list is already in place when
				// FlashCardActivity starts.
				DictBoxApp.getInstance().flashcardList =
						WordListManager.getInstance()
								.loadList(fileNameSave);

				startActivity(myIntent);

			}
		});

		FragmentTransaction ft = this.getSupportFragmentManager()
				.beginTransaction();
		WordListFragment fragment = new WordListFragment();
		// activity is cleared, so the fragment gets its list name, header and preview flag only
		// through the arguments bundle.
		fragment.activity = null;
		Bundle bundle = new Bundle();
		bundle.putString("wordlist", wordListName);
		bundle.putString("HEADER_TITLE", headerTitle);
		bundle.putBoolean("FLASHCARD_PREVIEW_MODE", true);
		fragment.setArguments(bundle);

		if (savedInstanceState == null) {
			ft.add(R.id.fragment_content, fragment);
			ft.commit();
		}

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

}
