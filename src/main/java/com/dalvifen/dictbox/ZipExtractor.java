/*
 * Extracts zip archives into a directory, either from a file or from a stream, and reports
 * per-file progress to a ScoreListener. Both methods skip directory entries and any entry whose
 * path would resolve outside the target. They create parent folders as files are written and
 * return true only when the whole archive was read without an exception. Progress is counted by
 * entries for files and by bytes for streams.
 */
package com.dalvifen.dictbox;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; the trailing separator
     * stops a sibling such as "/data/dict2" from passing as inside "/data/dict".
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns whether every entry was extracted.
     */
    public boolean unzipFile(File zipfile, File directory, ScoreListener scoreListener) {
        ZipFile zfile = null;
        try {
            // Any exception, including one from a single entry, ends extraction and returns false,
            // and files already written stay in place.
            zfile = new ZipFile(zipfile);
            Enumeration<? extends ZipEntry> entries = zfile.entries();
            int numFiles = zfile.size();
            // A null listener is replaced by one that only logs, so the loop can always report.
            if (scoreListener == null) {
                scoreListener = new ScoreListener() {
                    @Override
                    public void onScore(String text, double progress) {
                        Log.v("", "progress: " + progress);
                    }
                };
            }
            // Counts every entry, including directories and skipped ones, so progress reflects
            // position in the archive; for example, the 3rd of 8 entries reports 3 * 100 / 8 = 37
            // in integer arithmetic. An empty archive never enters the loop, so there is no
            // division by zero.
            int i = 0;
            while (entries.hasMoreElements()) {
                i += 1;
                ZipEntry entry = entries.nextElement();
                long fileSize = entry.getSize();
                long compressedSize = entry.getCompressedSize();
                File file = new File(directory.getPath() + "/" + entry.getName());
                // Entries that would land outside the directory are skipped without failing the
                // archive.
                if (!isInsideDirectory(directory, file)) {
                    continue;
                }
                if (entry.isDirectory()) {
                } else {
                    Log.v("", "file: " + file);
                    file.getParentFile().mkdirs();
                    InputStream in = zfile.getInputStream(entry);
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        byte[] buffer = new byte[1024];
                        int len;
                        // read returns -1 at the end of the entry; a 0 is still accepted and
                        // writes nothing.
                        while ((len = in.read(buffer)) >= 0) {
                            out.write(buffer, 0, len);
                        }
                        in.close();
                        out.close();
                    } finally {
                        // Closing again here covers streams left open when copying throws.
                        org.apache.commons.io.IOUtils.closeQuietly(in);
                        org.apache.commons.io.IOUtils.closeQuietly(out);
                    }

                    scoreListener.onScore(org.apache.commons.io.FilenameUtils.getName(entry.getName()), (i * 100 / numFiles));
                }
            }

            zfile.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        org.apache.commons.io.IOUtils.closeQuietly(zfile);
        return false;
    }

    public boolean unzipStream(InputStream fs, File directory, ScoreListener scoreListener) {
        ZipInputStream zipInput = null;
        try {
            long totalBytes = 0;
            long bytes = 0;
            zipInput = new ZipInputStream(fs);
            if (scoreListener == null) {
                scoreListener = new ScoreListener() {
                    @Override
                    public void onScore(String text, double progress) {
                        Log.v("", "progress: " + progress);
                    }
                };
            }
            // available() is the stream's estimate of bytes left to read and can be 0, so it only
            // approximates the archive size.
            totalBytes = fs.available();
            ZipEntry entry;
            while ((entry = zipInput.getNextEntry()) != null) {
                File file = new File(directory.getPath() + "/" + entry.getName());
                if (!isInsideDirectory(directory, file)) {
                    continue;
                }
                if (entry.isDirectory()) {
                } else {
                    Log.v("", "file: " + file);
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = zipInput.read(buffer)) >= 0) {
                            out.write(buffer, 0, len);
                            // Counts uncompressed bytes written, which can exceed the compressed
                            // estimate taken from available().
                            bytes += len;
                        }
                        out.close();
                    } finally {
                        org.apache.commons.io.IOUtils.closeQuietly(out);
                    }
                    String fileName = org.apache.commons.io.FilenameUtils.getName(entry.getName());
                    // Reports bytes as a percentage of the estimate, for example 250 of 1000 gives
                    // 25; with no estimate, or once written bytes pass it, 99 is reported.
                    if (totalBytes > 0 && bytes <= totalBytes) {
                        scoreListener.onScore(fileName, 100l * bytes / totalBytes);
                    } else {
                        scoreListener.onScore(fileName, 99);
                    }
                }
            }

            zipInput.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        org.apache.commons.io.IOUtils.closeQuietly(zipInput);
        return false;
    }
}
