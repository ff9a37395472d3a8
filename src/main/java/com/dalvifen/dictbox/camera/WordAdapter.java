/*
 * Shows a list of words as RecyclerView rows, drawing one selected row with a different background
 * and reporting taps to a listener. onCreateViewHolder inflates each row and WordViewHolder caches
 * its text view. onBindViewHolder sets the word, picks the background by comparing the position
 * with selectedIndex, and attaches a click handler. A tap moves selectedIndex, passes the word to
 * the listener and rebinds every row, so the old and new selected rows both redraw.
 */
package com.dalvifen.dictbox.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvifen.idictboxfa.R;

import java.util.List;

public class WordAdapter
        extends RecyclerView.Adapter<WordAdapter.WordViewHolder> {

    private List<String> words;
    Context context;
    /**
     * Starts at 0, so the first word is highlighted before any tap; a caller that changes it
     * directly must trigger a rebind itself.
     */
    public int selectedIndex = 0;

    public interface WordsAdapterListener {
        void onWordSelected(String title);
    }

    /**
     * Stays null until setListener; while it is null a tap is ignored entirely and the selection
     * does not move.
     */
    WordsAdapterListener listener;

    public WordAdapter(List<String> words, Context context) {
        this.words = words;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return words.size();
    }

    @Override
    public void onBindViewHolder(@NonNull WordViewHolder holder,
                                 final int position) {
        holder.wordText.setText(words.get(position));
        if (selectedIndex == position) {
            holder.wordText.setBackgroundResource(R.drawable.sub_button_selector);

        } else {
            holder.wordText.setBackgroundResource(R.drawable.upgrade_now_button_selector);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the row is bound, so the size check skips a stale
                // tap after the list shrank, e.g. a row bound at 4 when only 3 words remain.
                if (listener != null && position < words.size()) {
                    selectedIndex = position;
                    listener.onWordSelected(words.get(position));
                    // A full rebind is needed because two rows change background: the one that was
                    // selected and the one just tapped.
                    WordAdapter.this.notifyDataSetChanged();
                }
            }
        });
    }

    @NonNull
    @Override
    public WordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.horizontal_list_word_item,
                        parent,
                        false);
        return new WordViewHolder(v);
    }

    public void setListener(WordsAdapterListener listener) {
        this.listener = listener;
    }

    public class WordViewHolder
            extends RecyclerView.ViewHolder {
        TextView wordText;

        public WordViewHolder(@NonNull View itemView) {
            super(itemView);
            wordText = itemView.findViewById(R.id.txtWordItem);
        }
    }
}
