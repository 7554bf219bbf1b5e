package com.prisanex.codeviewer;

import java.util.Comparator;

/**
 * Directories come before files. Among directories "..", which has a null path, comes first;
 * otherwise names compare ignoring case.
 */
class DirectoryFirstComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            FileItem dir1 = (FileItem) o1;
            FileItem dir2 = (FileItem) o2;
            if (dir2.directory && !dir1.directory) {
                return 1;
            } else if (dir1.directory && !dir2.directory) {
                return -1;
            } else if (dir2.path == null) {
                return 1;
            } else {
                return dir1.path == null ? -1 : dir1.name.compareToIgnoreCase(dir2.name);
            }
        }
    }
