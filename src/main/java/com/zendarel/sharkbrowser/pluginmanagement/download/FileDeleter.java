/*
 * A Runnable, so it can run on a thread or executor, that removes either one named file or a
 * folder with everything under it.
 */
package com.zendarel.sharkbrowser.pluginmanagement.download;

import java.io.File;

/**
 * Deletes a downloaded file from its folder, or the whole folder when deleteFolder is set.
 */
public class FileDeleter implements Runnable {
    private final String folderPath;
    private final boolean deleteFolder;
    private final String fileName;

    public FileDeleter(String folderPath, boolean deleteFolder, String fileName) {
        this.folderPath = folderPath;
        this.deleteFolder = deleteFolder;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        if (deleteFolder) {
            // The whole folder goes, whatever fileName holds; with deleteFolder false and a null
            // fileName nothing is removed.
            delete(new File(folderPath));
        } else if (fileName != null) {
            delete(new File(folderPath, fileName));
        }
    }

    private static void delete(File file) {
        // Children go first because File.delete fails on a non-empty directory; listFiles gives
        // null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
