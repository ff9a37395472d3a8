/*
 * Keeps the prioritized list of loaded dictionaries and answers lookups, suggestions and
 * multi-dictionary searches by walking that list in order. It also installs the predict
 * dictionaries, either from an OBB archive or from bundled assets. Loading runs reloadDicts, then
 * loadDir and loadDirectory: .ifo files are found, turned into dictionary objects by createDict,
 * linked to their main dictionaries, joined by the history, online and builtin dictionaries, then
 * sorted by saved order keys and saved again. Query methods iterate a snapshot from copyDicts,
 * while reordering locks the list. Order and disabled flags live in the settings JSON under
 * "dorder-" and "ddisabled-" keys, and MeaningTask fills meaningCache in the background.
 */
package com.dalvifen.dictbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.googlecode.bribenor.stardict.StarDict;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class DictionaryManager {
	/**
	 * The position in this list is the order in which lookups try dictionaries. Methods that walk
	 * it either lock the list or take a clone through copyDicts.
	 */
	ArrayList<BaseDict> dicts = null;
	/**
	 * Marks an install as running. Both install methods test and set it while holding the class
	 * lock and return early when it is already set.
	 */
	public static boolean installing;
	public UrbanDict onlineDict;
	public WikipediaDict translateDict;
	public ImageSearchDictionary builtinDict;
	public HistoryDict historyDict;
	/**
	 * Assigned by createDict whenever a path contains "dbgdict"; loadDirectory keeps it out of the
	 * list by this identity.
	 */
	public GoogleTranslateDict debugDict;
	/**
	 * Assigned by createDict whenever a path contains "dbg_cam", and treated the same way as
	 * debugDict in loadDirectory.
	 */
	public PosDict cameraDict;
	boolean extended;
	/**
	 * Maps a word to its plain-text meaning, filled by MeaningTask.onPostExecute. Every shown
	 * access synchronizes on the map itself.
	 */
	public HashMap<String, String> meaningCache = new HashMap<String, String>();
	
	public static boolean isFreeVersion() {
		return true;
	}
	
	/**
	 * Starts with an empty list; nothing is available until reloadDicts or loadDir runs.
	 */
	public DictionaryManager(boolean extended) {
		this.extended = extended;
		dicts = new ArrayList<BaseDict>();
	}
	public static String extraDictDir() {
		return DictBoxApp.getPackageDataDir() + "/extradicts";
	}
	
	/**
	 * true selects the files directory as base, false the package data directory, which is what
	 * extraDictDir uses.
	 */
	public static String extraDictDirFor(boolean useFilesDir) {
		if (useFilesDir) {
			return DictBoxApp.getFilesDirPath() + "/extradicts";
		}
		else {
			return DictBoxApp.getPackageDataDir() + "/extradicts";
		}
	}

	public static DictionaryManager getInstance() {
		synchronized(DictionaryManager.class) {
		    return DictBoxApp.getInstance().dictionaryManager;
		}
	}
	
	/**
	 * Returns the first entry of obbDir whose name contains "main.", ".obb" and the package name,
	 * in whatever order listFiles yields. Returns null when the directory is unreadable or nothing
	 * matches.
	 */
	public static String findMainObb() {
		File dir = new File(DictionaryManager.obbDir());
		File[] obbs = dir.listFiles();
		if (obbs != null) {
			for (File file : obbs) {
				if (file.getName().indexOf("main.") >= 0 && file.getName().indexOf(".obb") >= 0 && file.getName().indexOf(DictBoxApp.getInstance().getPackageName()) >= 0) {
					return file.getAbsolutePath();
				}
			}
		}
		return null;
	}

	/**
	 * Builds "<external storage>/Android/obb/<package name>".
	 */
	public static String obbDir() {
		Context context = DictBoxApp.getInstance();
		String obbDir = String.format("%s/Android/obb/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), context.getPackageName());
		return obbDir;
	}
	
	/**
	 * The expected name embeds the installed versionCode: with versionCode 12 it is
	 * "main.12.<package>.obb" inside obbDir.
	 */
	public static String obbFilePath(Context context) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		String obbFileName = "main." + packageInfo.versionCode + "." + context.getPackageName() + ".obb";
		String obbFilePath = String.format("%s/Android/obb/%s/%s",
				Environment.getExternalStorageDirectory().getAbsolutePath(),
				context.getPackageName(), obbFileName);
		return obbFilePath;
	}
	public static String predictDir() {
		return DictBoxApp.getPackageDataDir() +  "/predicts";
	}
	
	/**
	 * Same base choice as extraDictDirFor, ending in "/predicts".
	 */
	public static String predictDirFor(boolean useFilesDir) {
		if (useFilesDir) {
			return DictBoxApp.getFilesDirPath() + "/predicts";
		}
		else {
			return DictBoxApp.getPackageDataDir() +  "/predicts";
		}
	}
	/**
	 * Checks only the exact versioned path from obbFilePath, not the loose match of findMainObb.
	 */
	public static boolean hasObbFile() {
		File file = new File(obbFilePath(DictBoxApp.getInstance()));
		return file.exists();
	}
	
	/**
	 * Unpacks the OBB archive into a staging folder, then replaces the predicts folder with the
	 * staged copy. When no archive exists and useFilesDir is set, it copies the "dicts" asset tree
	 * instead; otherwise it does nothing.
	 */
	public static void installDictsFromObb(Context context, ScoreListener listener, boolean useFilesDir) {
    	synchronized(DictionaryManager.class) {
	    	// Returns without touching the flag, which belongs to the run that set it.
	    	if (installing) {
	    		Log.v("", "installing, quit");
	    		return;
	    	}
	    	installing = true;
	    	AssetManager assetManager = context.getAssets();
	    	String obbFile = DictionaryManager.findMainObb();
	    	//check main obb file
	    	if (hasObbFile()) {
				obbFile = obbFilePath(DictBoxApp.getInstance());
			}
	    	
	    	if (obbFile != null && (new File(obbFile)).exists()) {
	            DictBoxApp app = DictBoxApp.getInstance();
	            String applicationDataDir = app.getPackageDataDir();
	            String predictDir = DictionaryManager.predictDir();
	            String extractPath = applicationDataDir + "/tmp/dicts";
	            try {
		            if (!(new File(applicationDataDir).exists())) {
		            	(new File(applicationDataDir)).mkdirs();
		            }
	            }
	            catch (Exception e) {
	            	e.printStackTrace();
	            }
	            
                // Emptying the staging folder first keeps leftovers from an earlier unpack out of
                // the copy below.
                try {
		            org.apache.commons.io.FileUtils.deleteQuietly(new File(extractPath));
		            org.apache.commons.io.FileUtils.forceMkdir(new File(extractPath));
	            }
	            catch (Exception ex) {
	            	ex.printStackTrace();
	            }
                				    	
                // unzipFile reports progress to the listener and returns false when unpacking
                // fails.
                ZipExtractor zipExtract = new ZipExtractor(); 
                if (!zipExtract.unzipFile(new File(obbFile), new File(extractPath), listener)) {
                    // A failed unpack leaves the installed predicts as they are.
                    installing = false;
                    return;
                }
            
                // The old predicts are deleted only after a successful unpack. If copyDirectory
                // then throws, the exception is just printed.
                org.apache.commons.io.FileUtils.deleteQuietly(new File(predictDir));
                try {
                	org.apache.commons.io.FileUtils.copyDirectory(new File(extractPath), new File(predictDir));
                }
                catch (Exception e) {
                	e.printStackTrace();
                }
	    	}
	    	else {
	    		// Without an archive, assets are copied only into the files-directory predicts
	    		// folder.
	    		if (useFilesDir) {
	    			Log.v(Constants.logTag, "copying from assets");
	    			try {
		            	String predictDir = DictionaryManager.predictDirFor(true);
		                org.apache.commons.io.FileUtils.forceMkdir(new File(predictDir));
		                // Depth 1 keeps the "dicts/" prefix on every child path, so files land
		                // under "<predicts>/dicts/...".
		                copyAssetDir(assetManager, predictDir, "dicts", 1);
	    			}
	    			catch (Exception e) {
	    				Log.e(Constants.logTag, "copying from assets failed", e);
	    				
	    			}
	    		}
	    	}
	    	
			// Cleared on every path that reaches the end; the unpack-failure path clears it before
			// returning.
			installing = false;
    	}
    }
	/**
	 * Does nothing beyond the flag unless copyToDir is set. In that case it unpacks the asset
	 * "dicts/dicts.zip" into a files-directory staging folder, then replaces the files-directory
	 * predicts folder with it.
	 */
	public static void installDictsFromAssets(Context context, ScoreListener listener, boolean copyToDir) {
    	synchronized(DictionaryManager.class) {
    		Log.d("text", "checkToInstallDictsFromAsset");
	    	if (installing) {
	    		Log.v("", "installing, quit");
	    		return;
	    	}
	    	installing = true;
	    	AssetManager assetManager = context.getAssets();
	    	if (copyToDir) {
	            DictBoxApp app = DictBoxApp.getInstance();
	            String applicationDataDir = app.getFilesDirPath();
	            Log.d("text", "checkToInstallDictsFromAsset:" + applicationDataDir);
	            String predictDir = DictionaryManager.predictDirFor(true);
	            String extractPath = applicationDataDir + "/tmp/dicts";
	            
	            try {
		            if (!(new File(applicationDataDir).exists())) {
		            	(new File(applicationDataDir)).mkdirs();
		            }
	            }
	            catch (Exception e) {
	            	e.printStackTrace();
	            }
                try {
		            org.apache.commons.io.FileUtils.deleteQuietly(new File(extractPath));
		            org.apache.commons.io.FileUtils.forceMkdir(new File(extractPath));
	            }
	            catch (Exception ex) {
	            	ex.printStackTrace();
	            }
                				    	
                InputStream in = null;
                
				try {
	            	String assetsZipFile = "dicts/dicts.zip";
					in = assetManager.open(assetsZipFile);
				} catch (IOException e) {
	                e.printStackTrace();
				}
                
				// If the asset could not be opened, in stays null and the installed predicts are
				// left unchanged.
				if (in != null) {
	                ZipExtractor zipExtract = new ZipExtractor(); 
	                if (!zipExtract.unzipStream(in, new File(extractPath), listener)) {
	                    installing = false;
	                    return;
	                }
	                org.apache.commons.io.FileUtils.deleteQuietly(new File(predictDir));
	                try {
	                	org.apache.commons.io.FileUtils.copyDirectory(new File(extractPath), new File(predictDir));
	                }
	                catch (Exception e) {
	                	e.printStackTrace();
	                }
				}
	    	}
	    	
			installing = false;
    	}
    }
	
	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the caller
	 * closes them.
	 */
	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Pulls a short meaning out of the HTML body for two kinds of source. When l() equals
	 * "hd_en2vi" it takes the text of the first div with class m; when l() contains "com_" it
	 * takes the first bold span. It returns null when neither applies or the text is empty, so the
	 * caller falls back to stripping the whole body.
	 */
	private String extractMeaning(DefinitionNode result) {
		if (result.source != null) {
			if (result.source.l().equals("hd_en2vi")) {
	    		Document doc = Jsoup.parse(result.body);
	    		Element firstMeaning = doc.select("div.m").first();
	    		if (firstMeaning != null) {
	    			String text = firstMeaning.text();
	        		if (text != null && text.length() > 0) {
	        			return text;
	        		}
	    		}
	    		
	    	} else if (result.source.l().contains("com_")) {
	    		Document d = Jsoup.parse(result.body);
				String meaning = null;
				Element firstSenseDom = d.select("span[style=font-weight:bold]").first();
				if (firstSenseDom != null) {
					meaning = firstSenseDom.text();
					if (meaning != null && meaning.length() > 0) {
						return meaning;
					}
				}
	    	}
		}
		return null;
	}

	/**
	 * Setting each stream to null after its explicit close makes the closeQuietly calls in finally
	 * no-ops on success. On failure, finally closes whatever stayed open.
	 */
	private static void copyAsset(AssetManager assetManager, String fromAssetPath, String toPath, long len) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(fromAssetPath);
			out = new FileOutputStream(toPath);

			copyStream(in, out);
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
		} catch (Exception e) {
			Log.e("tag", e.getMessage());
		} finally {
			org.apache.commons.io.IOUtils.closeQuietly(in);
			org.apache.commons.io.IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Recursively copies an asset file or folder. A file is copied only when
	 * the target is missing or smaller than the asset; a trailing ".mp3" is
	 * dropped from target file names.
	 * 
	 * @param assets
	 *            The application's assets manager
	 * @param toPath
	 *            The directory to copy into
	 * @param fromAssetPath
	 *            The path to the asset
	 * @param baseDir
	 *            Nesting depth; from 1 on, child paths keep their parent asset path
	 */
	public static void copyAssetDir(AssetManager assets, String toPath, String fromAssetPath, int baseDir) {
		try {
			// AssetManager.list gives an empty array for a plain file, so a non-empty result is
			// treated as a folder.
			String[] files = assets.list(fromAssetPath);
			if (files.length > 0) {
				File targetDir = new File(toPath + File.separator + fromAssetPath);
				targetDir.mkdirs();
				for (int i = 0; i < files.length; i++) {
					if (baseDir >= 1) {
						// Example: copyAssetDir(am, "/p", "dicts", 1) finds child "a.ifo" and
						// recurses with "dicts/a.ifo" at depth 2, whose target becomes
						// "/p/dicts/a.ifo".
						copyAssetDir(assets, toPath, fromAssetPath + "/" + files[i], baseDir + 1);
					} else {
						copyAssetDir(assets, toPath, files[i], baseDir + 1);
					}
				}

			} else {
				// The descriptor is opened only to read the asset size. If openFd throws an
				// IOException, the catch below logs it and this file is skipped.
				AssetFileDescriptor fileDescriptor = assets.openFd(fromAssetPath);
				long assetSize = fileDescriptor.getLength();
				fileDescriptor.close();
				String targetFile = toPath + File.separator + fromAssetPath;

				if (fromAssetPath.endsWith(".mp3")) {
					// Cuts the last four characters, so "word.dict.mp3" is written as "word.dict".
					targetFile = targetFile.substring(0, targetFile.length()-4);
				}
		        
				File file = new File(targetFile);
		        Boolean needCopy = false;

		        // A target at least as large as the asset is kept even if its content differs.
		        if (!file.exists()) {
		            needCopy = true;
		        } else if (file.length() < assetSize) {
		            needCopy = true;
		        }

		        if (needCopy) {
					copyAsset(assets, fromAssetPath, targetFile, assetSize);
		        }
			}
		} catch (IOException e) {
			Log.v("exception", "list error:" + fromAssetPath);
		}
	}
	
	/**
	 * Null until createDict has seen a path containing "dbgdict".
	 */
	public static GoogleTranslateDict getDebugDict() {
		return getInstance().debugDict;
	}
	
	/**
	 * Null until createDict has seen a path containing "dbg_cam".
	 */
	public static PosDict getCameraDict() {
		return getInstance().cameraDict;
	}
	
	/**
	 * Returns a separate list, so callers can iterate without holding the lock, and changes to it
	 * do not reach the manager's order.
	 */
	public List<BaseDict> getDicts() {
		List<BaseDict> tempList = copyDicts();
		return tempList;
	}
	
	/**
	 * Example: id "abc" gives the settings key "ddisabled-abc".
	 */
	String disabledKey(String id) {
		return String.format("ddisabled-%s", id);
	}
	
	/**
	 * Returns null for a word never fetched, and "" for a word whose fetch found nothing.
	 */
	public String getCachedMeaning(String word) {
		synchronized (meaningCache) {
			return meaningCache.get(word);
		}
	}
	
	public DefinitionNode lookup(String word) {
		return lookupExcluding(word, null);
	}
	
	/**
	 * Returns the first dictionary in priority order whose d() gives a non-null result for the
	 * NFC-normalized word. Dictionaries whose l() is in skipDicts are passed over; disabled flags
	 * are not checked here.
	 */
	public DefinitionNode lookupExcluding(String word, List<String> skipDicts) {
		List<BaseDict> tempList = copyDicts();
		for (BaseDict dict : tempList) {
			if (skipDicts == null || skipDicts.indexOf(dict.l()) < 0) {
				try {
					// If normalizing throws, the word stays as it was.
					word = Normalizer.normalize(word, Normalizer.Form.NFC);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				String meaning = dict.d(word);
				if (meaning != null) {
					DefinitionNode node = new DefinitionNode();
					node.title = word;
					node.body = meaning;
					node.source = dict;
					return node;
				}
			}
		}
		return null;
	}
	
    /**
     * Lookup skips "englishwordforms"; hidden divs and the listed tags are then removed before the
     * body text is taken. Removing nodes can join neighbouring words, which MeaningTask avoids by
     * inserting a space. Returns "" when no dictionary matches.
     */
    public String getPlainMeaning(String word) {
    	String plainMeaning = null;
		List<String> skipDict = Arrays.asList("englishwordforms");
		DefinitionNode result = DictionaryManager.getInstance().lookupExcluding(word, skipDict);
		if (result != null) {
			String removingTags[] = {
				"img",
				"style",
				"script",
				"br",
				"hr"};
		
			Document doc = Jsoup.parse(result.body);
			
			// remove hidden div
			Elements divs = doc.select("div");
			for(Element div : divs) {
				// jsoup's attr returns "" for a missing attribute. The test below removes divs
				// whose style mentions both "display" and "none", such as "display: none".
				if(div.attr("style")!= null)
				{
					if( div.attr("style").indexOf("none")>=0 && div.attr("style").indexOf("display")>=0)
					{
						div.remove();
					}
				}
			}
			
			for(int i = 0; i < removingTags.length; i++) {
				try {
					String tag = removingTags[i];
					
					Elements elements = doc.getElementsByTag(tag);
					for(Element element: elements) {
						element.remove();
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					// After one failing tag, the remaining tags are left in place.
					break;
				}
			}
			
			plainMeaning = doc.body().text().replace("\n", " ");
		}
		if (plainMeaning == null) plainMeaning = "";
		return plainMeaning;
    }
	
	/**
	 * Returns C from the first dictionary in list order for which q(word) is at least 0 and C is
	 * set.
	 */
	public String getLanguageOf(String word) {
		synchronized (dicts) {
			for (BaseDict dict : dicts) {
				if (dict.q(word) >= 0 && dict.C != null) {
					return dict.C;
				}
			}
		}
		return null;
	}

	/**
	 * Only dictionaries that are not disabled are asked, and the same rule applies in
	 * searchDetailed. Duplicate suggestions are dropped with
	 * contains(), which costs O(n²). The result is sorted case-insensitively.
	 */
	public List<WordItem2> suggestWords(String _word, String language) {
		String word = Normalizer.normalize(_word, Normalizer.Form.NFC);
		List<WordItem2> items = new ArrayList<WordItem2>();
		List<BaseDict> tempList = copyDicts();
		for (BaseDict dict : tempList) {
			// A null language accepts every enabled dictionary; otherwise C must equal it exactly.
			if (!dict.isDisabled() && (language == null || language.equals(dict.C))) {
				List<String> suggestWords1 = dict.h(word);
				for (String suggestWord : suggestWords1) {
					WordItem2 item = new WordItem2(suggestWord, dict);
					// contains relies on WordItem2.equals to decide what counts as a duplicate.
					if (!items.contains(item)) {
						items.add(item);
					}
				}
			}
		}
		Collections.sort(items, new WordComparator());
		return items;
	}

    /**
     * Orders by word ignoring case. Collections.sort is stable, so "apple" and "Apple" keep the
     * order in which the dictionaries produced them.
     */
    public class WordComparator implements Comparator<WordItem2>{

        @Override
        public int compare(WordItem2 lhs, WordItem2 rhs) {
            return lhs.word.compareToIgnoreCase(rhs.word);
        }

    }
	public List<DefinitionNode> search(String _word) {
		return searchDetailed(_word, true);
	}
	
	/**
	 * Builds one node for each enabled dictionary that has an exact meaning from e() or a
	 * non-empty list from y(). Each partial match with a non-empty meaning becomes a child node. A
	 * node with only partial matches gets body "".
	 */
	public List<DefinitionNode> searchDetailed(String _word, boolean decorate) {
		List<DefinitionNode> results = new ArrayList<DefinitionNode>();
		if (_word == null) {
			return results;
		}
		String word = Normalizer.normalize(_word, Normalizer.Form.NFC);
		List<BaseDict> tempList = copyDicts();
		for (BaseDict dict : tempList) {
			if (!dict.isDisabled()) {
				String meaning = dict.e(word);

				List<String> partialMatches = dict.y(word);
				if (meaning != null || partialMatches.size() > 0) {
					if (meaning == null) {
						meaning = "";
					}
					
					DefinitionNode node = new DefinitionNode();
					node.body = meaning;
					node.title = word;
					node.source = dict;

					List<DefinitionNode> children = new ArrayList<DefinitionNode>();

					for(String w : partialMatches) {
						String m = dict.e(w);
						if (m != null && m.length() > 0) {
							DefinitionNode n =  new DefinitionNode();
							n.source = dict;
							n.children = null;
							n.title = w;
							n.body = m;
							children.add(n);
						}						
					}
					node.children = children;
					results.add(node);
				}
			}
		}
		
		// Decoration is skipped for nodes sharing the language of the first decorated node, and
		// only the first English node gets accent buttons. Example with C values [vi, en, en]: vi
		// is decorated and fixes langForTitle; the first en gets the us/uk/au buttons; the second
		// en gets the per-dictionary speaker button. With [en, vi, en], the last node stays
		// undecorated.
		if (decorate) {
			boolean foundEnDict = false;
			String langForTitle = null;
			for (DefinitionNode node : results) {
				if (node.source.C != null) {
					if (!node.source.C.equals(langForTitle)) {
						node.body = decorateMeaning(node.body, node.source.C, node.source.l(), !foundEnDict);
						if (node.source.C != null && node.source.C.equals("en")) {
							foundEnDict = true;
						}
						if (node.source.C != null && langForTitle == null) {
							langForTitle = node.source.C;
						}
					}
				}
			}
		}
		
		return results;
	}
	
	/**
	 * Counts every dictionary that is neither online nor the history dictionary.
	 */
	public int countUserDicts() {
		int count = 0;
		synchronized(dicts) {
			for (BaseDict dict : dicts) {
				if (!dict.isOnline() && dict != historyDict) {
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * The first hit is kept. After that, only dictionaries whose l() contains "com_" are still
	 * asked, and a "com_" hit is returned at once. Example: with order [A, com_x], A hits and is
	 * remembered; if com_x also hits, its node is returned, otherwise A's node is.
	 */
	public DefinitionNode lookupPreferred(String word, List<String> skipDictID) {
		DefinitionNode foundNode = null;
		boolean lookForUrban = false;
		List<BaseDict> tempList = copyDicts();
		for (BaseDict dict : tempList) {
			if (skipDictID == null || skipDictID.indexOf(dict.l()) < 0) {
				if (dict.l().contains("com_") || !lookForUrban) {
					try {
						word = Normalizer.normalize(word, Normalizer.Form.NFC);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					String meaning = dict.d(word);
					if (meaning != null) {
						lookForUrban = true;
						foundNode = new DefinitionNode();
						foundNode.title = word;
						foundNode.body = meaning;
						foundNode.source = dict;
						
						if (dict.l().contains("com_")) {
							return foundNode;
						}
					}				
				}				
			}
		}
		
		return foundNode;
	}

	/**
	 * Prefixes floated speaker controls to a non-empty meaning. Dictionaries whose id contains
	 * "sents" get none. English with decorateEnglish gets three accent buttons; any other case
	 * gets one button that passes dictID to onDictSpeakerClicked. A null lang2 still yields a
	 * leading space, and an empty or null meaning yields "".
	 */
	public String decorateMeaning(String meaning, String lang2, String dictID, boolean decorateEnglish) {
		String prefix = "";
		if (meaning != null && meaning.length() != 0) {
			if (lang2 != null) {
				if (lang2.equals("en") && decorateEnglish && !dictID.contains("sents")) {
					prefix = "<div class='procont' style='float:right;display:block;'> <span lang='en-US' onclick=''>us<input class='b-sspk-ex'/></span> <span lang='en-GB' onclick=''> uk<input class='b-sspk-ex'/></span> <span lang='en-AU' onclick=''> au<input class='b-sspk-ex'/></span></div>";
				}
				else {
					if (!dictID.contains("sents")) {
						prefix = String.format("<div class='procont' style='float:right;display:block;'><input class='button-dict-speaker' onclick='onDictSpeakerClicked(\"%s\")'/></div>", dictID);						
					}
				}
			}
			return String.format("%s %s", prefix, meaning);
		}
		return "";
	}
	
	/**
	 * The callback receives only the word; the meaning is read from the cache, which onPostExecute
	 * fills before calling back.
	 */
	public void fetchMeaning(String word, StringCallback callback) {
		MeaningTask task;
		task = new MeaningTask(callback);
		TaskQueue.getInstance().enqueue(task, new String[]{word});
	}
	
    /**
     * word is set in doInBackground and read in onPostExecute, so each instance serves a single
     * word.
     */
    public class MeaningTask extends CallbackTask {
		String word;
		StringCallback callback3;
		MeaningTask(StringCallback callback) {
			super();
			callback3 = callback;
		}
		
		@Override
		protected String doInBackground(Object... params) {
			word = (String) params[0];
			// A cache hit skips the lookup, and onPostExecute stores the same text again.
			if (isMeaningCached(word)) {
				return DictionaryManager.getInstance().getCachedMeaning(word);
			}
			else {
				String plainMeaning = null;
				List<String> skipDict = Arrays.asList("englishwordforms");
				DefinitionNode result = DictionaryManager.getInstance().lookupPreferred(word, skipDict);
				if (result != null) {
					String removingTags[] = {
						"img",
						"style",
						"script",
						"br",
						"hr"};
					
					// The short form from extractMeaning, when present, is returned without any
					// HTML stripping.
					plainMeaning = extractMeaning(result);
					if (plainMeaning != null) {
						return plainMeaning;
					}
					Document doc = Jsoup.parse(result.body);
					
					// remove hidden div
					Elements divs = doc.select("div");
					for(Element div : divs) {
						if(div.attr("style")!= null)
						{
							if( div.attr("style").indexOf("none")>=0 && div.attr("style").indexOf("display")>=0)
							{
								// A space text node replaces the hidden div so words on either
								// side stay apart in the final text.
								div.replaceWith(new TextNode(" ", ""));
							}
						}
					}
					
					for(int i = 0; i < removingTags.length; i++) {
						try {
							String tag = removingTags[i];
							
							Elements elements = doc.getElementsByTag(tag);
							for(Element element: elements) {
								element.replaceWith(new TextNode(" ", ""));
							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
							break;
						}
					}
					
					plainMeaning = doc.body().text().replace("\n", " ");
				}
				
				// "" instead of null lets the cache record misses, so isMeaningCached is true and
				// the word is not looked up again.
				return plainMeaning == null ? "" : plainMeaning;
			}
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			synchronized (meaningCache) {
				meaningCache.put(word, (String) result);
				Log.v("", "cached meaning size: " + meaningCache.size());
			}
			if (callback3 != null) {
				callback3.onTextSelected(word);
			}
		}
	}

	/**
	 * Returns true for a null or empty list. Returns false when the first result's l() equals
	 * dictID, or when the first result comes from an OnlineTranslatorDictionary and the last
	 * result's l() equals dictID.
	 */
	public boolean canAppendGroup(String dictID, List<DefinitionNode> currentSearchResults) {
		if (currentSearchResults != null && currentSearchResults.size() > 0) {
    		DefinitionNode firstItem = currentSearchResults.get(0);
        	if (firstItem.source != null) {
    			if (firstItem.source.l().equals(dictID)) {
    				return false;
    			}
    			if (firstItem.source instanceof OnlineTranslatorDictionary) {
		    		DefinitionNode lastItem = currentSearchResults.get(currentSearchResults.size()-1);
		    		String lastDictID;
		    		if (lastItem.source != null) {
		    			lastDictID = lastItem.source.l();
		    			if (lastDictID.equals(dictID)) {
		    				return false;
		    			}
		    		}
    			}
        	}
    	}
		return true;
	}

	/**
	 * Returns false only when the last result's l() equals dictID.
	 */
	public boolean canAddGroup(String dictID, List<DefinitionNode> currentSearchResults) {
		if (currentSearchResults != null && currentSearchResults.size() > 0) {
    		DefinitionNode lastItem = currentSearchResults.get(currentSearchResults.size()-1);
    		String lastDictID;
    		if (lastItem.source != null) {
    			lastDictID = lastItem.source.l();
    			if (lastDictID.equals(dictID)) {
    				return false;
    			}
    		}
    	}		
		return true;
	}

	/**
	 * Returns false when the first result comes from an OnlineTranslatorDictionary or its l()
	 * equals dictID.
	 */
	public boolean canPrependGroup(String dictID, List<DefinitionNode> currentSearchResults) {

    	if (currentSearchResults != null && currentSearchResults.size() > 0) {
    		DefinitionNode firstItem = currentSearchResults.get(0);
    		String firstDictID;
    		if (firstItem.source != null) {
    			if (firstItem.source instanceof OnlineTranslatorDictionary) {
    				return false;
    			}
    			firstDictID = firstItem.source.l();
    			if (firstDictID.equals(dictID)) {
    				return false;
    			}
    		}
    	}
		return true;
	}

	/**
	 * Moves the dictionary to the list index of the dictionary behind its first result. Example:
	 * dicts [A,B,C] and results [A,B] give dictIndex 0 and target B at 1; moveDict(0,1) yields
	 * [B,A,C]. The results list is locked before the dicts list.
	 */
	public void moveDictAfter(String dictID, List<DefinitionNode> currentSearchResults) {
		if (currentSearchResults == null) return;
		synchronized(currentSearchResults) {
			synchronized(dicts) {
				BaseDict dict = findDict(dictID);
				int dictIndex = dicts.indexOf(dict);
				int preDictIndex = -1;
				int itemIndex = -1;
	    		for (int i = 0; i < currentSearchResults.size(); i++) {
	    			DefinitionNode item = currentSearchResults.get(i);
	    			if (item.source != null && item.source.l() != null && item.source.l().equals(dictID)) {
	    				itemIndex = i;
	    				break;
	    			}
	    		}
	    		// When dictID has no result, the index becomes 0, so the first result's dictionary
	    		// is used as the target.
	    		itemIndex = itemIndex + 1;
	    		if (itemIndex >= 0 && itemIndex <= currentSearchResults.size() - 1 && currentSearchResults.get(itemIndex) != null && currentSearchResults.get(itemIndex).source != null) {
	    			String preDictID = currentSearchResults.get(itemIndex).source.l();
	    			if (preDictID != null) {
			    		BaseDict preDict = findDict(preDictID);
			    		if (preDict != null) {
			    			preDictIndex = dicts.indexOf(preDict);
			    		}
		    		}	    			
	    		}
	
	    		// A target at index 0 never triggers a move.
	    		if (dicts.size() > 1 && dictIndex >= 0 && preDictIndex > 0) {
	    			moveDict(dictIndex, preDictIndex);
	    		}
			}		
		}
	}

	/**
	 * Mirrors moveDictAfter using the result just before. Example: dicts [A,B,C] and results [A,C]
	 * give C at 2 and target A at 0; moveDict(2,0) yields [C,A,B]. A dictionary already at index 0
	 * is never moved.
	 */
	public void moveDictBefore(String dictID, List<DefinitionNode> offlineSearchResults) {
		if (offlineSearchResults == null) return;
		synchronized(offlineSearchResults) {
			synchronized(dicts) {
				BaseDict dict = findDict(dictID);
				int dictIndex = dicts.indexOf(dict);
				int preDictIndex = -1;
				int itemIndex = -1;
	    		for (int i = 0; i < offlineSearchResults.size(); i++) {
	    			DefinitionNode item = offlineSearchResults.get(i);
	    			if (item.source != null && item.source.l() != null && item.source.l().equals(dictID)) {
	    				itemIndex = i;
	    				break;
	    			}
	    		}
	    		// Without a matching result this becomes -2, so no move happens.
	    		itemIndex = itemIndex - 1;
	    		if (itemIndex >= 0 && offlineSearchResults.get(itemIndex) != null && offlineSearchResults.get(itemIndex).source != null) {
	    			String preDictID = offlineSearchResults.get(itemIndex).source.l();
	    			if (preDictID != null) {
			    		BaseDict preDict = findDict(preDictID);
			    		if (preDict != null) {
			    			preDictIndex = dicts.indexOf(preDict);
			    		}
		    		}	    			
	    		}
	
	    		if (dicts.size() > 1 && dictIndex > 0 && preDictIndex >= 0) {
	    			moveDict(dictIndex, preDictIndex);
	    		}
			}
		}
	}

	public void moveDictToTop(String dictId) {
		synchronized(dicts) {
			BaseDict dict = findDict(dictId);
			if (dict != null) {
				dicts.remove(dict);
				dicts.add(0, dict);
				// Saving first writes increasing order keys for the new positions, so the
				// following sortDicts keeps this order.
				saveDictOrder();
				sortDicts();
			}
		}
	}

	/**
	 * Removes the dragged dictionary, then inserts it at the target's index in the shortened list,
	 * so it lands just before the target. If the target is not in the list, the dragged dictionary
	 * is put back where it was and the order is not saved.
	 */
	public void moveDictNear(String draggedDictID, StarDict dict) {
		synchronized(dicts) {
				BaseDict movingItem = null;
				int movingIndex = -1;
				for (int i = 0; i < dicts.size(); i++) {
					if (dicts.get(i).l().equals(draggedDictID)) {
						movingItem = dicts.get(i);
						movingIndex = i;
						// Removing first means the index found below refers to the shortened list.
						dicts.remove(i);
						break;
					}
				}
				if (movingItem == null) {
					return;
				}
				int index = dicts.indexOf(dict);
				if (index >= 0) {
					dicts.add(index, movingItem);
					saveDictOrder();
					sortDicts();
				}
				else {
					dicts.add(movingIndex, movingItem);
					Log.d("", "can't find dict to sort");
				}
		}	
	}

	/**
	 * The class is chosen from path substrings, checked in this order. A path containing both
	 * "sents_" and "dbgdict" therefore becomes a SentenceDict.
	 */
	public BaseDict createDict(String path, boolean backgroundLoading) {
        BaseDict dict = null;

        if (path.indexOf("sents_") >= 0) {
            dict = new SentenceDict(path, backgroundLoading);
        }
        else if (path.indexOf("dbgdict") >= 0) {
            dict = new GoogleTranslateDict(path, backgroundLoading);
            debugDict = (GoogleTranslateDict) dict;
        }
        else if (path.indexOf("dbg_cam") >= 0) {
            dict = new PosDict(path, backgroundLoading);
            cameraDict = (PosDict) dict;
        }
        else {
            dict = new BaseDict(path, backgroundLoading);
        }

		return dict;
	}

	public boolean isMeaningCached(String word) {
		synchronized (meaningCache) {
			return meaningCache.containsKey(word);
		}
	}

	/**
	 * Empties the whole cache, exactly as clearCacheEntries does.
	 */
	public void clearCache() {
		synchronized (meaningCache) {
			this.meaningCache.clear();
		}
	}
	public void clearCacheEntries() {
		synchronized (meaningCache) {
			this.meaningCache.clear();
		}
	}
	
	/**
	 * Negative when dict1 should come first, based on the orders from getDictOrder.
	 */
	int compareDicts(StarDict dict1, StarDict dict2) {
			int order1 = getDictOrder(dict1);
			int order2 = getDictOrder(dict2);
			return order1 - order2;
	}

	/**
	 * Example: id "abc" gives the settings key "dorder-abc".
	 */
	String orderKey(String dictID) {
		return String.format("dorder-%s", dictID);
	}
	
	/**
	 * Clears the list and the online and builtin references so the final loading pass recreates
	 * them. The upgraded English app loads only the app files path; otherwise predicts load first,
	 * then extradicts. Built-ins, sorting and saving happen in the pass given otherDir true: the
	 * shared-folder pass when storage permission is granted, the earlier pass when it is not.
	 */
	public void reloadDicts() {
		dicts.clear();

        historyDict = null;
        onlineDict = null;
        translateDict = null;
        builtinDict = null;

        boolean granted = DictBoxApp.getInstance().hasStoragePermission();
    	new File(predictDirFor(true)).mkdirs();
    	new File(extraDictDirFor(true)).mkdirs();
        if (DictBoxApp.isUpgraded() && DictBoxApp.getInstance().getAppLanguage().equals("en")) {
            loadDir(DictBoxApp.getAppFilesPath(), !granted);
		}
        else {
        	loadDir(predictDirFor(true), false);
        	loadDir(extraDictDirFor(true), !granted);        	
        }

        if (DictBoxApp.getInstance().hasStoragePermission()) {
			new File(DictBoxApp.getSharedDataDir()).mkdirs();
        	loadDir(DictBoxApp.getSharedDataDir(), true);
		}
	}

	/**
	 * The flag is saved first. If put throws a JSONException, neither A() nor b() runs. A() is
	 * called when disabling, b() when enabling.
	 */
	public void setDictDisabled(StarDict dict, boolean disabled) {
		try {
			DictBoxApp.getSettingsJson().put(disabledKey(dict.l()), disabled);
			if (disabled) {
				dict.A();
			}
			else {
				dict.b();	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An exchange sort over the live list using compareDicts, costing O(n²) comparisons. It
	 * returns the list itself, not a copy.
	 */
	public List<BaseDict> sortDicts() {
		synchronized(dicts) {
		    int i, j;       // indeksy
		    for (i = 0; i < dicts.size(); i++) {
		        for (j = i+1; j < dicts.size(); j++) {
		            if (compareDicts(dicts.get(i), dicts.get(j)) > 0)  {
		                BaseDict f = dicts.get(i);
		                dicts.set(i, dicts.get(j));
		                dicts.set(j, f);
		            }
		        }
			}
		    return dicts;
		}
	}

	/**
	 * Deletes the dictionary's files (the id followed by an extension) from its folder. Online
	 * dictionaries are never deleted.
	 */
	public void deleteDict(String dictID) {
		List<BaseDict> tempList = copyDicts();
		for (BaseDict dict : tempList) {
			if (dict.l().equals(dictID)) {
				if (!dict.isOnline()) {
					// The folder comes from the w path. Every file named the id plus a dot goes,
					// so id "en" removes "en.ifo" and "en.idx" but not "en2.ifo".
					String dir = org.apache.commons.io.FilenameUtils.getFullPath(dict.w);
			    	File[] files = (new File(dir)).listFiles();
			    	
					for (File f : files) {
						if (f.getName().startsWith(dictID + ".")) {
							f.delete();
						}
					}
			        synchronized (dicts) {
			        	dicts.remove(dict);
					}
				}
				break;
			}
		}
	}
	
	public void loadDir(String dirName, boolean otherDir) {
		loadDirectory(dirName, otherDir, false);
	}
	
	/**
	 * Walks the folder tree and turns each .ifo file whose name doesn't start with "." into a
	 * dictionary, using its path without the extension. Dictionaries with H set are only kept in
	 * mainDicts, keyed by l(), and are not added to the list themselves. The others are added
	 * unless their id is already loaded.
	 */
	public void loadDirectory(String dirName, boolean otherDir, boolean delay) {
		File dir = new File(dirName);
		if (dir.exists() && dir.isDirectory()) {
			List<BaseDict> subDicts = new ArrayList<BaseDict>();
			Map<String,BaseDict> mainDicts = new HashMap<String,BaseDict>();
			Iterator<File> files = org.apache.commons.io.FileUtils.iterateFiles(dir, null, true);
			while (files.hasNext()) {
				File file = files.next();
				String ifoFile = org.apache.commons.io.FilenameUtils.getExtension(file.getName());
				if (ifoFile.equals("ifo") && file.getName().indexOf(".") != 0) {
					String dictID = org.apache.commons.io.FilenameUtils.getBaseName(file
							.getName());
					BaseDict dict = createDict(org.apache.commons.io.FilenameUtils.removeExtension(file.getAbsolutePath()), false);
					
					// Debug and camera dictionaries stay out of the list; b() is called on them
					// after the loop.
					if (dict == debugDict || dict == cameraDict) {
						continue;
					}
					if (dict.H != null) {
						mainDicts.put(dict.l(), dict);
					} else {
						subDicts.add(dict);
					}
				}
			}
			
			for (BaseDict dict : subDicts) {
				if (!isLoaded(dict.l())) { // don't load duplicated dicts
					// b() is called only when the saved disabled flag is unset, but a disabled
					// dictionary is still added to the list.
					if (!isDisabled(dict.l())) {
						dict.b();
					}
					if (dict.I != null) {
						BaseDict mainDict = mainDicts.get(dict.I);
						if (mainDict != null) {
							dict.J = mainDict;
							mainDict.b();
						}
					}
					synchronized (dicts) {
						dicts.add(dict);
					}
					// With delay, a dictionary that has no saved order gets one below
					// builtinDict's rank.
					if (delay) {
						String key = orderKey(dict.l());
			    		if (DictBoxApp.getSettingsJson().optInt(key, -1) == -1) {
			    			if (builtinDict != null) {
				        		Log.v("x", "y");
			    				dict.setOrder(builtinDict.getRank()-1);
			    			}				        			
			    		}
					}
				}
			}
			
			if (debugDict != null) {
				debugDict.b();
			}
			
			if (cameraDict != null) {
				cameraDict.b();
			}
			
			if (otherDir) {
	        	if (historyDict == null) {
	        		historyDict = new HistoryDict();
					synchronized(dicts) {
						dicts.add(historyDict);
					}
	        	}
		        if (onlineDict == null) {
		        	// UrbanDict is added only when the package name lacks "dictboxur", the app is
		        	// not the kid app, and either Constants.enabledFlag is false or the app is
		        	// upgraded.
		        	if (!DictBoxApp.getInstance().getPackageName().contains("dictboxur") && (!DictBoxApp.isKidApp()) && (!Constants.enabledFlag || DictBoxApp.isUpgraded())) {
		        		onlineDict = new UrbanDict();	
		        		synchronized(dicts) {
		        			dicts.add(onlineDict);
		        		}
		        	}
		        }
		        if (translateDict == null) {
			        // Created even in the kid app, so later passes see it as non-null and don't
			        // build another, though it is only listed outside the kid app.
			        translateDict = new WikipediaDict("en", "x", "y");	        	

			        if (!DictBoxApp.isKidApp()) {
	        			synchronized(dicts) {
	        				dicts.add(translateDict);
	        			}
			        }
		        }	
				if (builtinDict == null) {
					builtinDict = new ImageSearchDictionary(true);
					synchronized(dicts) {
						dicts.add(builtinDict);
					}
				}
	    		
	    		// Sorting before saving stores positions that match saved keys and defaults, so
	    		// newly found dictionaries get keys as well.
	    		sortDicts();		    		
	    		saveDictOrder();
			}
		}
	}
	
	/**
	 * Splits on runs of whitespace and the characters . , : ? !. "Hello, world!" gives ["Hello",
	 * "world"], because String.split drops trailing empty strings; a leading delimiter still
	 * yields an empty first token.
	 */
	public List<String> splitWords(String line) {
		List<String> allTokens = Arrays.asList(line.split("(\\s|[.]|[,]|[:]|[?]|[!])+"));
		return allTokens;
	}
	
	/**
	 * With ratio 0, a language is returned as long as its best count is above zero.
	 */
	public String bestMatch(String sample, List<String> langs) {
		return bestMatchScored(sample, langs, 0);
	}
	
	public void clearDictLinks() {
		synchronized (dicts) {
			for (BaseDict dict : dicts) {
				dict.I(null);
			}
		}
	}
	
	/**
	 * For each language, the best dictionary from findDictForLanguage counts the words for which
	 * r() is true; the top and runner-up counts are kept. Because of >=, a later language wins
	 * ties. Example: counts en 5, vi 3 with minRatio 1.5 give 5 > 4.5, so "en"; minRatio 2 gives 5
	 * > 6, false, so null.
	 */
	public String bestMatchScored(String sample, List<String> langs, float minRatio) {
		sample = sample.trim();
		List<String> words = splitWords(sample);
		
		int count1 = 0, count2 = 0;
		String langSelected = null;
		for (String lang : langs) {
			StarDict dict = findDictForLanguage(lang, true);
			if (dict== null) {
				continue;
			}
			int count = 0;
			for (String word : words) {
				if (dict.r(word)) {
					count++;
				}
			}
			if (count >= count1) {
				count2 = count1;
				count1 = count;
				langSelected = lang;
			}
			else if (count > count2) {
				count2 = count;
			}
		}
		if (count1 > minRatio*count2) {
			return langSelected;
		}
		return null;
	}
	
	/**
	 * Writes each dictionary's current list position as its order, so "dorder-<id>" holds 0 for
	 * the first entry.
	 */
	void saveDictOrder() {
		List<BaseDict> tempList = copyDicts();
    	for (int i = 0;  i < tempList.size(); i++) {
    		String key = orderKey(tempList.get(i).l());
    		try {
				DictBoxApp.getSettingsJson().put(key, i);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
	}
	
	/**
	 * A saved key wins; getInt throws when it is missing, and the catch builds a default plus E.
	 * Defaults: history -1; C = app language with D "en" gives 4; D = app language with C "en"
	 * gives 3; "en"/"en" gives 20; anything else 10. Any DictionaryPlugin ends at 50. With app
	 * language "en", an "en"/"en" dictionary matches the first test and gets 4.
	 */
	int getDictOrder(StarDict dict) {
		int order;
		String key = orderKey(dict.l());
		Log.v("dictid", dict.l());
		int defaultValue = 10;
		try {
			order = DictBoxApp.getSettingsJson().getInt(key);
		}
		catch (Exception e) {
			if (dict == historyDict) {
				defaultValue = -1;
			} else if (dict.C != null && dict.D != null) {
				if (dict.C.equals(DictBoxApp.getInstance().getAppLanguage()) && dict.D.equals("en")) {
					defaultValue = 4;
				}
				else if (dict.D.equals(DictBoxApp.getInstance().getAppLanguage()) && dict.C.equals("en")) {
					defaultValue = 3;
				}
				else if (dict.C.equals("en") && dict.D.equals("en")) {
					defaultValue = 20;
				}
			}
			else if (dict instanceof DictionaryPlugin) {
				defaultValue = 20;
			}
			if (dict instanceof DictionaryPlugin) {
				defaultValue = 50;
			}
			order = defaultValue + dict.E;
		}
		
		return order;
	}
	
	/**
	 * Picks the dictionary with C equal to targetLang and the highest n(). Because bestScore
	 * starts at 0, one whose n() is 0 or less is never chosen, and ties keep the earlier entry.
	 * forWhatever skips ids containing "sents".
	 */
	BaseDict findDictForLanguage(String targetLang, boolean forWhatever) {
		int bestScore = 0;
		BaseDict targetDict = null;
		synchronized(dicts) {
			for (BaseDict dict : dicts) {
				if (forWhatever && dict.l().indexOf("sents") >= 0) {
					continue;
				}
				if (dict.C != null && dict.C.equals(targetLang))  {
					if (bestScore < dict.n()) {
						bestScore = dict.n();
						targetDict = dict;
					}
				}
			}
		}
		return targetDict;
	}
	
	/**
	 * Returns the first entry whose l() equals dictId, or null if there is none.
	 */
	public BaseDict findDict(String dictId) {
		synchronized(dicts) {
			for (BaseDict dict : dicts) {
				if (dict.l().equals(dictId)) {
					return dict;
				}
			}
		}
		return null;
	}

	/**
	 * to is an index into the list after removal, so moving 0 to 1 in [A,B,C] gives [B,A,C]. The
	 * new order is then saved and the list resorted.
	 */
	public void moveDict(int from, int to) {
		synchronized(dicts) {
			BaseDict item = dicts.get(from);
			dicts.remove(item);
			dicts.add(to, item);
			saveDictOrder();
			sortDicts();
		}
	}
	
	/**
	 * A missing key makes getBoolean throw; the exception is printed and the dictionary counts as
	 * enabled.
	 */
	public boolean isDisabled(String id) {
		boolean disabled = false;
		String key = disabledKey(id);
		try {
			disabled = DictBoxApp.getSettingsJson().getBoolean(key);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		Log.v("", "key: " + key + " disabled: " + disabled);
		return disabled;
	}
	
	/**
	 * ArrayList.clone is shallow, so the snapshot shares the dictionary objects and only the list
	 * itself is separate.
	 */
	List<BaseDict> copyDicts() {
		List<BaseDict> tempList = new ArrayList<BaseDict>();
		synchronized(this.dicts) {
			tempList = (List<BaseDict>) dicts.clone();
		}
		return tempList;
	}
	
	public boolean isLoaded(String id) {
		synchronized(dicts) {
			for (BaseDict d : dicts) {
				if (d.l().equals(id)) {
					return true;
				}
			}					
		}
		return false;
	}
	
	public boolean isNotBuiltin(BaseDict dict) {
		return !(dict instanceof ImageSearchDictionary);
	}

	/**
	 * When nothing is loaded, a new instance is returned on every call and never stored.
	 */
	public ImageSearchDictionary getBuiltinDict() {
		return builtinDict != null ? builtinDict : new ImageSearchDictionary(true);
	}

	/**
	 * Collects every non-"en" C in list order, duplicates included.
	 */
	public List<String> getSourceLanguages(boolean forSearchingWhatever) {
		List<String> langs = new ArrayList<String>();
		synchronized(dicts) {
			for (BaseDict dict : dicts) {
				if (forSearchingWhatever && dict.l().indexOf("sents") >= 0) {
					continue;
				}
				if (dict.C != null && !dict.C.equals("en")) {
					langs.add(dict.C);
				}
			}
		}
		return langs;
	}

	/**
	 * Same as getSourceLanguages, but collects D values.
	 */
	public List<String> getTargetLanguages(boolean forSearchingWhatever) {
		List<String> langs = new ArrayList<String>();
		synchronized(dicts) {
			for (BaseDict dict : dicts) {
				if (forSearchingWhatever && dict.l().indexOf("sents") >= 0) {
					continue;
				}
				if (dict.D != null && !dict.D.equals("en")) {
					langs.add(dict.D);
				}
			}
		}
		return langs;
	}
}
