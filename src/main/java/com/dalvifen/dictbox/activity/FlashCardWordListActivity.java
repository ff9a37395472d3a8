/*
 * Shows the words of one word list and, when a row is tapped, returns that row's position to the
 * calling activity as FLASHCARDINDEX. The list name, type, start position and an optional order
 * come from the intent extras. FlashcardAdapter loads the list, applies the order and receives the
 * start row as focusedPosition.
 */
package com.dalvifen.dictbox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.dictbox.adapter.FlashcardAdapter;
import com.dalvifen.idictboxfa.R;

public class FlashCardWordListActivity extends BaseAdActivity implements AdapterView.OnItemClickListener {

	ListView listView;
	int wordListType;
	String wordListName;
	int scrollPosition = 0;
	/**
	 * Optional order passed as randomIndex. It is applied through reorder only after load has
	 * filled the adapter.
	 */
	int[] randomIndexes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_item_lists);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (this.getIntent().getExtras() != null) {
			scrollPosition = this.getIntent().getExtras().getInt("SCROLLTOPOSITION");
			wordListName = this.getIntent().getExtras().getString("wordlist");
			// The type defaults to 4 when its extra is missing. scrollPosition becomes 0 when
			// SCROLLTOPOSITION is missing but other extras exist.
			wordListType = this.getIntent().getExtras().getInt("wordlist_type", 4);
			if (this.getIntent().getExtras().containsKey("randomIndex")) {
				randomIndexes = this.getIntent().getExtras().getIntArray("randomIndex");
			}
		}

		listView = (ListView) findViewById(R.id.listWords);
		listView.setOnItemClickListener(this);

		FlashcardAdapter adapter = new FlashcardAdapter();
		if (wordListName != null) {
			adapter.load(wordListName, wordListType);
		}

		if (randomIndexes != null) {
			adapter.reorder(randomIndexes);
		}
		
		setTitle(adapter.getDictName());
		adapter.focusedPosition = scrollPosition;
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		// The selection is posted so it runs after the ListView has laid out with the new adapter.
		// A negative scrollPosition skips it.
		listView.post(new Runnable() {
			@Override
			public void run() {
				if (scrollPosition >= 0) {
					listView.setSelection(scrollPosition);	
				}							
			}
		});

	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With a negative scrollPosition, taps do nothing. Otherwise the tapped position goes back
		// with RESULT_OK and the screen closes.
		if (scrollPosition >= 0) {
			Intent i = new Intent();
			i.putExtra("FLASHCARDINDEX", position);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){ 
		case android.R.id.home:
		    onBackPressed();
		    return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
