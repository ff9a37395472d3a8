/*
 * Supplies a flashcard word list. load picks a WordList, copies its entries and sorts them by the
 * SORTBY setting; getView draws each word with its thumbnail and shows a mark when the word is in
 * the remembered list. reorder can then permute the loaded copy, and focusedPosition picks the one
 * row drawn with the focused background. Nothing is shown until load has run, because items starts
 * null.
 */
package com.dalvifen.dictbox.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.ImageSearchDictionary;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.CountComparator;
import com.dalvifen.dictbox.model.TitleComparator;
import com.dalvifen.dictbox.model.WordItemComparator;
import com.dalvifen.idictboxfa.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

public class FlashcardAdapter extends BaseAdapter {
    /**
     * Sorted shallow copy of the loaded list's words; null before load.
     */
    ArrayList <WordEntry> items;
    Context context = DictBoxApp.getInstance().getApplicationContext();
    LayoutInflater inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
    /**
     * List chosen by the last load; its name feeds getDictName.
     */
    WordList dictionary;
    private String currentWord;
    /**
     * Same reordering as WordFragmentAdapter, but it does not check whether reordering is allowed.
     */
    public void reorder(int[] order) {
        if (order == null) {
            return;
        }
        if ( order.length != items.size()  ) {
            return;
        }
        int count = items.size();
        // Reads come from this snapshot, so a slot overwritten earlier in the loop is still found
        // at its old index; e.g. items [A, B, C] with order {2, 0, 1} becomes [C, A, B].
        ArrayList <WordEntry> old = new ArrayList<WordEntry>(items);
        for ( int i = 0 ; i < count ; i++ ) {
            int i2 = order[i] ;
            // A target index past the end leaves slot i unchanged.
            if ( i2 >= count ) continue;
            if ( i2 == i ) continue;
            items.set(i, old.get(i2));
        }
    }

    public String getSortOrder() {
        if (DictBoxApp.getSettingsJson().has("SORTBY")) {
            return DictBoxApp.getSettingsJson().optString("SORTBY");
        } else
            try {
                // When the setting is missing, "By Date" is written into the settings JSON so
                // later reads find it, and that value is returned.
                DictBoxApp.getSettingsJson().put("SORTBY", "By Date");
            } catch (JSONException e) {
                e.printStackTrace();
            }


        return "By Date";

    }

   public String getDictName() {
       if (dictionary != null) {
           return dictionary.name;
       }
       // Fallback name used before any list has been loaded.
       return "Word List";
   }

    public void load(String word, int sourceType) {
        this.currentWord = word;
        this.dictionary = null;
        // Source types 10 and 7 use the list named by word; any other type uses the app-wide
        // flashcardList when it is set, falling back to the list named by word.
        if ( sourceType == 10 ||
                sourceType == 7  ) {
           this.dictionary = WordListManager.getInstance().getOrCreateList(word);
        } else {

            if (DictBoxApp.getInstance().flashcardList != null) {
                this.dictionary = DictBoxApp.getInstance().flashcardList;
            } else {
                this.dictionary =WordListManager.getInstance().getOrCreateList(currentWord);
            }
        }

        // The clone copies the list but shares its entries, so sorting and reorder leave the
        // source list's order untouched.
        items = (ArrayList) ((ArrayList) dictionary.words).clone();

        // "By Date" and any unrecognised value keep the default comparator; only "By Count" and
        // "By Word" switch it.
        Comparator cm = new WordItemComparator();
        if (getSortOrder().equals("By Count")) {
            cm = new CountComparator();
        }

        if (getSortOrder().equals("By Word")) {
            cm = new TitleComparator();
        }

        Collections.sort(items, cm);

    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the word string, not the WordEntry.
        return items.get(position).getWord();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Index of the highlighted row; callers refresh the list after changing it.
     */
    public int focusedPosition = 0;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.listview_item_flashcard, parent, false);
        }
        {
            // Both branches set a color, so a recycled row never keeps a stale highlight.
            if (position == focusedPosition) {
                row.setBackgroundColor(context.getResources().getColor(R.color.grid_state_focused));
            } else {
                row.setBackgroundColor(context.getResources().getColor(R.color.daynight_background));
            }
        }

        TextView wordText = (TextView) row.findViewById(R.id.tv_word);
        ImageView wordImage = (ImageView) row.findViewById(R.id.imgView);
        String word = items.get(position).getWord();
        wordText.setText(word);
        DictionaryManager.getInstance().getBuiltinDict();
        // The thumbnail is decoded from disk when its file exists; otherwise the placeholder image
        // is shown.
        String fileName = ImageSearchDictionary.getThumbPath(word);
        File file = new File(fileName);
        if (file.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            wordImage.setImageBitmap(myBitmap);
            wordImage.setVisibility(View.VISIBLE);
        } else {
            wordImage.setImageDrawable(context.getResources().getDrawable(R.drawable.no_image));
        }

        ImageView wordImage2 = (ImageView) row.findViewById(R.id.imgViewCheckList);

        // The check mark is set in both directions, so recycled rows match their current word.
        if (WordListManager.getInstance().rememberedList.containsWord(word)) {
            wordImage2.setVisibility(View.VISIBLE);
        } else {
            wordImage2.setVisibility(View.GONE);
        }

        return row;
    }

}
