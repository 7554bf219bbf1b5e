/*
 * One listing row: a display name and a path, where a null path marks "..".
 */
package com.prisanex.codeviewer;

class FileItem {
    final String path;
    final String name;
    boolean directory;
    long size;

    FileItem(String pName, String pPath) {
        name = pName;
        path = pPath;
        directory = true;
        size = 0L;
    }
}
