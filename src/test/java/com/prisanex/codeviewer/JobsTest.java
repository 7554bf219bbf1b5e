/*
 * One test per user job, each driven as a user would drive it. Every test writes files under the
 * per-test root, launches the app through Host, and works the UI with tap, click, edit and touch.
 * It then checks titles, folder rows, the page HTML the player built, dialogs and saved
 * preferences. The static helpers here are reused by RulesTest. Settings live in the "profile"
 * SharedPreferences, which a newly created activity reads, as appearanceSettings shows by building
 * a second activity.
 */
package com.prisanex.codeviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** One test for each job in shared/JOBS.md, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends Host {
    static File write(File file, String text) throws IOException {
        // Missing parent folders are created, so a test can write into a nested folder in one
        // call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    static FileBrowserFragment browser(CodeViewerActivity activity) {
        // The cast throws ClassCastException when another fragment is showing, so a wrong screen
        // fails at the point of use.
        return (FileBrowserFragment) activity.currentFragment;
    }

    static SharedPreferences profile() {
        // This is the preferences file the app uses, as the checks on last_path and on the colour
        // keys show.
        return RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    @Test
    public void browseFolders() throws IOException {
        // Names of mixed case check the order: ".." first, then folders, then files, each group
        // sorted ignoring case, so alpha comes before Beta and a.txt, b.txt come before C.txt.
        new File(root, "Beta").mkdir();
        new File(root, "alpha").mkdir();
        write(new File(root, "b.txt"), "1");
        // 2048 NUL characters are 2048 bytes in UTF-8, which the list shows as "2 Kb"; "12" shows
        // as "2 bytes" and "1" as the singular "1 byte".
        write(new File(root, "C.txt"), new String(new char[2048]));
        write(new File(root, "a.txt"), "12");
        CodeViewerActivity activity = Host.start(new Intent(Intent.ACTION_MAIN), false);
        // Without the grant, the activity has asked for storage with request code 0 and shows no
        // fragment yet.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(activity.currentFragment);

        Host.allow(activity);
        assertEquals(root.getPath(), activity.getTitle().toString());
        assertEquals(Arrays.asList("..|Folder", "alpha|Folder", "Beta|Folder", "a.txt|2 bytes", "b.txt|1 byte", "C.txt|2 Kb"),
                Host.rows(browser(activity)));
        // The list must leave room at its top edge rather than start at zero padding.
        assertTrue(browser(activity).getView().getPaddingTop() > 0);

        Host.tap(browser(activity), "alpha", activity);
        assertEquals(new File(root, "alpha").getPath(), browser(activity).path);
        // ".." leads back to the parent folder, the same path the browser started from.
        Host.tap(browser(activity), "..", activity);
        assertEquals(root.getPath(), browser(activity).path);
        Host.tap(browser(activity), "Beta", activity);
        // Back after entering Beta returns to root, so back undoes one folder step just as ".."
        // does.
        activity.onBackPressed();
        Host.play(activity);
        assertEquals(root.getPath(), browser(activity).path);
    }

    @Test
    public void browseZip() throws IOException {
        File zip = new File(root, "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Folder entries end in "/" and carry no data; each file holds the 11 bytes "class A
            // {}\n". src/util sits one level deeper, so the archive's top level shows only src and
            // readme.txt.
            for (String name : new String[]{"src/", "src/Main.java", "src/util/", "src/util/U.java", "readme.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    out.write("class A {}\n".getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        CodeViewerActivity activity = Host.start(new Intent(Intent.ACTION_MAIN), true);
        Host.tap(browser(activity), "a.zip", activity);
        assertEquals(zip.getPath(), activity.getTitle().toString());
        assertEquals(Arrays.asList("..|Folder", "src|Folder", "readme.txt|11 bytes"), Host.rows(browser(activity)));

        Host.tap(browser(activity), "src", activity);
        // Inside an archive, the title is the zip path followed by the entry path within it.
        assertEquals(zip.getPath() + "/src", activity.getTitle().toString());
        assertEquals(Arrays.asList("..|Folder", "util|Folder", "Main.java|11 bytes"), Host.rows(browser(activity)));

        Host.tap(browser(activity), "Main.java", activity);
        // An entry opened from an archive is highlighted just like a file from disk.
        assertTrue(Host.page.toString(), Host.page.indexOf("<span class=\"keyword\">class</span> A {}") > 0);
    }

    @Test
    public void viewHighlighted() throws IOException {
        File dir = new File(root, "src");
        write(new File(dir, "Main.java"), "#include <a>\n/* note */ int x = 0x1F; // end\n\tString s = \"hi\";\n");
        CodeViewerActivity activity = Host.start(new Intent(Intent.ACTION_MAIN), true);
        Host.tap(browser(activity), "src", activity);
        Host.tap(browser(activity), "Main.java", activity);
        assertEquals("Main.java", activity.getTitle().toString());
        String page = Host.page.toString();
        assertTrue(page, page.contains("<span class=\"pragma\">#include</span> &lt;a&gt;"));
        assertTrue(page, page.contains("<span class=\"comment\">/* note */</span> <span class=\"keyword\">int</span> x = <span class=\"number\">0x1F</span>; <span class=\"comment\">// end</span>"));
        // The tab becomes a span of four spaces, the width that numberSettings shows an empty
        // entry falls back to.
        assertTrue(page, page.contains("<span class=\"t\">    </span>String s = <span class=\"string\">\"hi\"</span>;"));
        // Row numbers carry a leading space; here the third row's number appears as " 3".
        assertTrue(page, page.contains("<span class=\"a\"> 3</span>"));
        // Opening a file saves its folder under last_path; listing shows that the next launch
        // starts from that path.
        assertEquals(dir.getPath(), profile().getString("last_path", null));
    }

    /**
     * A minimal provider behind a content URI. query gives the display name Shared.c, openFile
     * returns whatever file the test stored in the static field, and the write methods do nothing.
     */
    public static class TextProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; it must be set before
         * setupContentProvider.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"Shared.c"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void openSentFile() throws IOException {
        File sent = write(new File(root, "sent.py"), "return 1\n");
        // The grant comes before the build, so the activity opens the file straight away without
        // Host.start's permission step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<CodeViewerActivity> controller = Robolectric.buildActivity(CodeViewerActivity.class, view(Uri.fromFile(sent)));
        CodeViewerActivity activity = controller.setup().get();
        Host.play(activity);
        assertEquals("sent.py", activity.getTitle().toString());
        assertTrue(Host.page.toString().contains("<span class=\"keyword\">return</span> <span class=\"number\">1</span>"));

        TextProvider.file = write(new File(tmp.getRoot(), "other"), "void f();\n");
        Robolectric.setupContentProvider(TextProvider.class, "shared.files");
        // newIntent goes to the running activity: a second shared file replaces the first, and the
        // title comes from the provider's display name rather than from the URI.
        controller.newIntent(view(Uri.parse("content://shared.files/42")));
        Host.play(activity);
        assertEquals("Shared.c", activity.getTitle().toString());
        assertTrue(Host.page.toString().contains("<span class=\"keyword\">void</span> f();"));
    }

    @Test
    public void largeFileAndErrors() throws IOException {
        StringBuilder text = new StringBuilder();
        // 40000 lines, so the page needs many chunks, and whether value39999 appears shows whether
        // loading ran to the end.
        for (int i = 0; i < 40000; i++) {
            text.append("int value").append(i).append(" = ").append(i).append(";\n");
        }
        write(new File(root, "big.c"), text.toString());
        // A symbolic link to a missing target still shows up in the listing but cannot be read,
        // which brings up the error dialog.
        Files.createSymbolicLink(new File(root, "gone.c").toPath(), new File(root, "missing").toPath());
        CodeViewerActivity activity = Host.start(new Intent(Intent.ACTION_MAIN), true);
        // limit 1 lets only the first chunk through, which holds the load part-way.
        Host.limit = 1;
        Host.tap(browser(activity), "big.c", activity);
        // Under Robolectric this sleep moves the clock forward 1100 ms before the second chunk is
        // answered, after which the progress dialog must be showing.
        SystemClock.sleep(1100);
        Host.limit = 2;
        Host.play(activity);
        assertTrue(Host.dialog(), Host.dialog().matches("Loading: \\d+%"));

        // Cancelling the dialog stops loading: once limit is lifted, play runs to the end, and the
        // page ends with the cancel note and never reaches the last line.
        ShadowDialog.getLatestDialog().cancel();
        Host.limit = Integer.MAX_VALUE;
        Host.play(activity);
        assertNull(Host.dialog());
        assertTrue(Host.page.toString().contains("Loading canceled by user\u2026"));
        assertFalse(Host.page.toString().contains("value39999"));

        // Back leaves the viewer for the browser, so the broken link can be tapped next.
        activity.onBackPressed();
        Host.play(activity);
        Host.tap(browser(activity), "gone.c", activity);
        assertTrue(Host.dialog(), Host.dialog().startsWith("Can't load file\nError: "));
        ShadowDialog.getLatestDialog().cancel();
        Host.play(activity);
        // Once the error dialog is cancelled, the browser is still in root rather than somewhere
        // else.
        assertEquals(root.getPath(), browser(activity).path);
    }

    /**
     * Static so the proxy's lambda can add to it; it is never cleared, and only find reads it.
     */
    static final List<String> found = new ArrayList<>();

    @Test
    public void find() throws IOException {
        File file = write(new File(root, "f.c"), "int a;\nint b;\n");
        CodeViewerActivity activity = Host.start(view(Uri.fromFile(file)), true);
        WebView web = activity.viewerFragment.webView;
        // WebView hands its calls to the mProvider field. A proxy over the provider's interfaces
        // records every call whose name starts with "find" and passes each call on unchanged.
        Object provider = ReflectionHelpers.getField(web, "mProvider");
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(provider.getClass().getClassLoader(),
                provider.getClass().getInterfaces(), (proxy, method, args) -> {
                    if (method.getName().startsWith("find")) {
                        found.add(method.getName() + " " + args[0]);
                    }
                    return method.invoke(provider, args);
                }));
        // Pending main-looper work runs first, so the only find calls recorded are those caused by
        // the search below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        SearchView search = activity.searchView;
        // Typing a query calls findAllAsync with the text, and submitting it calls findNext(true),
        // so found lists them in that order.
        search.setQuery("int", false);
        search.setQuery("int", true);
        assertEquals(Arrays.asList("findAllAsync int", "findNext true"), found);
    }

    static void touch(android.view.View view, int action, float x, float y, long time) {
        // Down time 0 and meta state 0 are used for every event; only the event time, action and
        // position vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    @Test
    public void viewerBarAndScreen() throws IOException {
        File file = write(new File(root, "f.c"), "int a;\n");
        CodeViewerActivity activity = Host.start(view(Uri.fromFile(file)), true);
        ActionBar bar = activity.getActionBar();
        // After 750 ms with no touch, the action bar has hidden itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertFalse(bar.isShowing());
        CodeWebView web = activity.viewerFragment.webView;
        touch(web, MotionEvent.ACTION_DOWN, 5, 5, 0);
        // A tap made of down and up at the same point 100 ms apart brings the bar back after 500
        // ms.
        touch(web, MotionEvent.ACTION_UP, 5, 5, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(bar.isShowing());
        touch(web, MotionEvent.ACTION_DOWN, 5, 5, 1000);
        // A scroll between down and up hides the bar at once, without any wait.
        web.scrollTo(0, 50);
        touch(web, MotionEvent.ACTION_UP, 5, 5, 1100);
        assertFalse(bar.isShowing());

        // In landscape in a single window the fullscreen flag is set and the web view is padded at
        // the top; in multi-window mode the flag is cleared again.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration land = activity.getResources().getConfiguration();
        activity.onConfigurationChanged(land);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(web.getPaddingTop() > 0);
        shadowOf(activity).setInMultiWindowMode(true);
        activity.onConfigurationChanged(land);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    static SettingsFragment openSettings(CodeViewerActivity activity) {
        // Opens settings from the options menu; play then lets the fragment change finish before
        // the cast.
        shadowOf(activity).clickMenuItem(R.id.ac);
        Host.play(activity);
        return (SettingsFragment) activity.currentFragment;
    }

    /** Taps the settings row with this key, or with this title where it has no key. */
    static void click(SettingsFragment settings, String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference item = (Preference) list.getAdapter().getItem(i);
            // The key is tried first and the title second, so a row without a key, such as the
            // about row, can still be reached.
            if (key.equals(item.getKey()) || key.equals(String.valueOf(item.getTitle()))) {
                // The row view built by the adapter is passed in so the preference gets a real
                // view for its click.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    static void edit(SettingsFragment settings, String key, String text) {
        // The click opens the preference's dialog; the text goes into its EditText, and the
        // positive button stores it.
        click(settings, key);
        ((EditTextPreference) settings.findPreference(key)).getEditText().setText(text);
        button(Dialog.BUTTON_POSITIVE);
    }

    @Test
    public void appearanceSettings() throws IOException {
        File file = write(new File(root, "f.c"), "int a;\n");
        CodeViewerActivity activity = Host.start(view(Uri.fromFile(file)), true);
        SettingsFragment settings = openSettings(activity);
        assertEquals("Settings", activity.getTitle().toString());
        click(settings, "line_numbers");
        click(settings, "word_wrap");
        // 5000 is stored capped at 1000, which the summary shows as "1000%"; a width of 2 shows as
        // "2 spaces".
        edit(settings, "font_size", "5000");
        edit(settings, "tab_width", "2");
        assertEquals("1000%", settings.findPreference("font_size").getSummary().toString());
        assertEquals("2 spaces", settings.findPreference("tab_width").getSummary().toString());

        activity.onBackPressed();
        Host.play(activity);
        assertTrue(activity.currentFragment instanceof CodeViewerFragment);
        String url = shadowOf((WebView) activity.viewerFragment.webView).getLastLoadedUrl();
        // Back on the reused viewer, the new tab width reaches the page as a javascript URL
        // instead of a full reload.
        assertTrue(url, url.contains("getElementsByClassName(\"t\")") && url.contains("innerHTML=\"  \""));

        // A second activity built from scratch reads the saved values; a single click flipped each
        // switch, so line numbers are off and word wrap is on.
        ActivityController<CodeViewerActivity> controller = Robolectric.buildActivity(CodeViewerActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Host.play(controller.get());
        NavigationState state = controller.get().navigationState;
        assertEquals(Arrays.asList(false, true, 1000, 2), Arrays.asList(state.lineNumbers, state.wordWrap, state.fontSize, state.tabWidth));

        // Recreated with settings open, as on a change of the system theme: each section shows once.
        openSettings(controller.get());
        controller.recreate();
        Host.play(controller.get());
        // The preference screen holds exactly three sections after the recreate, so none was added
        // twice.
        assertEquals(3, ((SettingsFragment) controller.get().currentFragment).getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void colorTheme() throws IOException {
        CodeViewerActivity activity = Host.start(new Intent(Intent.ACTION_MAIN), true);
        SettingsFragment settings = openSettings(activity);
        // Night mode swaps in the night palette; colors[7] and the background summary show the
        // same value, the summary without its alpha byte.
        click(settings, "night_mode");
        assertEquals(0xff000000, activity.navigationState.colors[7]);
        assertEquals("#000000", settings.findPreference("background").getSummary().toString());

        click(settings, "comment");
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        ColorWheelView wheel = (ColorWheelView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        float centre = wheel.size + wheel.gap, far = wheel.gap + 3 * wheel.size;
        // The first press lands off the centre along the axis given by vertical and is released at
        // the centre; a second tap at the centre then closes the picker with the chosen colour.
        touch(wheel, MotionEvent.ACTION_DOWN, centre + (wheel.vertical ? 0 : far), centre + (wheel.vertical ? far : wheel.size), 0);
        touch(wheel, MotionEvent.ACTION_UP, centre, centre, 10);
        touch(wheel, MotionEvent.ACTION_DOWN, centre, centre, 20);
        touch(wheel, MotionEvent.ACTION_UP, centre, centre, 30);
        assertFalse(picker.isShowing());
        assertEquals(0xff000000, activity.navigationState.colors[1]);
        // The saved night key holds the colour without its alpha byte: 0xff000000 in memory is
        // stored as 0.
        assertEquals(0, profile().getInt("night_comment", -1));
        assertEquals("#000000", settings.findPreference("comment").getSummary().toString());

        // The positive button of the reset dialog puts the palette colour back and removes the
        // saved night key.
        click(settings, "reset_colors");
        button(Dialog.BUTTON_POSITIVE);
        assertEquals(0xff668800, activity.navigationState.colors[1]);
        assertFalse(profile().contains("night_comment"));
    }

    @Test
    public void about() {
        CodeViewerActivity activity = Host.start(new Intent(Intent.ACTION_MAIN), true);
        SettingsFragment settings = openSettings(activity);
        // The about row has no key, so it is found by its title; clicking it starts a VIEW intent.
        click(settings, "Code Viewer version 1.0");
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://developer.example", site.getDataString());
    }
}
