/*
 * Shows a dialog with one word and the start of its plain meaning, plus two buttons that report
 * the word to a listener and then close it. Callers set the word, listener and highlight flag
 * before showing the dialog, because onCreateView reads them while building the view. Each button
 * calls its listener method only when a listener was set, then dismisses. onResume gives the
 * window a fixed width and centres it.
 */
package com.dalvifen.dictbox.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.dictbox.Constants;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.idictboxfa.R;

public class WordReminderDialog extends DialogFragment {
    String tag = "WordReminderAlertDialog";
    String word = "";
    boolean highlighted = false;

    Button doneButton;
    Button rememberButton;
    TextView wordView;
    ReminderListener listener;

    /**
     * Both callbacks receive the dialog's word: the done button sends onDone and the memorized
     * button sends onRemember.
     */
    public interface ReminderListener {
        public void onDone(String word);
        public void onRemember(String word);
    }


    public void setWord(String word) {
        this.word = word;

    }

    public void setListener(ReminderListener listener) {

        this.listener = listener;
    }

    public void setHighlighted(boolean highlighted) {

        this.highlighted = highlighted;
    }


    public WordReminderDialog() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature must be requested before content is added, so the title is removed
        // before the layout is inflated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        TextView titlebuilder = (TextView) getDialog().findViewById(android.R.id.title);
        if (titlebuilder != null) {
            titlebuilder.setPadding(15, 15, 15, 15);
            titlebuilder.setGravity(Gravity.CENTER);

        }

        View v = inflater.inflate(R.layout.reminder_alert_dialog, container, false);
        wordView = (TextView) v.findViewById(R.id.tvWord);
        doneButton = (Button) v.findViewById(R.id.btnDone);
        rememberButton = (Button) v.findViewById(R.id.btnRemember);
        rememberButton.setText(getString(R.string.action_memorized) + " " + Constants.checkMarkText);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDone(word);
                }
                dismiss();
            }
        });
        rememberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRemember(word);
                }
                dismiss();

            }
        });
        wordView.setText(word);
        // A null or empty word skips the meaning lookup. A meaning longer than 100 characters is
        // cut to its first 99, so 150 characters become 99, while 100 or fewer are shown whole.
        if (word != null && word.length() > 0) {
            String simpleMeaning = DictionaryManager.getInstance().getPlainMeaning(word);
            if (simpleMeaning.length() > 100) {
                simpleMeaning = simpleMeaning.substring(0, 99);

            }

            TextView tvSimpleMeaning = v.findViewById(R.id.tvWordSimplyMeaning);
            tvSimpleMeaning.setText(simpleMeaning);

        }

        // Highlighted words are drawn in the remember text colour.
        if (highlighted) {
            wordView.setTextColor(getResources().getColor(R.color.remember_text_color));

        }
        return v;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        // Width is 400 dp converted to pixels, or 300 dp when screenType is 0; the height follows
        // the content.
        int width = (int) AppSettings.dpToPx(400F);
        if (AppSettings.screenType == 0) {
            width = (int) AppSettings.dpToPx(300F);
        }
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }
}
