/*
 * Stand-in for the Google Drive Android API (play-services-drive), which no registry serves and
 * whose service has been shut down: the drive is a local folder (the app's "drive" directory), a
 * DriveId is a path in it, and a GoogleApiClient that adds Drive.API connects at once. Called
 * members only.
 */
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.LocalApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    public static final Api<Api.ApiOptions.NoOptions> API = LocalApiClient.api("Drive.API");

    public static final DriveApi DriveApi = new DriveApi() {
        public PendingResult<DriveApi.DriveContentsResult> newDriveContents(GoogleApiClient client) {
            return done(new Outcome(new Contents(null)));
        }

        // Succeeds at once with nothing to sync, where the library asks the Drive service to sync
        // its local data.
        public PendingResult<Status> requestSync(GoogleApiClient client) {
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        public DriveFolder getRootFolder(GoogleApiClient client) {
            return new Resource(DriveId.decodeFromString(""));
        }
    };

    static final Status FAILED = new Status(CommonStatusCodes.ERROR, "No such file or folder on the drive");

    private Drive() {
    }

    static File root(GoogleApiClient client) {
        return client.getContext().getDir("drive", Context.MODE_PRIVATE);
    }

    static <R extends Result> PendingResult<R> done(R result) {
        return PendingResults.immediatePendingResult(result);
    }

    /** The answer to any request: success with its payload, or a failed status without one. */
    static final class Outcome implements DriveApi.MetadataBufferResult, DriveApi.DriveContentsResult,
            DriveFolder.DriveFolderResult, DriveFolder.DriveFileResult {
        private final Object payload;

        Outcome(Object payload) { this.payload = payload; }
        public Status getStatus() { return payload != null ? Status.RESULT_SUCCESS : FAILED; }
        public MetadataBuffer getMetadataBuffer() { return (MetadataBuffer) payload; }
        public void release() { }
        public DriveContents getDriveContents() { return (DriveContents) payload; }
        public DriveFolder getDriveFolder() { return (DriveFolder) payload; }
        public DriveFile getDriveFile() { return (DriveFile) payload; }
    }

    /** A folder or file of the drive, by its path under the drive folder. */
    static final class Resource implements DriveFolder, DriveFile {
        private final DriveId id;

        Resource(DriveId id) { this.id = id; }

        public DriveId getDriveId() { return id; }

        File file(GoogleApiClient client) { return new File(root(client), id.encodeToString()); }

        DriveId child(String title) {
            String path = id.encodeToString();
            return DriveId.decodeFromString(path.isEmpty() ? title : path + "/" + title);
        }

        public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient c, Query query) {
            File[] files = file(c).listFiles();
            if (files == null) return done(new Outcome(null));
            // Any sort order sorts by file name only, ascending, whatever order it asks for;
            // without one, the order is whatever listFiles gives.
            if (query.sortOrder != null) Arrays.sort(files, Comparator.comparing(File::getName));
            MetadataBuffer buffer = new MetadataBuffer();
            for (File f : files) {
                Entry entry = new Entry(f, child(f.getName()));
                if (query.matches(entry)) buffer.add(entry);
            }
            return done(new Outcome(buffer));
        }

        public PendingResult<DriveFolderResult> createFolder(GoogleApiClient c, MetadataChangeSet s) {
            File dir = new File(file(c), s.title);
            return done(new Outcome(dir.mkdirs() || dir.isDirectory() ? new Resource(child(s.title)) : null));
        }

        public PendingResult<DriveFileResult> createFile(GoogleApiClient c, MetadataChangeSet s, DriveContents d) {
            try (OutputStream out = new FileOutputStream(new File(file(c), s.title))) {
                out.write(((Contents) d).written.toByteArray());
                return done(new Outcome(new Resource(child(s.title))));
            } catch (IOException e) {
                return done(new Outcome(null));
            }
        }

        /**
         * The mode and the progress listener are ignored, and the whole file is read into memory
         * at once.
         */
        public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient c, int mode, DownloadProgressListener l) {
            try {
                return done(new Outcome(new Contents(Files.readAllBytes(file(c).toPath()))));
            } catch (IOException e) {
                return done(new Outcome(null));
            }
        }
    }

    /** Contents read from a file, or (with no bytes) new contents being written. */
    static final class Contents implements DriveContents {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        private final byte[] bytes;

        Contents(byte[] bytes) { this.bytes = bytes; }
        public InputStream getInputStream() { return new ByteArrayInputStream(bytes); }
        public OutputStream getOutputStream() { return written; }
        /**
         * Does nothing here, where the library gives up the contents without saving them.
         */
        public void discard(GoogleApiClient client) { }
    }

    /** The metadata of a file or folder on the drive. */
    static final class Entry extends Metadata {
        private final File file;
        private final DriveId id;

        Entry(File file, DriveId id) { this.file = file; this.id = id; }
        public String getTitle() { return file.getName(); }
        public DriveId getDriveId() { return id; }
        public boolean isFolder() { return file.isDirectory(); }
        /**
         * Never true here, unlike the library, which reports whether the item is in the trash.
         */
        public boolean isTrashed() { return false; }
        public boolean isEditable() { return true; }
        public Date getModifiedDate() { return new Date(file.lastModified()); }

        /**
         * Guessed from the file name, where the library returns the MIME type stored with the
         * file.
         */
        public String getMimeType() {
            if (isFolder()) return "application/vnd.google-apps.folder";
            String type = URLConnection.guessContentTypeFromName(file.getName());
            return type != null ? type : "application/octet-stream";
        }
    }
}
