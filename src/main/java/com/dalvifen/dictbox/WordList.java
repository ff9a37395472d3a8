/*
 * Keeps an ordered in-memory list of WordEntry records and saves it as JSON through save. The log
 * methods and removeWordAt announce changes as maps posted on the EventBus. Most mutators
 * synchronize on the instance, while groupDepth and the queued actions use groupActionLockKey, and
 * date formatting locks timestampFormat. Callers bracket a batch with beginGroup and endGroup:
 * while groupDepth is nonzero, notifying changes are queued, and endGroup posts them together in
 * one event. The log, import and removeWordAt paths set dirty, and save(false) writes only when
 * dirty is set.
 */
package com.dalvifen.dictbox;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalvifen.dictbox.model.DownloadEvent;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WordList {

   /**
    * Serialized under the key list, and its order matters: re-logged words are appended at the
    * end, and the overflow check trims index 0.
    */
   @Expose
  @SerializedName("list")
  public List<WordEntry> words = new ArrayList<>();
  @Expose
  @SerializedName("name")
    public String name = "";
    @Expose
    @SerializedName("file-name")
    public String fileName = "";
    /**
     * Set by the log and import paths and by removeWordAt, and cleared by save before it writes.
     */
    public boolean dirty;
    /**
     * Count of open beginGroup calls; while it is nonzero, notifying changes go into groupActions
     * instead of being posted.
     */
    public int groupDepth;
    /**
     * String literals are interned, so every WordList instance locks this same monitor in save,
     * and saves of all lists run one at a time.
     */
    String lockKey = "lock";
    /**
     * Also an interned literal, so all instances share it; it guards groupDepth and groupActions.
     */
    String groupActionLockKey = "lock_group_action_list";
 /**
  * Pending action maps, each with word_action and word-info keys, that endGroup posts together.
  */
 public   List<Map> groupActions = new ArrayList<>();
    /**
     * SimpleDateFormat is not thread-safe, so both formatters are used only inside
     * synchronized(timestampFormat).
     */
    SimpleDateFormat timestampFormat;
    SimpleDateFormat millisTimestampFormat;
 public    WordList() {
        timestampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        millisTimestampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
    }

    /**
     * The file name is set to the list name, so save writes name.json.
     */
    public WordList(String name) {
        this.name = name;
        fileName = name;
        timestampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        millisTimestampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
    }

    /**
     * Returns early when nothing changed and force is false; otherwise writes the list to
     * fileName.json inside the directory from WordListManager.getListPath.
     */
    public void save(boolean force) {
        synchronized (lockKey) {

            if (!dirty && !force) {
                return;
            }
            // Cleared before the write, and exceptions below are only printed, so a failed write
            // is not retried by a later unforced save.
            dirty = false;
            try {
                String path = WordListManager.getListPath("");
                new File(path).mkdirs();
                // Entries inside the map are serialized with only their @Expose fields.
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                path += "/" + fileName + ".json";
                Map objectMap = new HashMap();
                synchronized (this) {
                    objectMap.put("name", name);
                    objectMap.put("file-name", fileName);
                    // Copying the list under the instance lock gives Gson a snapshot, so
                    // serialization runs outside the lock without seeing concurrent adds or
                    // removes.
                    objectMap.put("list", new ArrayList<>(words));
                }
                String str = gson.toJson(objectMap);

                Log.d("WordList", "saveWithForcing:path-" + path);
                FileUtils.writeStringToFile(new File(path), str);

            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }

    }

    public int getWordCount() {
        return words.size();

    }

    /**
     * Compares names ignoring case, and the list named exactly Bookmarks also matches Starred in
     * any case, e.g. starred matches Bookmarks.
     */
    boolean matchesName(String name2) {
        if(name2 == null) {
            return false;
        }
        if(name.toUpperCase().equals(name2.toUpperCase())) {
            return true;
        }
        if(name2.toUpperCase().equals("STARRED") && name.equals("Bookmarks")) {
            return true;
        }
        return false;
    }
    /**
     * Shows Bookmarks as Starred, the same alias matchesName accepts; name itself is unchanged.
     */
    String getDisplayName() {
        if(name.equals("Bookmarks")) {
            return "Starred";
        }
        return name;
    }
    /**
     * Case-sensitive linear scan that returns the first entry whose word field equals word, or
     * null.
     */
    public WordEntry findWordByKey(String word) {
        for(int i = 0; i < words.size();i++) {
            if(word.equals(words.get(i).word)) {
                return words.get(i);
            }
        }
        return null;
    }
    /**
     * Takes its index from indexOfWord under the instance lock and returns null when there is no
     * match.
     */
    WordEntry findWord(String word, boolean sensitive) {
        synchronized (this) {
            int index = indexOfWord(word, sensitive);
            if (index > -1) {
                WordEntry wordEntry = (WordEntry) words.get(index);
                return wordEntry;
            }
            return null;
        }
    }

 /**
  * Moves the word to the end with its count raised by one, e.g. a stored count of 3 becomes 4,
  * while a new word starts at 1. The old entry is replaced by a fresh one, so none of its fields
  * except count carry over. Matching goes through WordEntry's equals via indexOf, and an empty
  * word does nothing.
  */
 public    void recordWord(String word, String notes) {
        synchronized (this) {
            if (word.length() > 0) {

                int index = -1;
                WordEntry wordEntry = new WordEntry(word);
                wordEntry.notes = notes;
                index = words.indexOf(wordEntry);

                int count = 1;

                if (index >= 0) {
                    count = 1 + words.get(index).count;
                    words.remove(index);

                }
                wordEntry.count = count;
                words.add(wordEntry);
                return;

            }
        }

    }

   /**
    * Returns true when it stores something, and a new word is appended with count 1. For an
    * existing match, bingTrans replaces it with the new entry at the end with count + 1, and
    * imageSearch does the same but keeps old non-empty notes. With neither flag the list is left
    * as is and false is returned.
    */
   public   boolean addOrUpdateWord(String word, String meaning, String notes, String fromLang, String toLang, boolean bingTrans, boolean imageSearch) {
        synchronized (this) {
            if (word.length() <= 0) {
                return false;
            }
            int index = -1;
            WordEntry wordEntry = new WordEntry(word);
            wordEntry.meaning = meaning;
            wordEntry.notes = notes;
            if (imageSearch) {
                // With imageSearch the meaning is stored in bingTrans as well.
                wordEntry.bingTrans = meaning;
            }
            wordEntry.sourceLang = fromLang;
            wordEntry.destLang = toLang;
            index = words.indexOf(wordEntry);
            int count = 1;
            if (index < 0) {
                wordEntry.count = count;
                words.add(wordEntry);
                return true;
            }
            WordEntry existing = this.words.get(index);
            count = existing.count + 1;

            if (bingTrans) {
                words.remove(index);
                wordEntry.count = count;
                words.add(wordEntry);
                return true;
            } else if (imageSearch) {
                // keep the notes already stored for this word
                if (existing.getNotes().length() > 0) {
                    wordEntry.notes = existing.notes;
                }
                words.remove(index);
                wordEntry.count = count;
                words.add(wordEntry);
                return true;
            }
            return false;
        }

    }

 /**
  * Appends a fresh entry only when indexOf finds no equal one; an existing entry keeps its
  * position and fields.
  */
 public    void addWordIfAbsent(String word) {
        synchronized (this) {
            if (word.length() > 0) {
                int index = -1;
                WordEntry wordEntry = new WordEntry(word);
                index = words.indexOf(wordEntry);

                if (index >= 0) {
                    return;
                }
                words.add(wordEntry);
                return;

            }
        }

    }

  /**
   * Same move-to-end step as recordWord, raising the count by one, but without setting notes.
   */
  public  void incrementWord(String word) {
        if (word.length() > 0) {
            int index = -1;
            WordEntry wordEntry = new WordEntry(word);
            index = words.indexOf(wordEntry);
            int count = 1;
            if (index >= 0) {
                count = 1 + words.get(index).count;
                words.remove(index);
            }
            wordEntry.count = count;
            words.add(wordEntry);

        }

    }

  public  void logWord(String word) {
        // Uses the current time, no increment and notify false, so the add is posted at once even
        // inside a group.
        logWordAt(word, null, false, false, new HashMap(), new HashMap());
    }

  /**
   * Replaces any entry for word with a new one appended at the end, reports the add, and trims the
   * list once it passes 40000 entries. The count starts from the first exact match: a stored c
   * gives c + 1 (a stored 0 gives 2), and no match gives 0. Then increment adds 1, or else a count
   * attribute replaces the value. Example: a stored 3 with increment gives 5.
   */
  public  void logWordAt(String word, Date time, boolean increment, boolean notify, Map attributes, Map actions) {
        if (word == null || word.length() <= 0) {
            return;
        }
        if (time == null) {
            time = new Date();
        }
        String creationDate;
        String creationDateExt;
        synchronized (timestampFormat) {
            creationDate = timestampFormat.format(time);
            creationDateExt = millisTimestampFormat.format(time);
        }
        int count = 0;

        WordEntry wordEntry = findWord(word, true);
        if (wordEntry != null) {
            count = wordEntry.count + 1;
            if (count == 1) {
                count = 2;
            }
        }
        if (increment) {
            count++;
        } else if (attributes.get("count") != null) {
            count = AppSettings.toInt(attributes.get("count"));
        }
        // Notes come only from attributes, so logging without a notes value leaves the new entry
        // with empty notes.
        String notes = "";
        if (attributes.get("notes") != null) {
            notes = (String) attributes.get("notes");
        }
        // Removal goes first and fills actions with the removed entry's data; the add action
        // below carries it, with its own word-info and action set last.
        removeFirstWord(word, actions);

        Map newAttrs;
        // word-info gets count only when it is positive; attributes are merged after it and can
        // overwrite word, the date and count.
        if (count > 0) {
            newAttrs = new HashMap();
            newAttrs.put("word", word);
            newAttrs.put(Constants.creationDateKey, creationDate);
            newAttrs.put("count", Integer.valueOf(count));
        } else {
            newAttrs = new HashMap();
            newAttrs.put("word", word);
            newAttrs.put(Constants.creationDateKey, creationDate);
        }
        newAttrs.putAll(attributes);


        wordEntry = new WordEntry(word);
        wordEntry.creationDate = creationDate;
        wordEntry.creationDateExt = creationDateExt;
        // The stored entry never has a count below 1, even when the reported word-info leaves
        // count out.
        if (count <= 0) {
            count = 1;
        }
        wordEntry.count = count;
        wordEntry.notes = notes;

        synchronized (this) {
            Log.d("text", "mWordCount:" + wordEntry.getWord() + "-" + wordEntry.getCount());
            words.add(wordEntry);
        }

        dirty = true;
           Map actionInfo = new HashMap();
          actionInfo.putAll(actions);
          actionInfo.put("word-info", newAttrs);
         actionInfo.put("word_action",Constants.addAction);
      // Only notifying calls are queued while a group is open; with notify false the change is
      // posted at once even inside a group.
      if (this.groupDepth!= 0 && notify) {
          synchronized (groupActionLockKey) {
              groupActions.add(actionInfo);
          }
     }else {
           // Event with one action: payload word-actions holds a one-element list, and sender is
           // this list.
           DownloadEvent event = new DownloadEvent(Constants.wordListChangedNotification);
            List actionInfoList = new ArrayList();
  actionInfoList.add(actionInfo);
            Map payload = new HashMap();
            payload.put("word-actions", actionInfoList);
            event.payload = payload;
            event.sender = this;
            EventBus.getDefault().post(event);
        }

        // drop the oldest entry once the list grows past its cap
        boolean overflow = false;
        synchronized (this) {
            if (words.size() > 40000) {
              overflow = true;
            }
        }
        if (overflow) {

            // removeWordAt reports the trimmed oldest entry as well, using the caller's notify.
            removeWordAt(0, null, notify);
        }

    }



    /**
     * Same flow as logWordAt, except that the new entry also stores meaning.
     */
    public void logWordEntry(String word, String meaning, Date time, boolean increment, boolean notify, Map attributes, Map actions) {
        if (word == null || word.length() <= 0) {
            return;
        }
        if (time == null) {
            time = new Date();
        }
        String creationDate;
        String creationDateExt;
        synchronized (timestampFormat) {
            creationDate = timestampFormat.format(time);
            creationDateExt = millisTimestampFormat.format(time);
        }
        int count = 0;

        WordEntry wordEntry = findWord(word, true);
        if (wordEntry != null) {
            count = wordEntry.count + 1;
            if (count == 1) {
                count = 2;
            }
        }
        if (increment) {
            count++;
        } else if (attributes.get("count") != null) {
            count = AppSettings.toInt(attributes.get("count"));
        }
        String notes = "";
        if (attributes.get("notes") != null) {
            notes = (String) attributes.get("notes");
        }
        // Any earlier entry for word is removed and reported before the new one is appended.
        removeFirstWord(word, actions);


        Map newAttrs;
        if (count > 0) {
            newAttrs = new HashMap();
            newAttrs.put("word", word);
            newAttrs.put(Constants.creationDateKey, creationDate);
            newAttrs.put("count", Integer.valueOf(count));
        } else {
            newAttrs = new HashMap();
            newAttrs.put("word", word);
            newAttrs.put(Constants.creationDateKey, creationDate);
        }
        newAttrs.putAll(attributes);
        wordEntry = new WordEntry(word);
        wordEntry.meaning = meaning;
        wordEntry.creationDate = creationDate;
        wordEntry.creationDateExt = creationDateExt;
        if (count <= 0) {
            count = 1;
        }
        wordEntry.count = count;
        wordEntry.notes = notes;
        synchronized (this) {
            Log.d("text", "mWordCount:" + wordEntry.getWord() + "-" + wordEntry.getCount());
            words.add(wordEntry);
        }


        dirty = true;
        Map actionInfo = new HashMap();
        actionInfo.putAll(actions);
        actionInfo.put("word-info", newAttrs);
        actionInfo.put("word_action",Constants.addAction);
        if (this.groupDepth!= 0 && notify) {
            synchronized (groupActionLockKey) {
                groupActions.add(actionInfo);
            }
        }
        else {
            DownloadEvent event = new DownloadEvent(Constants.wordListChangedNotification);
            List actionInfoList = new ArrayList();
            actionInfoList.add(actionInfo);
            Map payload = new HashMap();
            payload.put("word-actions", actionInfoList);
            event.payload = payload;
            event.sender = this;
            EventBus.getDefault().post(event);
        }


        boolean overflow = false;
        synchronized (this) {
            if (words.size() > 40000) {
                overflow = true;
            }
        }
        if (overflow) {

            removeWordAt(0, null, notify);
        }

    }

    public void logWordFor(String word, String meaning, boolean notify) {

        // Logs at the current time with no increment and no extra attributes.
        logWordEntry(word, meaning, null, false, notify, new HashMap(), new HashMap());

    }
    /**
     * Like logWordAt, but the stored count is kept as is with no +1, the final count may be 0, and
     * the add is neither reported nor trimmed. The removal of an earlier entry is still reported
     * through removeFirstWord. Example: a stored 3 with increment gives 4; no match and no
     * attributes gives 0.
     */
    public void importWord(String word, Date time, boolean increment, boolean notify, Map attributes, Map actions) {
        if (word == null || word.length() <= 0) {
            return;
        }
        if (time == null) {
            time = new Date();
        }
        String creationDate;
        String creationDateExt;
        synchronized (timestampFormat) {
            creationDate = timestampFormat.format(time);
            creationDateExt = millisTimestampFormat.format(time);
        }

        int count = 0;

        WordEntry wordEntry = findWord(word, true);
        if (wordEntry != null) {
            count = wordEntry.count;
        }
        if (increment) {
            count++;
        } else if (attributes.get("count") != null) {
            count = AppSettings.toInt(attributes.get("count"));
        }
        String notes = "";
        if (attributes.get("notes") != null) {
            notes = (String) attributes.get("notes");
        }
        removeFirstWord(word, actions);
        wordEntry = new WordEntry(word);
        wordEntry.creationDate = creationDate;
        wordEntry.creationDateExt = creationDateExt;
        wordEntry.count = count;
        wordEntry.notes = notes;
        synchronized (this) {

            words.add(wordEntry);
        }
        dirty = true;

    }
    /**
     * Each call needs a matching endGroup, and groups nest: two begins need two ends before
     * groupDepth is back to zero.
     */
    public void beginGroup() {
        synchronized (this.groupActionLockKey){
            this.groupDepth++;
        }
    }

    /**
     * Matches through WordEntry's equals on a probe with only the word set; containsWordEntry also
     * sets both languages.
     */
    public boolean containsWord(String word) {
        WordEntry entry = new WordEntry(word);
        return words.contains(entry);

    }

    /**
     * Builds a probe with the word and both languages and tests it with indexOf, so the match
     * follows WordEntry's equals.
     */
    public boolean containsWordEntry(String word, String fromLang, String toLang) {
        if (word.length() < 0) {
            return false;
        }
        WordEntry entry = new WordEntry(word);
        entry.sourceLang = fromLang;
        entry.destLang = toLang;
        return words.indexOf(entry) >= 0;

    }

    /**
     * Lowers the depth, resetting it to 0 after an unmatched call, then posts every queued action
     * in one event. The queue is flushed on each call, inner ends of nested groups included, and
     * nothing is posted when it is empty.
     */
    public void endGroup() {
        int depth;
        synchronized (this.groupActionLockKey){
            depth = --this.groupDepth;
        }
        if (depth < 0) {
            Log.d("text","ERROR: too many end group call....");
            this.groupDepth = 0;
        }
        List copyOfGroupActions = null;
        synchronized (groupActionLockKey){
            if(groupActions.size() > 0) {
                // Cloning and then clearing under the lock gives the posted event its own list, so
                // actions queued later cannot appear in it.
                copyOfGroupActions = (ArrayList)((ArrayList) groupActions).clone();
                groupActions.clear();
            }


        }
        if(copyOfGroupActions != null && copyOfGroupActions.size() > 0) {
            DownloadEvent event = new DownloadEvent(Constants.wordListChangedNotification);
            Map payload = new HashMap();
            payload.put("word-actions", copyOfGroupActions);
            event.payload = payload;
            event.sender = this;
            EventBus.getDefault().post(event);
        }

    }
    /**
     * Returns the first index whose word equals word exactly, or, when sensitive is false, equals
     * it ignoring case, and returns -1 when none does. toLowerCase uses the default locale.
     */
    int indexOfWord(String word, boolean sensitive) {
        int i = 0;
        synchronized (this) {
            for (WordEntry entry: words) {
                if (word.equals(entry.getWord())) {
                    return i;
                }
                if (!sensitive && word.toLowerCase().equals(entry.getWord().toLowerCase())) {
                    return i;
                }
                i++;
            }
        }
        return -1;

    }

    /**
     * ArrayList.clone is shallow, so callers may resize or reorder the copy, but the WordEntry
     * objects are shared with this list.
     */
    public List<WordEntry> getWords() {
        List<WordEntry> theWords = null;
        synchronized (this) {
            theWords = (List) ((ArrayList) words).clone();
        }
        return theWords;
    }

    /**
     * Removes the first entry equal to a probe with the word and both languages, without setting
     * dirty or posting an event.
     */
    public void removeWordEntry(String word, String fromLang, String toLang) {
        synchronized (this) {
            WordEntry entry = new WordEntry(word);
            entry.sourceLang = fromLang;
            entry.destLang = toLang;
            int index = words.indexOf(entry);
            if (index >= 0) {
                words.remove(index);
            }
        }
    }
    /**
     * Removes the first equal entry without setting dirty or posting an event.
     */
    public void discardWord(String word){
        WordEntry entry = new WordEntry(word);

        int index = words.indexOf(entry);
        if (index >= 0) {
            words.remove(index);
        }

    }
    public void removeWord(String word){
        // Removes the first entry with exactly this word and reports it through removeFirstWord.
        removeFirstWord(word, new HashMap());
    }
    /**
     * Removes only the first entry whose word matches exactly and, when date is non-null, whose
     * getDateKey equals date; a null date matches any entry.
     */
    void removeMatchingWord(String word, String date, boolean notify) {
        synchronized (this) {

            for (int i = 0; i < this.words.size(); i++) {
                if (word.equals(words.get(i).getWord()) && (date != null && words.get(i).getDateKey().equals(date) || date == null) ) {
                    removeWordAt(i, null, notify);
                    // Returning right after the removal means the loop never continues over the
                    // shifted indices.
                    return;

                }
            }
        }
    }
    /**
     * Removes the first exact match and reports it with notify true, filling the caller's actions
     * map with that entry's data; nothing happens when no entry matches.
     */
    public void removeFirstWord(String word, Map actions) {


        synchronized (this) {

            for (int i = 0; i < this.words.size(); i++) {
                if (word.equals(words.get(i).getWord())) {
                    removeWordAt(i, actions, true);
                    return;

                }
            }
        }

    }

    public void removeWordEntries(String word, boolean notify) {
        // Removes only the first entry with this word, whatever its date.
        removeMatchingWord( word, null, notify);
    }

    public void removeWordAtIndex(int index) {
        // index must be inside the list's bounds, and the removal is reported with notify true.
        removeWordAt(index, null, true);
    }
   /**
    * Takes a toMap snapshot of the entry and removes it under the instance lock, then sets dirty.
    * The snapshot is merged into actions and also set as word-info, with word_action set to
    * remove, and actions is queued or posted as in logWordAt. A null actions gets a fresh map,
    * while a caller's map is modified and posted as that same object.
    */
   void  removeWordAt(int index, Map actions, boolean notify) {
        if(actions == null) {
            actions = new HashMap();
        }
        Map word;
        synchronized (this) {
                      word = words.get(index).toMap();
            words.remove(index);
        }
            dirty = true;
           if(word != null) {
                actions.putAll(word);
               actions.put("word-info",word);
               actions.put("word_action",Constants.removeAction);
            }

            if (this.groupDepth!= 0 && notify) {
                // This queue is guarded by groupActionLockKey, as elsewhere.
                synchronized (groupActionLockKey) {
                    groupActions.add(actions);
                }
            }
            else {
                DownloadEvent event = new DownloadEvent(Constants.wordListChangedNotification);
                List actionInfoList = new ArrayList();
                actionInfoList.add(actions);
                Map payload = new HashMap();
                payload.put("word-actions", actionInfoList);
                event.payload = payload;
                event.sender = this;
                EventBus.getDefault().post(event);
            }
    }

}
