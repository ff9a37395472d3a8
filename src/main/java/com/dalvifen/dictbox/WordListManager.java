/*
 * Keeps one shared manager for the word lists. Four default lists (History, Bookmarks, Notes,
 * Remembered) are stored as JSON files, and named lists have ListInfo entries in wordList that are
 * stored under "wordlist-info" in the app settings. The constructor copies legacy files, reads the
 * four default files with Gson using only @Expose fields, and puts them first in openLists. It
 * then loads each named list from the settings entries and merges the legacy default lists once.
 * getOrCreateList finds or creates lists by name, and saveAllNow writes every open list and then
 * the entries. The manager's own monitor guards copies and most changes of openLists and wordList,
 * while each WordList is saved under its own lock.
 */
package com.dalvifen.dictbox;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalvifen.dictbox.model.ListInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WordListManager {
    /**
     * Built lazily by getInstance, whose static lock keeps a second manager from being built.
     */
    static WordListManager instance;
    List<String> cachedNames = null;
    List<String> cachedKeys = null;
    /**
     * Cache for the "dbsHistory" and "dbsBookmark" lists; they are not in openLists, so saveAllNow
     * does not save them.
     */
    public ArrayList<WordList> loadedLists;

    /**
     * Returns null when the map has no creation date. Otherwise it returns a copy whose creation
     * date is replaced by "timestamp" in whole seconds: a parsed time of 1700000000999 ms becomes
     * 1700000000 as a Double, because the integer division drops the milliseconds.
     */
    public static Map withTimestamp(Map objoc){
        if (objoc.get(Constants.creationDateKey) == null){
            return null;
        }
        Map retDict = new HashMap<String, String>();
        retDict.putAll(objoc);
        Date dt = WordEntry.parseDate((String)objoc.get(Constants.creationDateKey));
        retDict.remove(Constants.creationDateKey);
        retDict.put("timestamp", new Double(dt.getTime()/1000L));
        return retDict;

    }
    /**
     * All four are non-null once the constructor ends, with the names set by setDefaultListNames.
     */
    public WordList historyList, bookmarksList, notesList, rememberedList;
    public class SaveWordListTask extends AsyncTask<Boolean, Void, String> {
        /**
         * True from onPreExecute until onPostExecute; both run on the main thread, while the save
         * itself runs in the background.
         */
        public boolean saving = false;

        @Override
        protected String doInBackground(Boolean... arg0) {
            // The first Boolean is handed to saveAllNow as its sortByFrequency argument.
            boolean force = arg0[0];
            saveAllNow(force);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            saving = false;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            saving = true;
        }
    }
    public static String getLegacyListPath(String fileName){
        // An empty name gives the folder itself with no trailing slash. getListPath("Notes.json")
        // gives the files dir plus "/lists/Notes.json"; the legacy path uses the package data dir
        // instead.
        if(fileName.length()>0){
            return DictBoxApp.getPackageDataDir()+"/lists/"+fileName;
        }else{
            return DictBoxApp.getPackageDataDir()+"/lists";
        }
    }
    public static String getListPath(String fileName){
        if(fileName.length()>0){
            return DictBoxApp.getFilesDirPath() +"/lists/"+fileName;
        }else{
            return DictBoxApp.getFilesDirPath() +"/lists";
        }
    }

    private static WordList readListFile(Gson gson, String path) throws IOException {
        // The reader is closed by try-with-resources; Gson returns null for an empty file, so
        // callers check for null.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return gson.fromJson(reader, WordList.class);
        }
    }

    private WordListManager() {
        // Legacy files are copied before anything is read, so copied named lists can be read by
        // loadOpenLists below.
        migrateLegacyFolder();
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // Each file is read in its own try, so one bad or missing file leaves only that list null,
        // to be replaced with an empty one below.
        try {

            historyList = readListFile(gson, getListPath("History.json"));
        }catch(Exception ex){
            ex.printStackTrace();
        }

        try {

            bookmarksList = readListFile(gson, getListPath("Bookmarks.json"));
        }catch(Exception ex){
            ex.printStackTrace();
        }


        try {


            notesList = readListFile(gson, getListPath("Notes.json"));
        }catch(Exception ex){
            ex.printStackTrace();
        }



        try {


            rememberedList = readListFile(gson, getListPath("Remembered.json"));


        }catch(Exception ex){
            ex.printStackTrace();
        }

        if (historyList == null){
            historyList = new WordList();
        }
        if (bookmarksList == null){
            bookmarksList = new WordList();
        }
        if (notesList == null){
            notesList = new WordList();
        }
        if (rememberedList == null){
            rememberedList = new WordList();
        }

        // Runs after the null checks so newly created empty lists get their names too; it also
        // overrides any names read from the files.
        setDefaultListNames();


        // The defaults go first and loadOpenLists appends the named lists after them;
        // migrateLegacyWordLists needs the default lists to exist.
        openLists = new ArrayList<WordList>();
        openLists.add(historyList);
        openLists.add(bookmarksList);
        openLists.add(notesList);
        openLists.add(rememberedList);
        loadOpenLists();
        migrateLegacyWordLists();

    }

    // Copies legacy named list files missing from the current lists folder until the conversion flag is set
    public static void migrateLegacyFolder(){
        try{
            // The flag is set only by migrateLegacyWordLists, which returns early without storage
            // permission. Until then the copy runs on each start, and the existence check below
            // keeps it from overwriting files.
            if (DictBoxApp.getSettingsJson().has("didlateconversion")) {
                return;
            }
            final File legacyFolder = new File(getLegacyListPath(""));
            if (legacyFolder.exists() && legacyFolder.isDirectory()){
                final File iFolder = new File(getListPath(""));
                try {

                    FileUtils.copyDirectory(legacyFolder, iFolder, new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            // Folders are accepted so the copy walks into them.
                            if (file.isDirectory()) {
                                return true;
                            }
                            // With the legacy folder ".../lists" and a file
                            // ".../lists/Verbs.json", relative is "/Verbs.json". The file is
                            // copied only if the current folder has no "/Verbs.json".
                            String relative = file.getPath().substring(legacyFolder.getPath().length());
                            // The four default lists are merged word by word in migrateLegacyWordLists.
                            if (relative.matches("/(History|Bookmarks|Notes|Remembered)\\.json")) {
                                return false;
                            }
                            return !new File(iFolder.getPath() + relative).exists();
                        }
                    });
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void saveWordListAsync(){
        // Runs on the calling thread; the entries are cloned under the lock so the settings write
        // happens without holding it.
        try {
            ArrayList<ListInfo> clonedWordList;
            synchronized (this) {
                clonedWordList = (ArrayList<ListInfo>)((ArrayList<ListInfo>) wordList).clone();
            }
            saveWordListInfo(clonedWordList);
        }catch(Exception ex){
            ex.printStackTrace();
        }


    }
    public void reloadWordList(){
        // Replaces the entries from settings without taking the lock; openLists is not changed.
        wordList = readWordListInfo();
    }

    public void removeOpenList(String name){
        WordList listToRemove = null;
        for(WordList wordList : openLists){
            // Matches fileName ignoring case, so "notes" also finds the default Notes list; only
            // the first match is removed.
            if (wordList.fileName.toUpperCase().equals(name.toUpperCase())){
                listToRemove = wordList;
                break;
            }
        }
        if (listToRemove != null){
            openLists.remove(listToRemove);
        }

    }
    public void removeWordListEntry(String s){
        synchronized (this) {
            int removingIndex = -1;
            for (int i = 0; i < wordList.size(); i++) {
                ListInfo listInfo = wordList.get(i);
                // Exact, case-sensitive match on fileName; only the first match goes, and no match
                // leaves the list unchanged.
                if (listInfo.fileName.equals(s)) {
                    removingIndex = i;
                    break;
                }

            }
            if (removingIndex >= 0) {
                wordList.remove(removingIndex);
            }
        }
    }
    public void saveDefaultLists(){
        try {
            // Writes all four defaults into the current lists folder, creating it first; one
            // failure skips the files after it.
            String legacyListPath = getListPath("");
            File legacyFolderPath = new File(legacyListPath);
            legacyFolderPath.mkdirs();


            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

            File historyFile = new File(legacyListPath + "/History.json");
            String historyJson = gson.toJson(historyList);
            FileUtils.writeStringToFile(historyFile, historyJson);

            File bookmarksFile = new File(legacyListPath + "/Bookmarks.json");
            String bookmarksJson = gson.toJson(bookmarksList);
            FileUtils.writeStringToFile(bookmarksFile, bookmarksJson);

            File notesFile = new File(legacyListPath + "/Notes.json");
            String notesJson = gson.toJson(notesList);
            FileUtils.writeStringToFile(notesFile, notesJson);

            File rememberedFile = new File(legacyListPath + "/Remembered.json");
            String rememberedJson = gson.toJson(rememberedList);
            FileUtils.writeStringToFile(rememberedFile, rememberedJson);

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    public void saveAll(boolean sortByFrequency) {
        // Always saves in the background through SaveWordListTask.
        saveAllWithMode(sortByFrequency, true);
    }

    public void saveAllWithMode(boolean sortByFrequency, boolean async) {
        if (async) {
            AppSettings.executeOnThreadPool(new SaveWordListTask(), new Boolean[]{sortByFrequency});
        }
        else {
            saveAllNow(sortByFrequency);
        }

    }
    public void saveNamedList(String name, WordList wordList){
        try {
            String listPath = getListPath("");
            File folderPath = new File(listPath);
            folderPath.mkdirs();


            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

            try {


                // The file is named after name plus ".json" in the lists folder, replacing any
                // existing one.
                File file = new File(listPath + "/"+name+".json");

                String json = gson.toJson(wordList);
                FileUtils.writeStringToFile(file, json);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


    public void saveWordListInfo(List<ListInfo> clonedWordList){
        // The whole "wordlist-info" array is rebuilt from each entry's json and replaces the old
        // value before the settings are saved.
        JSONArray listInfo = new JSONArray();
        for(int i=0;i<clonedWordList.size();i++){
            ListInfo info = clonedWordList.get(i);
            listInfo.put(info.json);

        }
        try {
            JSONObject settings = DictBoxApp.getSettingsJson();
            settings.put("wordlist-info", listInfo);
            DictBoxApp.saveSettings();


        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public static synchronized WordListManager getInstance() {
        if (instance == null) {
            instance = new WordListManager();
        }
        return instance;

    }

    public void addToHistory(String s) {
        // The history file is written on every call.
        historyList.logWord(s);
        historyList.save(true);
    }
    public void addWordList(String s){
        // Removing any entry with the same file name first keeps the entries free of duplicates;
        // the new entry is added at the end.
        removeWordListEntry(s);
        synchronized (this) {

            ListInfo listInfo = new ListInfo(s, s, 2);
            wordList.add(listInfo);
        }
    }

    public String stripJsonExtension(String s){
        // Removes every ".json" in the string, not only a trailing one: "a.json.json" becomes "a".
        return s.replace(".json", "");
    }

    void emptyAndRemoveList(WordList listInfo){
        // Words are removed one at a time from index 0, each under the list's lock, so other
        // threads can take the lock between removals. beginGroup and endGroup bracket the whole
        // run.
        listInfo.beginGroup();
        while (true){
            synchronized (listInfo) {
                if (listInfo.words.size() == 0){
                    break;
                }
                listInfo.removeWordAtIndex(0);
            }

        }
        listInfo.endGroup();

        // This takes the manager's lock again, even though removeWordListEntry already locks it.
        // Java locks are reentrant, so this cannot deadlock.
        synchronized (this) {
            // The entry is looked up by the list's name, and the list's file is left on disk.
            removeWordListEntry(listInfo.name);
        }
        openLists.remove(listInfo);


    }

    public void deleteList(String s){
        // A name with no list gets one created and saved first, which is then emptied and removed.
        WordList listInfo = getOrCreateList(s);
        synchronized (listInfo.words) {
            // Entries are removed while walking a clone, so the removals don't disturb the loop.
            ArrayList wordItemsClone = (ArrayList) ((ArrayList) listInfo.words).clone();
            listInfo.beginGroup();
            for (int i = 0; i < wordItemsClone.size(); i++) {
                WordItem we = (WordItem) wordItemsClone.get(i);
                listInfo.removeWordEntries(we.getWord(), true);

            }
            listInfo.endGroup();
        }
        removeOpenList(s);
        removeWordListEntry(s);
        saveWordListAsync();
        // The file is deleted last; deleteQuietly does not throw if it is missing.
        String historyPath = getListPath("")+"/"+s+".json";
        File historyFile = new File(historyPath);
        FileUtils.deleteQuietly(historyFile);
    }
    public void saveAllNow(boolean sortByFrequency){

        // One exception stops the remaining list saves and the entry write; it is only printed.
        try {
            List<WordList> clonedOpenLists;
            // Both lists are cloned under the manager lock and saved outside it, so slow file
            // writes don't block callers that add lists; each list is saved under its own lock.
            synchronized (this){
                clonedOpenLists = (ArrayList<WordList>) ((ArrayList<WordList>) openLists).clone();
            }

            for (WordList wordList : clonedOpenLists) {
                if (wordList != null) {
                    synchronized (wordList) {
                        wordList.save(sortByFrequency);
                    }
                }
            }

            ArrayList<ListInfo> clonedWordList;
            synchronized (this) {
                clonedWordList = (ArrayList<ListInfo>)((ArrayList<ListInfo>) wordList).clone();
            }
            saveWordListInfo(clonedWordList);

        }catch(Exception ex){
            ex.printStackTrace();
        }
        Log.d("text", "Save Word List");

    }






    public ArrayList<WordList> openLists;

    public List<WordList> getAllLists(){
        List<WordList> allLists = new ArrayList<>();
        // The four defaults come first, then one list per entry; getOrCreateList creates the list
        // for any entry that is not open.
        allLists.add(historyList);
        allLists.add(bookmarksList);
        allLists.add(notesList);
        allLists.add(rememberedList);
        // Iterating a copy matters because getOrCreateList adds to wordList when it creates a
        // list.
        List<ListInfo> rawLists = new ArrayList<>(getWordList());
        for(ListInfo rawList : rawLists){
            WordList loadedList = getOrCreateList(rawList.fileName);
            allLists.add(loadedList);
        }
        return allLists;
    }



    public WordList loadList(String name){
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        WordList retList = null;
        try {

            // Falls back to an unnamed empty list; loadListOrNew below gives the fallback the
            // requested name instead.
            retList = readListFile(gson, getListPath(name+".json"));
        }catch(Exception ex){
            ex.printStackTrace();
        }
        if (retList == null){
            retList = new WordList();
        }

        return retList;

    }
    public WordList loadListOrNew(String name){
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        WordList retList = null;
        try {

            retList = readListFile(gson, getListPath(name+".json"));
        }catch(Exception ex){
            ex.printStackTrace();
        }
        if (retList == null){
            retList = new WordList(name);
        }

        return retList;

    }
    public List<String> getPreListNames(){
        List<String> combinedList = new ArrayList<>();
        AssetManager assets = DictBoxApp.getInstance().getAssets();
        String folder = "pre_lists";
        try {
            // AssetManager.list returns the entries' names inside "pre_lists" without the folder;
            // the result is empty when the folder is missing or listing fails.
            String[] filesList = assets.list(folder);
            if (filesList != null) {
                for (String path : filesList) {
                    combinedList.add(path);
                }
            }
        }catch(IOException ex){
            ex.printStackTrace();
        }
        return combinedList;

    }
    /**
     * The name already includes the "pre_lists/" prefix that getOrCreateList matched on. The
     * stream is closed once read.
     */
    private WordList loadPreList(String name){
        // Each call reads the asset again; the result is neither cached nor added to openLists.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        WordList retList = null;
        InputStream is = null;
        try {
            AssetManager assetManager = DictBoxApp.getInstance().getAssets();
            is = assetManager.open(name+".json");
            retList = gson.fromJson(new BufferedReader(new InputStreamReader(is, "UTF-8")), WordList.class);
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            IOUtils.closeQuietly(is);
        }
        // A missing or unreadable asset yields an empty unnamed list.
        if (retList == null){
            retList = new WordList();
        }

        return retList;

    }

    public List<ListInfo> readWordListInfo(){
        List<ListInfo> retList = new ArrayList<>();
        // A missing or malformed "wordlist-info" key yields an empty array, so the result is then
        // empty.
        JSONArray loadedWordListInfo = getWordListInfoJson();
        for(int i=0;i<loadedWordListInfo.length();i++){
            JSONObject json = (JSONObject)loadedWordListInfo.opt(i);
            ListInfo origInfo = new ListInfo(json);

            retList.add(origInfo);

        }
        return retList;

    }
    /**
     * Null until loadOpenLists runs in the constructor; most changes to it are made under the
     * manager's lock.
     */
    public List<ListInfo> wordList;
    public WordList getOrCreateList(String listName){

        // Lookup order is the two special names, then the "pre_lists/" prefix, then open lists by
        // matchesName, and only then a new list.
        if (listName.equals("dbsHistory")){
            return getSpecialList(listName);
        }
        if (listName.equals("dbsBookmark")){
            return getSpecialList(listName);
        }
        if (listName.startsWith("pre_lists/")){
            return loadPreList(listName);
        }
        for(WordList wordList : openLists) {
            if (wordList.matchesName(listName)) {
                return wordList;

            }
        }
        // A new list is added to openLists and given an entry under the lock, its file is written,
        // and the entries are saved to settings.
        WordList newWordList = new WordList(listName);
        synchronized (this) {
            openLists.add(newWordList);
            ListInfo listInfo = new ListInfo(listName, listName, 2);
            wordList.add(listInfo);
        }
        newWordList.save(true);
        saveWordListAsync();
        return newWordList;
    }
    public WordList getSpecialList(String listName){
        // Created on first use; the search and add are not under any lock.
        if (loadedLists == null){
            loadedLists = new ArrayList<>();
        }


        for(WordList wordList : loadedLists) {
            if (wordList.matchesName(listName)) {
                return wordList;

            }
        }
        WordList newWordList = loadListOrNew(listName);
        loadedLists.add(newWordList);
        // Saved right after loading or creating, so its file exists from first use.
        newWordList.save(true);
        return newWordList;

    }


    public List<ListInfo> getWordList(){
        // Before loading, a fresh empty list is returned, and additions to it are not kept.
        if (wordList != null) {
            return wordList;
        }
        return new ArrayList<>();
    }


    public JSONArray getWordListInfoJson(){
        try {
            // getJSONArray throws when the key is missing or not an array, and that case returns
            // an empty array.
            JSONArray settWordListInfo = DictBoxApp.getSettingsJson().getJSONArray("wordlist-info");


            return settWordListInfo;
        }catch(Exception e){
            e.printStackTrace();
            return new JSONArray();

        }

    }
    void setDefaultListNames(){
        historyList.fileName = "History";
        historyList.name = "History";
        bookmarksList.name = "Bookmarks";
        bookmarksList.fileName = "Bookmarks";
        notesList.name = "Notes";
        notesList.fileName = "Notes";
        rememberedList.name = "Remembered";
        rememberedList.fileName = "Remembered";
    }

    public void migrateLegacyWordLists(){
        // Runs only with write permission and only until the flag is set; without permission it
        // returns before setting the flag.
        if (!DictBoxApp.getInstance().hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")){
            return;
        }
        if (DictBoxApp.getSettingsJson().has("didlateconversion")) {
            return;
        }
        try {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            // Each legacy file is merged in its own try, and each of its words is passed to
            // incrementWord on the matching current default list.
            try {

                WordList wordList = readListFile(gson, getLegacyListPath("History.json"));
                for(WordEntry we : wordList.words){

                    historyList.incrementWord(we.word);

                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
            try {

                WordList wordList = readListFile(gson, getLegacyListPath("Bookmarks.json"));
                for(WordEntry we : wordList.words){

                    bookmarksList.incrementWord(we.word);

                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
            try {

                WordList wordList = readListFile(gson, getLegacyListPath("Notes.json"));
                for(WordEntry we : wordList.words){

                    notesList.incrementWord(we.word);

                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
            try {

                WordList wordList = readListFile(gson, getLegacyListPath("Remembered.json"));
                for(WordEntry we : wordList.words){

                    rememberedList.incrementWord(we.word);

                }
            }catch(Exception ex){
                ex.printStackTrace();
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }

        // The defaults are written even if some legacy files failed, and the flag then stops this
        // method and migrateLegacyFolder from running again.
        saveDefaultLists();

        DictBoxApp.putSetting("didlateconversion", "x");
        DictBoxApp.saveSettings();
    }


    WordList copyListAs(WordList copyFromList, String newName){
        WordList newWordList = new WordList(newName);
        newWordList.beginGroup();
        List<WordEntry> wordEntries;
        // Entries are cloned under the source list's lock, so the copy loop runs without holding
        // it.
        synchronized (copyFromList) {
            wordEntries = (ArrayList<WordEntry>) ((ArrayList<WordEntry>) copyFromList.words).clone();
        }
        for(WordEntry wordEntry : wordEntries){
            Map data = new HashMap();
            data.putAll(wordEntry.toMap());
            // The word is passed to logWordAt separately, and the map goes in without its word and
            // creation date keys.
            data.remove("word");
            data.remove(Constants.creationDateKey);
            newWordList.logWordAt(wordEntry.getWord(), null, false, true, data, new HashMap<>());
        }
        newWordList.endGroup();
        // The copy is saved but not added to openLists or wordList.
        newWordList.save(true);
        return newWordList;
    }


    public WordList findOpenList(String s){
        // Returns null when no open list matches; unlike getOrCreateList, it never creates one.
        for(WordList wordList : openLists){
            if (wordList.matchesName(s)){
                return wordList;
            }
        }
        return null;
    }

    public WordList renameList(WordList wordList, String newName){
        // The copy is made before the original is emptied, so its entries are taken while still
        // present.
        WordList newWordList = copyListAs(wordList, newName);
        if (newWordList != null){
            emptyAndRemoveList(wordList);
        }
        return newWordList;
    }
    public void loadOpenLists(){
        // Appends to openLists without clearing it, so it relies on being called once, after the
        // defaults are added.
        wordList = readWordListInfo();
        for(ListInfo item : wordList){
            WordList wordList = loadListOrNew(item.fileName);
            openLists.add(wordList);
        }
    }
}
