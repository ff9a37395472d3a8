/*
 * Edits a free-text note for one word and stores it in the shared notes list. The caller sets
 * word, and optionally context, focusOnShow and a listener, before the view is created.
 * onCreateView preloads any existing note. Done writes a non-empty note, saves the list and then
 * calls onNoteSaved. Newlines are stored as <br/> and turned back into newlines when loaded.
 */
package com.dalvifen.dictbox.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.idictboxfa.R;

import java.util.HashMap;
import java.util.Map;

public class NotesDialog extends DialogFragment {

    EditText noteInput;
    Context context;
    String defaultTitle = "Notes";
    String word = "";
    boolean focusOnShow = false;

    /**
     * Focus is taken at once, but the keyboard is requested 100 ms later through the view's queue,
     * giving the dialog window time to appear; the context comes from setContext.
     */
    private void showKeyboard(Context context) {
        noteInput.requestFocus();
        noteInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(noteInput, 0);
            }
        }, 100);
    }

    public void setContext(Context context) {
        this.context = context;
    }


    public void setListener(NotesDialogListener listener) {
        this.listener = listener;
    }

    public void setFocusOnShow(boolean focusOnShow) {
        this.focusOnShow = focusOnShow;
    }

    public void setWord(String word) {
        this.word = word;
    }

    NotesDialogListener listener;

    public interface NotesDialogListener {
        void onNoteSaved(String word, String note);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().setTitle(getString(R.string.note_title) + " '" + word + "'");
        // Reduce Title margin
        TextView tv = (TextView) getDialog().findViewById(android.R.id.title);
        if (tv != null) {
            tv.setPadding(15, 15, 15, 15);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        final View view = inflater.inflate(R.layout.notes_dialog, container, false);

        noteInput = (EditText) view.findViewById(R.id.editTextNotes);

        // An existing note for this word is shown with its stored <br/> markers turned back into
        // line breaks; a word with no entry starts empty.
        WordEntry wordEntry = WordListManager.getInstance().notesList.findWordByKey(word);
        if (wordEntry != null)
            noteInput.setText(wordEntry.getNotes().replace("<br/>", "\n"));

        Button done = (Button) view.findViewById(R.id.btnDone);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String note = noteInput.getText().toString();

                // An empty note is not saved, so clearing the text and pressing Done leaves any
                // stored note unchanged. Otherwise the note is written with <br/> for newlines,
                // the list is saved, and the listener receives the text with real newlines.
                if (!note.equals("")) {
                    Map<String, String> attrs = new HashMap<String, String>();
                    attrs.put("notes", note.replace("\n", "<br/>"));
                    WordListManager.getInstance().notesList.logWordAt(word, null, false, false, attrs, new HashMap<String, String>());
                    WordListManager.getInstance().notesList.save(true);

                    if (listener != null) {
                        listener.onNoteSaved(word, note);
                    }

                }

                dismiss();

            }
        });

        Button cancel = (Button) view.findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The keyboard only opens when a context was set and focusOnShow is true.
        if (context != null && focusOnShow)
            showKeyboard(context);

        return view;
    }


    /**
     * Width is 400 dp, or 300 dp when AppSettings.screenType is 0; the height wraps the content.
     */
    @Override
    public void onResume() {

        Window window = getDialog().getWindow();

        float width = (float) AppSettings.dpToPx(400);

        if (AppSettings.screenType == 0) {
            width = (float) AppSettings.dpToPx(300);
        }

        window.setLayout((int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

}
