/*
 * Lists one folder, or one folder level inside a zip, taking its path from the fragment tag.
 * onActivityCreated fills the activity-wide storageRoots once, shows an empty list and starts an
 * EntryLoader thread, which later replaces entries and the adapter. Taps open files in
 * CodeViewerFragment, pop back on "..", and push a new browser for folders and for zip files that
 * can be opened.
 */
package com.prisanex.codeviewer;

import android.app.ListFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

public class FileBrowserFragment extends ListFragment implements Refreshable {
    CodeViewerActivity host;
    /**
     * Written by EntryLoader on its worker thread; it stays empty until that thread finishes.
     */
    List entries;
    /**
     * Null until the first onActivityCreated copies the tag in; that null check decides whether a
     * load is started.
     */
    String path;

    public FileBrowserFragment() {
        this.host = null;
        this.path = null;
    }

    @Override
    public boolean isRefreshable() {
        // This list has nothing to refresh on request: it reports false and refresh does nothing.
        return false;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // With the instance retained, path and entries survive activity recreation, so a later
        // onActivityCreated reuses entries and starts no second loader.
        this.setRetainInstance(true);
        this.host = (CodeViewerActivity) this.getActivity();
        CodeViewerFragment viewer = this.host.viewerFragment;
        if (viewer != null) {
            viewer.destroyWebView();
        }

        this.host.applyActionBarPadding();
        // The roots are collected once per activity and shared by every EntryLoader. Each group
        // has its own try, so one failing call drops only the rest of its own group.
        if (this.host.storageRoots == null) {
            this.host.storageRoots = new ArrayList();

            try {
                this.host.storageRoots.add(Environment.getRootDirectory().getAbsolutePath());
                this.host.storageRoots.add(Environment.getDataDirectory().getAbsolutePath());
                this.host.storageRoots.add(Environment.getDownloadCacheDirectory().getAbsolutePath());
            } catch (Throwable ex) {
            }

            try {
                this.host.storageRoots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            } catch (Throwable ex) {
            }

            try {
                this.host.storageRoots.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                // DIRECTORY_DOCUMENTS exists from API 19 onward, which is the first level above
                // JELLY_BEAN_MR2.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    this.host.storageRoots.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
                }
            } catch (Throwable ex) {
            }

            // Above M means API 24 or later, where getStorageVolumes is available; getPathFile is
            // looked up by reflection, and any failure leaves the roots gathered so far.
            // Duplicates are skipped.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                try {
                    Method getPathFile = StorageVolume.class.getDeclaredMethod("getPathFile");
                    StorageManager sm = (StorageManager) this.host.getSystemService(Context.STORAGE_SERVICE);
                    Iterator volumes = sm.getStorageVolumes().iterator();

                    while (volumes.hasNext()) {
                        StorageVolume sv = (StorageVolume) volumes.next();
                        File path = (File) getPathFile.invoke(sv);
                        String pathStr = path.getAbsolutePath();
                        if (!this.host.storageRoots.contains(pathStr)) {
                            this.host.storageRoots.add(pathStr);
                        }
                    }
                } catch (Throwable ex) {
                }
            }
        }

        // On the first creation an empty list is shown straight away; the loader swaps in the real
        // one.
        if (this.path == null) {
            this.entries = new ArrayList();
        }

        // The adapter is set on every creation, because a retained fragment gets a new list view
        // after recreation.
        this.setListAdapter(new FileListAdapter(this.host, this.entries));
        this.registerForContextMenu(this.getListView());
        if (this.path == null) {
            this.path = this.getTag();
            ZipFile zipFile = null;
            if (this.path != null) {
                String zipPath = this.path;
                // Only the zip file part of a "///" path is tested and opened.
                if (zipPath.contains("///")) {
                    zipPath = zipPath.split("///")[0];
                }

                if (zipPath.toLowerCase(Locale.getDefault()).endsWith(".zip")) {
                    try {
                        // If the zip cannot be opened, zipFile stays null and the loader treats
                        // the path as a folder, which for a zip path usually yields only "..".
                        zipFile = this.host.openZipFile(zipPath);
                    } catch (Throwable ex) {
                    }
                }
            }

            (new Thread(new EntryLoader(this, zipFile))).start();
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        FileItem fi = (FileItem) this.getListAdapter().getItem(position);
        boolean isZip = false;
        // A ".zip" name counts as a zip only if it opens; the handle is closed again here, and a
        // zip that fails to open is shown as a file.
        if (fi.path != null && !fi.directory && fi.path.toLowerCase(Locale.getDefault()).endsWith(".zip")) {
            isZip = true;

            try {
                this.host.openZipFile(fi.path).close();
            } catch (Throwable ex) {
                isZip = false;
            }
        }

        // File entries open in the viewer; ".." is the only item with a null path, so it pops
        // back; folders and zips push a new browser for fi.path.
        if (!fi.directory && !isZip) {
            this.host.navigationState.showFragment(new CodeViewerFragment(), fi.path, true);
        } else if (fi.path == null) {
            this.host.navigationState.popBackStack();
        } else {
            this.host.navigationState.showFragment(new FileBrowserFragment(), fi.path, true);
        }

    }

    @Override
    public void onResume() {
        this.host.currentFragment = this;
        // Example: "/a/b.zip///src/" becomes "/a/b.zip/src/" and then "/a/b.zip/src"; "/" alone
        // shows as "Code Viewer".
        String title = this.path;
        if (title.contains("///")) {
            title = title.replace("///", "/");
            if (title.endsWith("/")) {
                title = title.substring(0, title.length() - 1);
            }
        }

        if (title.compareTo("/") == 0) {
            title = "Code Viewer";
        }

        this.host.setTitleText(title, true);
        super.onResume();
    }
}
