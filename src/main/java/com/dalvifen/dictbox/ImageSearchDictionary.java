/*
 * lookup answers at once from the cache when the original picture exists. Otherwise it gives the
 * listener to one ImageSearchLoader, created on first use and reused, and starts a web search. The
 * loader calls back searchWords, which passes the first URL to setPicture. setPicture downloads on
 * the thread pool, writes the thumbnail, and reports the path on the main thread.
 */
package com.dalvifen.dictbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dalvifen.dictbox.model.ImageSearchLoader;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;

/**
 * The built-in pictures dictionary: a word's picture comes from the picture cache in the app's
 * files, or is searched on the web, downloaded into the cache with a thumbnail, and reported as
 * the file's path.
 */
public class ImageSearchDictionary extends DictionaryPlugin implements ImageSearchLoader.WebImageSearchListener {
    /**
     * e.g. a 1000 by 800 picture gives 1000 / 160 = 6 as the sample size; below 320 pixels on the
     * long side the picture decodes at full size.
     */
    private static final int THUMB_SIZE = 160;

    public String cacheKey;
    public boolean noImages;
    public boolean directCallback;
    public boolean useMlModel;
    private ImageSearchLoader loader;

    public ImageSearchDictionary(boolean builtin) {
    }

    @Override
    public String l() {
        return "wikipic";
    }

    @Override
    public String k() {
        return "Image Search";
    }

    static String cacheDir() {
        return DictBoxApp.getFilesDirPath() + "/pictures";
    }

    /**
     * Trimmed and lower-cased, so "Cat " and "cat" share one file; slashes become underscores so
     * the name can't open a subfolder.
     */
    private static String fileName(String word) {
        return word.trim().toLowerCase().replace('/', '_') + ".jpg";
    }

    public static String getOriginPath(String word) {
        return cacheDir() + "/" + fileName(word);
    }

    public static String getThumbPath(String word) {
        return cacheDir() + "/thumbs/" + fileName(word);
    }

    public static boolean hasOriginal(String word) {
        return new File(getOriginPath(word)).exists();
    }

    public static void createThumbnail(String word) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This pass reads only the dimensions, without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getOriginPath(word), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / THUMB_SIZE);
        Bitmap bitmap = BitmapFactory.decodeFile(getOriginPath(word), options);
        // Null when the original is missing or cannot be decoded; no thumbnail is written then.
        if (bitmap == null) {
            return;
        }
        File thumb = new File(getThumbPath(word));
        thumb.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearPictureCache() {
        // Removes the whole folder, thumbnails included, without reporting errors.
        FileUtils.deleteQuietly(new File(cacheDir()));
    }

    public static String getImageCacheSize(Context context) {
        File dir = new File(cacheDir());
        // The byte count shows as a readable size; a missing folder counts as 0.
        return FileUtils.byteCountToDisplaySize(dir.exists() ? FileUtils.sizeOfDirectory(dir) : 0);
    }

    @Override
    public String e(String word) {
        // The same markup for every word; the img starts with no source.
        return "<div style='text-align:left' id='wikipic-def'> <img style='max-width:95%; max-height:300px' class='db' /> </div>";
    }

    @Override
    public void lookup(String word, ResultListener resultListener) {
        // A null word gets no callback at all.
        if (word == null) {
            return;
        }
        // A cache hit reports straight away, without onSearchStarted.
        if (hasOriginal(word)) {
            resultListener.onResult(this, word, getOriginPath(word), true);
            return;
        }
        if (loader == null) {
            loader = new ImageSearchLoader(DictBoxApp.getInstance().getApplicationContext());
            loader.setCallback(this);
        }
        // The listener goes to the loader before onSearchStarted and the search.
        loader.setResultListener(resultListener);
        resultListener.onSearchStarted(this, word);
        loader.search(word);
    }

    /**
     * The key is not used; any existing loader is told to stop.
     */
    public void cancelRequest(String key) {
        if (loader != null) {
            loader.stop();
        }
    }

    @Override
    public void setPicture(final String query, final String uri, final ResultListener resultListener) {
        // No URL found: reported as a failure with a null result.
        if (uri == null) {
            if (resultListener != null) {
                resultListener.onResult(this, query, null, false);
            }
            return;
        }
        // The thread pool executor lets several downloads run at once instead of one after
        // another.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // 10-second connect and read timeouts.
                    FileUtils.copyURLToFile(new URL(uri), new File(getOriginPath(query)), 10 * 1000, 10 * 1000);
                    createThumbnail(query);
                    return getOriginPath(query);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Removes a partial file so hasOriginal never treats it as cached.
                    FileUtils.deleteQuietly(new File(getOriginPath(query)));
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String path) {
                if (resultListener != null) {
                    // ok is true exactly when a path was returned.
                    resultListener.onResult(ImageSearchDictionary.this, query, path, path != null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void reset2() {
    }

    @Override
    public void searchWords(String query, List<String> imageUrls, ResultListener resultListener) {
        // Only the first URL is tried; an empty list ends in a failure through setPicture.
        setPicture(query, imageUrls.isEmpty() ? null : imageUrls.get(0), resultListener);
    }
}
