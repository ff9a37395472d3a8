/*
 * Tests DictionaryManager and WordListManager directly, with no screens, after Robolectric has
 * started the app. installTwoDictionaries writes two small StarDict dictionaries into the extra
 * dictionary folder and reloads the manager, and the tests then check lookup order, moving,
 * disabling, deleting, suggestions, bundled assets, word-list persistence and the premium default.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.googlecode.bribenor.stardict.StarDictTest;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app core under the manifest's Application (DictBoxApp), as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryCoreTest {

    static DictionaryManager installTwoDictionaries() throws Exception {
        // After the reload the manager picks the dictionaries up from this folder, and mkdirs
        // makes sure it exists before the files are written.
        File dir = new File(DictionaryManager.extraDictDirFor(true));
        dir.mkdirs();
        StarDictTest.writeDict(dir, "fruit", false);
        StarDictTest.writeDict(dir, "fruitdz", true);
        DictionaryManager manager = DictionaryManager.getInstance();
        // The manager sees the new files only after this reload.
        manager.reloadDicts();
        return manager;
    }

    @Test
    public void installedDictionariesAnswerInTheirOrderSkippingDisabledAndDeletedOnes() throws Exception {
        DictionaryManager manager = installTwoDictionaries();
        DefinitionNode first = manager.lookup("apple");
        assertEquals("a round fruit\nof a tree", first.body);
        // The test does not fix which of the two answers first, so the other id is worked out from
        // the lookup result.
        String other = first.source.l().equals("fruit") ? "fruitdz" : "fruit";

        // Moving a dictionary to the top must change both what lookup returns and the entry at
        // position 0 of getDicts.
        manager.moveDictToTop(other);
        assertEquals(other, manager.lookup("apple").source.l());
        assertEquals(other, manager.getDicts().get(0).l());

        // The manager screen's switch turned off calls setDisabled(true).
        manager.findDict(other).setDisabled(true);
        assertTrue(manager.isDisabled(other));
        assertEquals(first.source.l(), manager.lookup("apple").source.l());
        // The disabled flag has to survive a reload of the dictionary list.
        manager.reloadDicts();
        assertEquals("stays disabled after a reload", first.source.l(), manager.lookup("apple").source.l());

        // The remaining dictionary is still disabled, so once this one is deleted "apple" has no
        // answer at all.
        manager.deleteDict(first.source.l());
        assertNull(manager.findDict(first.source.l()));
        assertTrue("the other dictionary's files stay", new File(DictionaryManager.extraDictDirFor(true), other + ".idx").exists());
        assertFalse(new File(DictionaryManager.extraDictDirFor(true), first.source.l() + ".idx").exists());
        assertNull(manager.lookup("apple"));
    }

    @Test
    public void suggestionsComeFromEnabledDictionariesAndHistory() throws Exception {
        DictionaryManager manager = installTwoDictionaries();
        WordListManager.getInstance().addToHistory("bandwidth");
        List<WordItem2> suggestions = manager.suggestWords("ban", null);
        StringBuilder words = new StringBuilder();
        for (WordItem2 item : suggestions) {
            words.append(item.getWord()).append(',');
        }
        assertTrue(words.toString(), words.toString().contains("banana,"));
        assertTrue(words.toString(), words.toString().contains("bandwidth,"));
        assertFalse(words.toString(), words.toString().contains("apple"));
    }

    @Test
    public void bundledDictionariesInstallFromAssets() {
        // Copies the dictionaries shipped in the app's assets, and the reload that follows makes
        // basic_en answer "dictionary".
        DictionaryManager.installDictsFromAssets(DictBoxApp.getInstance(), null, true);
        DictionaryManager.getInstance().reloadDicts();
        DefinitionNode node = DictionaryManager.getInstance().lookup("dictionary");
        assertNotNull(node);
        assertEquals("basic_en", node.source.l());
    }

    @Test
    public void wordListsSurviveARestart() throws Exception {
        WordListManager lists = WordListManager.getInstance();
        lists.addToHistory("apple");
        lists.bookmarksList.logWord("banana");
        lists.bookmarksList.save(true);
        WordList custom = lists.getOrCreateList("Fruits");
        custom.logWord("cherry");
        custom.save(true);
        // Every list is written out before the manager is dropped.
        lists.saveAllNow(false);

        // Clearing the private static instance by reflection stands for a restart: the next
        // getInstance builds a new manager that can know the words only from what was saved.
        Field instance = WordListManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        WordListManager reloaded = WordListManager.getInstance();
        assertTrue(reloaded.historyList.containsWord("apple"));
        assertTrue(reloaded.bookmarksList.containsWord("banana"));
        assertTrue(reloaded.getOrCreateList("Fruits").containsWord("cherry"));
    }

    @Test
    public void premiumGateIsClosedByDefault() {
        // A fresh app reports neither an upgrade nor premium.
        assertFalse(DictBoxApp.isUpgraded());
        assertFalse(DictBoxApp.getInstance().getBillingHelper().isPremium());
    }
}
