/*
 * Shows a one-field dialog for naming a word list and passes the entered name to a listener. The
 * numeric mode chooses both the title and button texts and which listener callback runs. The
 * setters only store values, and onCreateView reads them, so setMode, setInitialText,
 * setWordLists, setListener, setContext and setFocusOnShow must be called before the dialog is
 * shown. Confirming with an empty field leaves the dialog open when a listener is set. With no
 * listener, the button just closes it. The soft keyboard is raised only when both a context and
 * focusOnShow were supplied.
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
import androidx.fragment.app.FragmentTransaction;

import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.WordItem;
import com.dalvifen.idictboxfa.R;

import java.util.List;

public class WordListEditDialog extends DialogFragment {
    WordListEditListener listener;
    Context context;
    String titleText = "";
    String initialText = "";
    String buttonText = "";
    /**
     * Read by updateTexts for the labels and again at click time to pick the callback.
     */
    int mode = 0;
    /**
     * Passed through unchanged to onAddWordsToList in mode 2; the other modes ignore it.
     */
    List<WordItem> wordLists;
    boolean focusOnShow = false;
    EditText inputField;

    public WordListEditDialog() {

    }

    /**
     * Modes 0 and 2 both use the "add" texts and mode 1 uses the "rename" texts. Any other mode
     * matches no case, so the title and button keep their empty defaults and a click calls no
     * callback.
     */
    private void updateTexts() {
        switch (mode) {

            case 1:
                titleText = getString(R.string.rename_list);
                buttonText = getString(R.string.text_rename);
                break;
            case 2:
                titleText = getString(R.string.add_list);
                buttonText = getString(R.string.text_add);
                break;
            case 0:
                titleText = getString(R.string.add_list);
                buttonText = getString(R.string.text_add);
                break;
        }
    }

    /**
     * Focus is requested at once, but the keyboard request waits 100 ms on the field's queue
     * because onCreateView runs before the field is attached to a shown window.
     */
    private void showKeyboard(Context context) {
        inputField.requestFocus();
        inputField.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputField, 0);
            }
        }, 100);
    }

    // 0-add, 1-rename, 2-add with words
    public void setMode(int mode) {
        this.mode = mode;
    }

    // set context to show keyboard
    public void setContext(Context context) {
        this.context = context;
    }

    public void setWordLists(List<WordItem> wordLists) {
        this.wordLists = wordLists;
    }


    public void setInitialText(String text) {
        this.initialText = text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // The texts must be resolved from the mode before the title and button are set below,
        // because getString needs the fragment to be attached and the defaults are empty strings.
        updateTexts();
        getDialog().getWindow().setTitle(titleText);
        TextView titleTextView = getDialog().findViewById(android.R.id.title);
        if (titleTextView != null) {
            titleTextView.setPadding(15, 15, 15, 15);
            titleTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        // Inflate the view
        View view = inflater.inflate(R.layout.add_wordlist_dialog, container, false);
        inputField = view.findViewById(R.id.editText);
        // Prefills the field, for example with the current name when renaming.
        inputField.setText(initialText);
        Button addBtn = (Button) view.findViewById(R.id.addBtn);
        addBtn.setText(buttonText);
        addBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (listener != null) {
                    String newListName = inputField.getText().toString();
                    // An empty name does nothing: no callback runs and the dialog stays open so
                    // the user can type.
                    if (!newListName.equals("")) {
                        switch (mode) {

                            case 1:
                                listener.onRename(newListName);

                                break;

                            case 0:

                                listener.onAdd(newListName);
                                break;
                            case 2:
                                // In mode 2 the new list name is sent together with the stored
                                // words and a copy flag of true.
                                listener.onAddWordsToList(newListName, true, wordLists);

                                break;
                        }
                        dismiss();
                    }


                } else {
                    // Without a listener the button acts as a plain close.
                    dismiss();
                }

            }
        });

        Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismiss();

            }
        });
        // Both conditions are required; focusOnShow alone does not raise the keyboard.
        if (context != null && focusOnShow) {
            showKeyboard(context);
        }
        return view;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        // Width is 300 dp when screenType is 0 and 400 dp otherwise, height wraps content, and the
        // window is centered on each resume.
        window.setLayout(AppSettings.screenType == 0 ? (int) AppSettings.dpToPx(300) : (int) AppSettings.dpToPx(400), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }


    public void setListener(WordListEditListener listener) {
        this.listener = listener;
    }

    public void setFocusOnShow(boolean focusOnShow) {
        this.focusOnShow = focusOnShow;
    }

    @Override
    public int show(FragmentTransaction manager, String tag) {
        return super.show(manager, tag);
    }


    public interface WordListEditListener {
        void onRename(String newListName);

        void onAdd(String listName);

        /**
         * Called only in mode 2; the boolean argument is always true from this dialog.
         */
        public void onAddWordsToList(String listName, boolean copyTheWords, List<WordItem> words);
    }
}
