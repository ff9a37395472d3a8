/*
 * Presents suggested words in a RecyclerView, one title per row, and reports taps by adapter
 * position to a WordClickListener. The click handler is attached once per view holder, when the
 * holder is created. It reads the listener and the position only at click time, so a listener set
 * later and a holder rebound to another position both take effect.
 */
package com.dalvifen.dictbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvifen.idictboxfa.R;

import java.util.List;

public class WordSuggestionAdapter extends RecyclerView.Adapter<WordSuggestionAdapter.WordViewHolder> {


    public class WordViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public WordViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.word_title);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (clickListener != null)
                    {
                        // The position is read when the word is clicked, so it reflects the
                        // holder's current place. It can be RecyclerView.NO_POSITION while an
                        // update is pending.
                        clickListener.onWordClick(view, WordViewHolder.this.getAdapterPosition());
                    }
                }
            });
        }


    }

    private WordClickListener clickListener;

    private Context context;
    /**
     * The adapter keeps the caller's list, so any change to it needs a notify call before the rows
     * match.
     */
    private List<String> items;

    public WordSuggestionAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public String getItem(int position) {

        // A position at or past the end returns an empty string instead of throwing.
        if (position < items.size()) {
            return items.get(position);
        } else {
            return "";
        }

    }

    @Override
    public void onBindViewHolder(WordViewHolder holder, int position) {
        holder.titleView.setText(items.get(position));
    }

    @Override
    public WordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent for its layout params but not attached to it,
        // because RecyclerView adds the view itself.
        return new WordViewHolder(LayoutInflater.from(context).inflate(R.layout.recycleview_item_word_suggestion, parent, false));
    }

    // allows clicks events to be caught
    public void setClickListener(WordClickListener  word) {
        this.clickListener = word;
    }

    // receives clicks on suggested words
    public interface WordClickListener  {
        void onWordClick(View view, int position);
    }


}
