package app.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where downloaded ad files live: one folder per kind under the app's files directory, each file
 * named by its network id and the MD5 of its URL, keeping the URL's extension.
 */
public class CacheUtils {

    public static String getPvDirName() {
        return "tellalin_video";
    }

    public static String getPiDirName() {
        return "tellalin_image";
    }

    public static String getArchiveDirName() {
        return "tellalin_archive";
    }

    public static String getIgaDirName() {
        return "tellalin_iga";
    }

    /**
     * Creates the folder if it is missing.
     */
    public static String getFolderPath(Context context, String folderName) {
        File dir = new File(context.getFilesDir(), folderName);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The extension of the URL's last path segment with its dot, e.g. ".mp4", or "" when it has none.
     */
    public static String getFileExtension(String url) {
        String path = url.split("[?#]", 2)[0];
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot) : "";
    }

    public static String buildFileName(String url, String networkId) {
        return networkId + "_" + HashUtils.md5(url) + getFileExtension(url);
    }

    public static String buildCachePath(Context context, String url, String networkId, String folderName) {
        return getFolderPath(context, folderName) + "/" + buildFileName(url, networkId);
    }

    public static boolean isCached(Context context, String url, String networkId, String folderName) {
        File file = new File(buildCachePath(context, url, networkId, folderName));
        return file.isFile() && file.length() > 0;
    }

    public static boolean deleteFile(String path) {
        return ValidationUtils.isNonEmpty(path) && new File(path).delete();
    }

    public static void deleteFolderContents(Context context, String folderName) {
        File[] files = new File(getFolderPath(context, folderName)).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static boolean copyFile(File source, File target) {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
