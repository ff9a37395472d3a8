/*
 * Singleton holding the History and Bookmarks site lists, loaded from JSON files under the sites
 * directory and written back by save. Gson reads and writes only fields marked with Expose.
 * getSite creates a new list for any unknown name, and re-reads names under pre_sites/ from assets
 * on every call without caching them. Lists created by getSite live only in memory, because save
 * writes History and Bookmarks alone.
 */
package com.dalvifen.dictbox.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalvifen.dictbox.DictBoxApp;

import org.apache.commons.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Gestiona las listas de Sites.
 * Siempre hay 2 Sites:
 * - 'Bookmarks' (en archivo 'Bookmarks.json')
 * - 'History' (en archivo 'History.json')
 *
 * Los sitios 'pre-cargados' ('pre_sites/...') se leen de los assets.
 *
 */
public class SiteRepository {
    public SiteList history;
    public SiteList bookmarks;
    public ArrayList<SiteList> allSites;

    static SiteRepository instance;

    /**
     * Synchronized so that concurrent first calls build one instance; the constructor reads files
     * on the calling thread.
     */
    static public synchronized SiteRepository getInstance() {
        if (instance == null) {
            instance = new SiteRepository();
        }
        return instance;
    }

    /**
     * An empty name gives the directory itself, which save creates.
     */
    static public String sitePath(String name) {
        if (name.length() > 0) {
            return DictBoxApp.getFilesDirPath() + "/sites/" + name;
        } else {
            return DictBoxApp.getFilesDirPath() + "/sites";
        }
    }

    /**
     * A missing or unreadable file leaves that list empty; applyDefaults then forces the titles
     * and file names whatever the files held.
     */
    private SiteRepository() {
        Gson g = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        try {
            history = g.fromJson(new BufferedReader(new FileReader(sitePath("History.json"))), SiteList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            bookmarks = g.fromJson(new BufferedReader(new FileReader(sitePath("Bookmarks.json"))), SiteList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (history == null)
            history = new SiteList();
        if (bookmarks == null)
            bookmarks = new SiteList();
        applyDefaults();
        allSites = new ArrayList<SiteList>();
        allSites.add(history);
        allSites.add(bookmarks);
    }

    /**
     * Reads assets/<name>.json and returns an empty list, never null, if reading fails.
     */
    private SiteList loadAsset(String name) {
        Gson g = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        SiteList s = null;
        try {
            InputStream json = DictBoxApp.getInstance().getAssets().open(name + ".json");
            s = g.fromJson(new BufferedReader(new InputStreamReader(json, "UTF-8")), SiteList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (s == null) {
            s = new SiteList();
        }
        return s;
    }

    /**
     * Removes every .json occurrence in the name, not only a trailing one.
     */
    public String stripExtension(String name) {
        return name.replace(".json", "");
    }


    /**
     * Checks pre_sites/ asset names first, then existing lists by matchesName, and finally
     * registers a new list in allSites, so repeated calls with the same new name return that same
     * list.
     */
    public SiteList getSite(String name) {
        if (name.startsWith("pre_sites/")) {
            return loadAsset(name);
        }
        for (SiteList list : allSites) {
            if (list.matchesName(name)) {
                return list;
            }
        }
        SiteList list = new SiteList(name);
        allSites.add(list);
        return list;
    }

    void applyDefaults() {
        history.fileName = "History";
        history.title = "History";
        bookmarks.title = "Bookmarks";
        bookmarks.fileName = "Bookmarks";
    }

    public void save() {
        try {
            String co = sitePath("");
            // Creates the sites directory first, so the first save on a fresh install can write
            // both files.
            new File(co).mkdirs();
            Gson g = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

            co = co + "/History.json";
            String json = g.toJson(history);
            FileUtils.writeStringToFile(new File(co), json);

            co = sitePath("");
            co = co + "/Bookmarks.json";
            json = g.toJson(bookmarks);
            FileUtils.writeStringToFile(new File(co), json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
