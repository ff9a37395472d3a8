package com.dalvifen.dictbox;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.dalvifen.idictboxfa.R;
import com.googlecode.bribenor.stardict.StarDictTest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.RecordingWebView.class)
public class MainScreenTest {

    /** Keeps every URL a WebView is asked to load, javascript: calls included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    static String loaded(WebView view) {
        return String.join("\n", ((RecordingWebView) Shadow.extract(view)).urls);
    }

    static void installFruitDictionary() throws Exception {
        File dir = new File(DictionaryManager.extraDictDirFor(true));
        dir.mkdirs();
        StarDictTest.writeDict(dir, "fruit", false);
        DictionaryManager.getInstance().reloadDicts();
    }

    /** Types the word and presses Enter, then lets the meaning page finish loading. */
    static void search(MainActivity activity, String word) {
        EditText input = activity.findViewById(R.id.editTextInput);
        input.setText(word);
        activity.onKey(input, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        WebView page = activity.findViewById(R.id.webViewMeanings);
        ShadowWebView shadow = shadowOf(page);
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aTypedWordShowsItsMeaningAndLandsInHistory() throws Exception {
        installFruitDictionary();
        MainActivity activity = AppHost.launch().get();
        search(activity, "banana");
        WebView page = activity.findViewById(R.id.webViewMeanings);
        String loaded = loaded(page);
        assertTrue(loaded, loaded.contains("javascript:setMeaningContent(") && loaded.contains("Test Fruit") && loaded.contains(">yellow <"));
        assertTrue(WordListManager.getInstance().historyList.containsWord("banana"));
    }
}
