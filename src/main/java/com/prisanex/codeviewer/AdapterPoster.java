/*
 * Runs on the UI thread once EntryLoader has filled the fragment's entries, and installs a new
 * FileListAdapter over them.
 */
package com.prisanex.codeviewer;

class AdapterPoster implements Runnable {
        final EntryLoader loader;

        AdapterPoster(EntryLoader pLoader) {
            loader = pLoader;
        }

        @Override
        public void run() {
            FileListAdapter adapter = new FileListAdapter(loader.fragment.host, loader.fragment.entries);
            loader.fragment.setListAdapter(adapter);
        }
    }
