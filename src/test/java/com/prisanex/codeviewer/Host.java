/*
 * Drives the app under Robolectric as both a user and a browser page would. start clears the
 * shared static state, builds the activity through setup and then calls play. play pumps the main
 * looper, and answerPage feeds the WebView's loads back into the app. allow grants storage and
 * replays the permission result. page, chunks and limit are static, so they are shared by every
 * test in the JVM: start must run before a test reads page, and the Before method resets limit.
 * rows, tap, button and dialog read or press the UI a user would see.
 */
package com.prisanex.codeviewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does the host's part for the start and the tests: launches the activity, answers the storage
 * permission as a user tapping Allow, and plays the WebView, whose script Robolectric does not run.
 * The tests extend it for a storage root of their own.
 */
public class Host {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so files
     * written by one test never show in another test's listing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File root;

    @Before
    public void storage() throws IOException {
        // limit is static, so it is reset here; otherwise a test that lowered it would hold back
        // the page of the next test.
        root = tmp.newFolder("root");
        limit = Integer.MAX_VALUE;
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
    }

    /**
     * Matches a loaded javascript URL that sets one element's innerHTML from a call on the bridge
     * named aa. Group 1 is the element id, which names the empty span in page that receives the
     * chunk.
     */
    private static final Pattern FILL = Pattern.compile("getElementById\\(\"(aa\\d+)\"\\)\\.innerHTML=aa\\.aa\\(\\)");
    /**
     * Compared by reference, so the same load object or URL string is handled once, while a new
     * load whose text happens to equal the last one is still handled.
     */
    private static Object lastPage, lastUrl;
    /** The page's HTML as its script filled it. */
    static StringBuilder page = new StringBuilder();
    /** Chunks handed over; a test stops playing after this many when limit is set. */
    static int chunks, limit = Integer.MAX_VALUE;

    static CodeViewerActivity start(Intent intent, boolean allow) {
        // Clears what a previous start left, so page and the counters only reflect this activity's
        // document.
        page.setLength(0);
        lastPage = lastUrl = null;
        chunks = 0;
        // setup runs the activity through create, start, resume and visible, so its first requests
        // are already queued when play begins.
        CodeViewerActivity activity = Robolectric.buildActivity(CodeViewerActivity.class, intent).setup().get();
        play(activity);
        // With allow false the permission request stays unanswered, so a test can check the screen
        // before the grant.
        if (allow) {
            allow(activity);
        }
        return activity;
    }

    static void allow(CodeViewerActivity activity) {
        // The grant goes to the shadow package manager first, so any later permission check by the
        // app agrees with the result passed on the next line.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Request code 0 is the code that browseFolders shows the activity using for its storage
        // request.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        play(activity);
    }

    /**
     * Steps the main looper one task at a time, answering the page's loads as the real page
     * would, until nothing has happened for a while and no thread of the app's runs.
     */
    static void play(CodeViewerActivity activity) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // quiet holds the last moment anything happened. The loop ends only after 100 ms with no
        // task run, no page answer and no app thread running; a background load taking 300 ms
        // keeps moving quiet forward until its thread is parked.
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() - quiet < 100) {
            boolean busy = false;
            if (!main.isIdle()) {
                // Only one task runs per pass, so answerPage can react to each load between tasks,
                // as a page would between messages.
                main.runOneTask();
                busy = true;
            }
            busy |= answerPage(activity);
            // Running app threads count as activity because they may post to the main looper
            // later; without this check play could return before a background load ends.
            if (busy || appThreadRuns()) {
                quiet = System.currentTimeMillis();
            } else {
                try {
                    // A short sleep keeps the loop from spinning at full speed while it waits out
                    // the quiet period.
                    Thread.sleep(2);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * A thread counts as the app's when it is not WAITING and any frame of its stack lies in the
     * app's package. Parked pool threads are WAITING and are skipped, and the current thread is
     * skipped because it is the one running play.
     */
    private static boolean appThreadRuns() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread() && thread.getKey().getState() != Thread.State.WAITING) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("com.prisanex.codeviewer.")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean answerPage(CodeViewerActivity activity) {
        CodeViewerFragment viewer = activity.viewerFragment;
        if (viewer == null || viewer.webView == null) {
            return false;
        }
        ShadowWebView web = shadowOf((android.webkit.WebView) viewer.webView);
        // A fresh loadDataWithBaseURL replaces page with the new document, then reports the page
        // as finished so the app's client sees what a real WebView would send after parsing.
        if (web.getLastLoadDataWithBaseURL() != null && web.getLastLoadDataWithBaseURL() != lastPage) {
            lastPage = web.getLastLoadDataWithBaseURL();
            page.setLength(0);
            page.append(web.getLastLoadDataWithBaseURL().data);
            web.getWebViewClient().onPageFinished(viewer.webView, null);
            return true;
        }
        String url = web.getLastLoadedUrl();
        // Past limit, new URLs are left unanswered and lastUrl is not moved, so raising limit
        // later answers that same URL.
        if (url == null || url == lastUrl || chunks >= limit) {
            return false;
        }
        lastUrl = url;
        Matcher m = FILL.matcher(url);
        if (!m.find()) {
            return false;
        }
        // The object the app registered under the name aa is fetched back from the shadow and
        // called directly, standing in for the page script.
        JsBridge bridge = (JsBridge) web.getJavascriptInterface("aa");
        String span = "<span id=\"" + m.group(1) + "\">";
        int at = page.indexOf(span + "</span>");
        // The chunk goes right after the opening tag of the still-empty span, so page grows in the
        // same way the document would.
        page.insert(at + span.length(), bridge.aa());
        chunks++;
        // ab is called only after the chunk is in page and counted, keeping the order the page
        // script would use.
        bridge.ab();
        return true;
    }

    /** The rows the folder list shows, as "name|info". */
    static List<String> rows(FileBrowserFragment fragment) {
        List<String> rows = new ArrayList<>();
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        // Each row view is built through the adapter rather than taken from the ListView's
        // children, so rows that are off screen are read too.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // The two TextViews of each row are joined with "|", for example "a.txt|2 bytes".
            rows.add(((TextView) row.findViewById(R.id.ab)).getText() + "|" + ((TextView) row.findViewById(R.id.ac)).getText());
        }
        return rows;
    }

    static void tap(FileBrowserFragment fragment, String name, CodeViewerActivity activity) {
        ListView list = fragment.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Names must match exactly; with duplicate names the first row wins, and
            // AssertionError follows when no row matches.
            if (((FileItem) list.getAdapter().getItem(i)).name.equals(name)) {
                // performItemClick with a null view still reaches the list's click listener; play
                // then lets the navigation and any loads it starts finish.
                list.performItemClick(null, i, i);
                play(activity);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Presses a button of the latest dialog. */
    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // idle runs what the click posted, such as the dismissal and the listeners, before the
        // test looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the latest dialog while it shows, or null. */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so isShowing decides whether there is anything
        // to report.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        texts(dialog.getWindow().getDecorView(), sb);
        // Texts come in view-tree order, one per line, with the last newline trimmed; a progress
        // dialog gives a single line such as "Loading: 40%".
        return sb.toString().trim();
    }

    private static void texts(View view, StringBuilder sb) {
        // Only visible TextViews count, so hidden parts of the dialog's layout add nothing to the
        // text.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
