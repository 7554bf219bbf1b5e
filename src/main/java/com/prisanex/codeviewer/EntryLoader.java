/*
 * Runs one listing pass for FileBrowserFragment on a worker thread, then hands off to the UI
 * thread. fragment.path and fragment.host.storageRoots must already be set, since both are read
 * without null checks. entries is replaced on this thread and read by AdapterPoster on the UI
 * thread, so nothing else should touch it between start and the posted runnable.
 */
package com.prisanex.codeviewer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Fills fragment.entries off the UI thread: a folder listing when zipFile is null, otherwise one
 * level of the zip, which is then closed. It then sorts them and posts the adapter.
 */
class EntryLoader implements Runnable {
        /**
         * The fragment supplies the path, the host and the entries slot that this run fills.
         */
        final FileBrowserFragment fragment;
        /**
         * A zip that is already open, or null to list the file system; when it is non-null, this
         * loader closes it.
         */
        final ZipFile zipFile;

        EntryLoader(FileBrowserFragment pFragment, ZipFile pZipFile) {
            fragment = pFragment;
            zipFile = pZipFile;
        }

        @Override
        public void run() {
            if (zipFile == null) {
                File file = null;
                try {
                    // A missing path becomes an empty array, so the listing holds only ".." and
                    // any storage roots.
                    file = new File(fragment.path);
                    if (!file.exists()) {
                        file = null;
                    }
                } catch (Throwable ex) {
                }

                // File.listFiles returns null for a non-directory or an I/O error; files.length
                // then throws, the catch below ends the loop, and the list keeps only what was
                // already added.
                File[] files = file != null ? file.listFiles() : new File[0];
                ArrayList list = new ArrayList();
                // Every path except "/" gets a ".." entry; for example, "/sdcard" gets one and "/"
                // does not.
                if (fragment.path.length() > 1) {
                    list.add(new FileItem("..", null));
                }

                try {
                    int i = 0;

                    for (int len = files.length; i < len; ++i) {
                        File child = files[i];
                        FileItem item = new FileItem(child.getName(), child.getAbsolutePath());
                        // FileItem starts out as a directory, so only plain files need their size
                        // and flag set.
                        if (!child.isDirectory()) {
                            item.size = child.length();
                            item.directory = false;
                        }

                        list.add(item);
                    }
                } catch (Exception ex) {
                }

                // Add the first path segment of every known storage root below this directory
                Iterator roots = fragment.host.storageRoots.iterator();

                while (roots.hasNext()) {
                    String root = (String) roots.next();
                    // Example: path "/storage" and root "/storage/emulated/0" give rest
                    // "emulated/0", so the entry "emulated" has the path "/storage/emulated".
                    if (!root.startsWith(fragment.path)) {
                        continue;
                    }

                    String rest = root.substring(fragment.path.length());
                    if (rest.startsWith("/")) {
                        rest = rest.substring(1);
                    } else if (!fragment.path.endsWith("/")) {
                        // "/sdcard2" starts with "/sdcard" as text but is not below it.
                        continue;
                    }

                    // A root equal to the current path adds nothing.
                    if (rest.isEmpty()) {
                        continue;
                    }

                    String name = rest.split("/")[0];
                    String filePath = fragment.path;
                    if (!filePath.endsWith("/")) {
                        filePath += "/";
                    }

                    filePath += name;
                    // This makes roots visible even when listFiles cannot see them, while skipping
                    // roots that are already listed as directories.
                    boolean found = false;
                    Iterator items = list.iterator();

                    while (items.hasNext()) {
                        FileItem existing = (FileItem) items.next();
                        if (existing.directory && existing.path != null && existing.path.compareTo(filePath) == 0) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        list.add(new FileItem(name, filePath));
                    }
                }

                fragment.entries = list;
            } else {
                String dir = fragment.path;
                String pathElem = "";
                int pathSize = 1;
                String zipPath;
                // A zip path has the form zip file path, "///", inner prefix. pathSize is the
                // number of segments an entry name must have: for "src/main/" it is 1 + 2 = 3, so
                // "src/main/A.java" and "src/main/java/" match and "src/main/java/B.java" does
                // not. At the zip root the prefix is "" and pathSize is 1.
                if (dir.contains("///")) {
                    String[] arr = fragment.path.split("///");
                    zipPath = arr[0];
                    pathElem = arr[1];
                    pathSize += arr[1].split("/").length;
                } else {
                    zipPath = fragment.path;
                }

                ArrayList list = new ArrayList();
                // A zip listing always offers "..", even at the zip root, because it returns to
                // the folder that holds the zip.
                list.add(new FileItem("..", null));
                Enumeration entries = zipFile.entries();

                while (entries.hasMoreElements()) {
                    ZipEntry entry = null;

                    try {
                        entry = (ZipEntry) entries.nextElement();
                    } catch (Throwable ex) {
                    }

                    // If nextElement fails, the scan ends and keeps the entries read so far.
                    if (entry == null) {
                        break;
                    }

                    String name = entry.getName();
                    String[] parts = name.split("/");
                    if (parts.length == pathSize && name.startsWith(pathElem)) {
                        // The item path is built in the same "///" form, so the next fragment can
                        // parse it again; directory names keep their trailing slash, which serves
                        // as the next prefix.
                        FileItem item = new FileItem(parts[pathSize - 1], zipPath + "///" + name);
                        if (!entry.isDirectory()) {
                            item.size = entry.getSize();
                            item.directory = false;
                        }

                        list.add(item);
                    }
                }

                try {
                    // The zip is closed once it has been read, so each level opens its own handle.
                    zipFile.close();
                } catch (Throwable ex) {
                }

                fragment.entries = list;
            }

            // Sorting happens on the worker thread, and the adapter is then built only on the UI
            // thread.
            Collections.sort(fragment.entries, new DirectoryFirstComparator());
            fragment.host.runOnUiThread(new AdapterPoster(this));
        }
    }
