/*
 * Wakes the fragment's loader thread each time the WebView reports a finished page; nothing
 * happens once the thread has been cleared.
 */
package com.prisanex.codeviewer;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class PageLoadClient extends WebViewClient {
    final CodeViewerFragment fragment;

    PageLoadClient(CodeViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (fragment.thread == null) {
            return;
        }
        fragment.thread.wakeUp();
    }
}
