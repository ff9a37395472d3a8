/*
 * Extracts a zip file from zipPath into outputDir, recreating directory entries and writing each
 * file entry in 1024-byte chunks. Both paths are public fields read when unzip runs, so they may
 * be changed before calling it. Errors surface as IOException to the caller, and the zip stream is
 * closed in every case.
 */
package app.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

	public String zipPath;
	public String outputDir;

	/**
	 * The constructor calls createDirectory(""), which makes no directory. The output folder
	 * itself is created during extraction.
	 */
	public ZipExtractor(String path, String targetFolder) {
		zipPath = path;
		outputDir = targetFolder;
		createDirectory("");
	}

	public void unzip() throws IOException {
		Log.i("UNZIPUTIL", "Starting to unzip");
		// Opened outside the try block; closing zipInputStream in the finally block also closes
		// this stream.
		FileInputStream fileInputStream = new FileInputStream(zipPath);
		ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
		try {
		ZipEntry entry = null;
		while ((entry = zipInputStream.getNextEntry()) != null) {
			Log.v("UNZIPUTIL", "Unzipping " + entry.getName());

			if (entry.isDirectory()) {
				// Directory entries are created directly under the output path.
				createDirectory(outputDir + "/" + entry.getName());
				continue;
			} else {
				File outFile = new File(outputDir, entry.getName());
				// Refuse entries whose name would place them outside the target folder
				if (!outFile.getCanonicalPath().startsWith(new File(outputDir).getCanonicalPath() + File.separator)) {
					throw new IOException("Zip entry is outside of the target folder: " + entry.getName());
				}
				// Create the parent folder in case no directory entry preceded this entry.
				outFile.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(outFile);
				try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count = 0;
				// Each chunk passes through baos, which is cleared after every write, so memory
				// use stays at one chunk.
				while ((count = zipInputStream.read(buffer)) != -1) {
					baos.write(buffer, 0, count);
					fos.write(baos.toByteArray());
					baos.reset();
				}

				} finally {
				fos.close();
				}
				// Ends the current entry so the next getNextEntry starts at the following one.
				zipInputStream.closeEntry();
			}
		}
		} finally {
		zipInputStream.close();
		}

		Log.i("UNZIPUTIL", "Finished unzip");
	}

	public final void createDirectory(String dir) {
		File f = new File(dir);
		Log.i("UNZIPUTIL", "creating dir " + dir);
		if (dir.length() >= 0)
			if (!f.isDirectory()) {
				// Creates missing parents as well; the result is ignored, so a failure shows up
				// only when a file is later written there.
				f.mkdirs();
			}
	}

}
