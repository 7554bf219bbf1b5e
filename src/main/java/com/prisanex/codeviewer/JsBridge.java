package com.prisanex.codeviewer;

import android.webkit.JavascriptInterface;

// The page script calls these methods by name through the "aa" interface.
class JsBridge {
    final CodeViewerFragment fragment;

    JsBridge(CodeViewerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The page script calls this through the "aa" interface.
     */
    @JavascriptInterface
    public String aa() {
        synchronized (fragment.htmlLines) {
            // Reads under the array's lock and appends an empty span whose id is "aa" followed by
            // spanId, for example aa1.
            return fragment.htmlLines[0] + "<span id=\"aa" + fragment.spanId + "\"></span>";
        }
    }

    @JavascriptInterface
    public void ab() {
        if (fragment.thread == null) {
            return;
        }
        fragment.thread.wakeUp();
    }
}
