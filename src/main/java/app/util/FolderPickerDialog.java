/*
 * The current folder lives in the field folder, starting at the external storage root. show2 lists
 * it, and each tap changes that field and calls show2 again, so the user moves through a chain of
 * dialogs. Select reports whatever folder the visible dialog shows.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user walk the storage folders and pick one: a tap opens a folder, ".." goes up.
 */
public class FolderPickerDialog {

    public interface FolderSelectListener {
        void onFolderSelected(String folderPath);
    }

    public final Activity activity;
    public final FolderSelectListener listener;
    public File folder = Environment.getExternalStorageDirectory();

    public FolderPickerDialog(Activity activity, FolderSelectListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Lists only subfolders, sorted by name.
     */
    public void show2() {
        final List<String> names = new ArrayList<>();
        // listFiles returns null for a folder that cannot be read, and the list then holds at most
        // "..".
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) names.add(child.getName());
            }
        }
        Collections.sort(names);
        // Inserted after sorting so ".." stays on top; at the file system root the parent is null
        // and the entry is left out.
        if (folder.getParentFile() != null) names.add(0, "..");
        new AlertDialog.Builder(activity)
                .setTitle(folder.getAbsolutePath())
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    String name = names.get(which);
                    // The tap index maps into names, which includes the ".." entry, so the index
                    // lines up with the rows shown.
                    folder = "..".equals(name) ? folder.getParentFile() : new File(folder, name);
                    show2();
                })
                .setPositiveButton("Select", (dialog, which) -> listener.onFolderSelected(folder.getAbsolutePath()))
                .setNegativeButton("Cancel", null)
                .show();
    }
}
