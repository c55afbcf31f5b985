/*
 * Static file helpers: a file name taken from a path, an existence check and a recursive delete.
 */
package com.peltavan.mhome;

import java.io.File;

public class QFILE {

    public static String getFilenameFromPath(String path) {
        // With no slash, lastIndexOf returns -1 and the whole path is kept; "a/b.txt" gives
        // "b.txt".
        return path.substring(path.lastIndexOf("/") + 1);
    }

    public static boolean fileIsExists(String path) {
        return new File(path).exists();
    }

    //删除文件或目录(含子目录)
    public static void deleteFile(File file) {
        // listFiles is null for a plain file, which ends the recursion; children are deleted first
        // because a non-empty directory cannot be deleted. Return values are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
