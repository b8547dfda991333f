/*
 * Deletes a path recursively, ignoring every failure.
 */
package com.quamevik.hwelfarefamily.util;

import java.io.File;

public class FileUtils {

    /** 删除文件或整个文件夹 */
    public static void deleteFile(File file) {
        // listFiles is null for plain files and missing paths, which ends the recursion; children
        // go first because only an empty directory can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
