/*
 * Shows one file in a retained WebView kept in step with activity.navigationState. The first
 * onCreateView builds the WebView, attaches PageLoadClient and JsBridge, records the current
 * settings and starts a HighlightLoader thread. A later onCreateView reuses that WebView and sends
 * only the changed settings into the page as JavaScript. Search text goes to findText, and
 * onDestroyView stops the thread while the WebView lives on until destroyWebView.
 */
package com.prisanex.codeviewer;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.SearchView;
import android.widget.TextView;

public class CodeViewerFragment extends Fragment implements Refreshable, SearchView.OnQueryTextListener {
    CodeViewerActivity activity;
    String title;
    String path = null;
    HighlightLoader thread = null;
    CodeWebView webView = null;
    /**
     * JsBridge.aa reads slot 0 while synchronized on this array, so code writing the slot should
     * lock the same array.
     */
    final String[] htmlLines = new String[1];
    final Handler handler = new Handler(new ViewMessageHandler(this));
    /**
     * Suffix of the id of the empty span that JsBridge.aa appends; it is reset to 1 for each new
     * WebView.
     */
    long spanId;
    /**
     * Settings the current page was built or last updated with, compared with navigationState on
     * each onCreateView.
     */
    private boolean lineNumbers;
    private boolean wordWrap;
    private int fontSize;
    private int tabWidth;
    private String searchQuery;
    private int frameWidth, frameHeight;

    /**
     * Exceptions from the WebView calls are swallowed and the field is cleared regardless, so the
     * next onCreateView takes the creation path.
     */
    public void destroyWebView() {
        if (webView == null) {
            return;
        }
        try {
            webView.stopLoading();
            webView.clearView();
            webView.destroy();
        } catch (Throwable e) {
            // ignored
        }
        webView = null;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (CodeViewerActivity) getActivity();
        // Retaining the instance keeps webView and the recorded settings across activity
        // recreation, which lets the branch below reuse the page.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        activity.viewerFragment = this;
        activity.searching = false;
        // Each setting that differs from the record is pushed as a javascript: URL acting on CSS
        // classes in the page, and the record is updated so the change is not sent twice.
        if (webView != null) {
            if (activity.navigationState.fragmentManager != null) {
                if (lineNumbers != activity.navigationState.lineNumbers) {
                    // Showing numbers also widens every "b" element to the width of the last "a"
                    // element; hiding only sets display none on the "lines" elements.
                    webView.loadUrl(activity.navigationState.lineNumbers ? "javascript:(function() { var all=document.getElementsByClassName(\"lines\"); for (var i=0; i<all.length; i++) { all[i].style.display=\"inline-block\"; } all=document.getElementsByClassName(\"a\"); var l=all[all.length-1]; var w=l.offsetWidth; all=document.getElementsByClassName(\"b\"); for (var i=0; i<all.length; i++) { all[i].style.width=w+\"px\"; }})()" : "javascript:(function() { var all=document.getElementsByClassName(\"lines\"); for (var i=0; i<all.length; i++) { all[i].style.display=\"none\"; }})()");
                    lineNumbers = activity.navigationState.lineNumbers;
                }
                if (wordWrap != activity.navigationState.wordWrap) {
                    webView.loadUrl("javascript:(function() { var all=document.getElementsByClassName(\"c\"); for (var i=0; i<all.length; i++) { all[i].style.whiteSpace=\"" + (activity.navigationState.wordWrap ? "pre-wrap" : "pre") + "\"; }})()");
                    wordWrap = activity.navigationState.wordWrap;
                }
                if (fontSize != activity.navigationState.fontSize) {
                    webView.loadUrl("javascript:(function() { var all=document.getElementsByClassName(\"table\"); for (var i=0; i<all.length; i++) { all[i].style.fontSize=\"" + activity.navigationState.fontSize + "\"; }})()");
                    fontSize = activity.navigationState.fontSize;
                }
                if (tabWidth != activity.navigationState.tabWidth) {
                    webView.loadUrl("javascript:(function() { var all=document.getElementsByClassName(\"t\"); for (var i=0; i<all.length; i++) { all[i].innerHTML=\"" + HighlightLoader.makeIndent(activity.navigationState.tabWidth, false) + "\"; }})()");
                    tabWidth = activity.navigationState.tabWidth;
                }
                // Slot 0 sets the document text color, 6 the line-number color and border, 7 the
                // WebView background natively, and the others recolor class COLOR_KEYS[i]; each
                // applied flag is cleared.
                for (int i = 0; i < 8; i++) {
                    if (activity.navigationState.dirty[i]) {
                        if (i == 0) {
                            webView.loadUrl("javascript:(function() { document.fgColor=\"" + ViewHelper.colorToHex(activity.navigationState.colors[0]) + "\"; })()");
                        } else if (i == 6) {
                            webView.loadUrl("javascript:(function() { var all=document.getElementsByClassName(\"lines\"); for (var i=0; i<all.length; i++) { all[i].style.color=\"" + ViewHelper.colorToHex(activity.navigationState.colors[6]) + "\"; all[i].style.borderRight=\"1px solid " + ViewHelper.colorToHex(activity.navigationState.colors[6]) + "\"; }})()");
                        } else if (i == 7) {
                            webView.setBackgroundColor(activity.navigationState.colors[7]);
                        } else {
                            webView.loadUrl("javascript:(function() { var all=document.getElementsByClassName(\"" + ViewHelper.COLOR_KEYS[i] + "\"); for (var i=0; i<all.length; i++) { all[i].style.color=\"" + ViewHelper.colorToHex(activity.navigationState.colors[i]) + "\"; }})()");
                        }
                        activity.navigationState.dirty[i] = false;
                    }
                }
            }
            return webView;
        }
        // If construction throws, a blank TextView is returned after showing an error, and no
        // loader thread starts.
        try {
            webView = new CodeWebView(activity);
        } catch (Exception e) {
            TextView contentView = new TextView(activity);
            activity.showError("unsupported Android version\u2026", null);
            return contentView;
        }
        webView.setWebViewClient(new PageLoadClient(this));
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        webView.setBackgroundColor(activity.navigationState.colors[7]);
        webView.addJavascriptInterface(new JsBridge(this), "aa");
        lineNumbers = activity.navigationState.lineNumbers;
        wordWrap = activity.navigationState.wordWrap;
        fontSize = activity.navigationState.fontSize;
        tabWidth = activity.navigationState.tabWidth;
        spanId = 1;
        // The fragment tag supplies the file path; the loader starts last, after the WebView,
        // bridge and span counter are set up.
        path = getTag();
        thread = new HighlightLoader(this);
        thread.start();
        return webView;
    }

    @Override
    public void onResume() {
        // Returning from SettingsFragment with no loader (onDestroyView nulls it) hides the action
        // bar again after 750 ms.
        if ((activity.currentFragment instanceof SettingsFragment) && (thread == null)) {
            new Handler().postDelayed(new HideActionBarTask(this), 750);
        }
        activity.currentFragment = this;
        if (path == null) {
            title = "";
        } else {
            // E.g. "/src/Main.java" gives "Main.java"; a null path or one ending in '/' falls back
            // to "Code Viewer".
            int position = path.lastIndexOf('/');
            title = path.substring(position + 1);
        }
        if (title.isEmpty()) {
            title = "Code Viewer";
        }
        activity.setTitleText(title, false);
        super.onResume();
    }

    private void findText(String text, boolean forward) {
        if (text.isEmpty()) {
            return;
        }
        if (webView == null) {
            return;
        }
        activity.searching = true;
        // Submitting the last query again moves to the next match, typing it again does nothing,
        // and new text starts a fresh find-all and is remembered.
        if (text.equals(searchQuery)) {
            if (forward) {
                webView.findNext(true);
            }
        }
        else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                webView.findAllAsync(text);
            } else {
                webView.findAll(text);
            }
            searchQuery = text;
        }
    }

    @Override
    public boolean isRefreshable() {
        // requestCancel() runs on every call, so asking also issues the cancel request; the result
        // is false when no loader exists.
        return (thread != null) && thread.requestCancel();
    }

    @Override
    public void refresh() {
        // The same width with a taller visible area, e.g. 1080x1200 to 1080x1800, clears the
        // searching flag; the size is then stored for the next comparison.
        if ((frameWidth == activity.visibleWidth) && (frameHeight < activity.visibleHeight)) {
            activity.searching = false;
        }
        frameWidth = activity.visibleWidth;
        frameHeight = activity.visibleHeight;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.ab, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.ab).getActionView();
        searchView.setOnQueryTextListener(this);
        activity.searchView = searchView;
    }

    @Override
    public void onDestroyView() {
        // Shows the action bar that HideActionBarTask may have hidden, then stops the loader; the
        // WebView is kept for reuse.
        if (activity.getActionBar() != null) {
            activity.getActionBar().show();
        }
        super.onDestroyView();
        if (thread == null) {
            return;
        }
        thread.requestStop();
        thread = null;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        findText(newText, false);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        findText(newText, true);
        return true;
    }
}
