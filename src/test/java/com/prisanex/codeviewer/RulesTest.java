/*
 * Checks the rules the jobs rest on, each placed where a fault would not show in JobsTest. The
 * areas covered are lexing of edge tokens, chunked page assembly, charsets of text and zip names,
 * listing roots and size words, limits on number settings, night palettes, colour reset and the
 * wheel, reuse of a loaded viewer, and cancelling with back. open writes a uniquely named .c file
 * in a given charset and starts the viewer through Host. rows() then cuts the page the player
 * built into one string per code row.
 */
package com.prisanex.codeviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules that the jobs rest on, each where a fault would hide. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Host {
    CodeViewerActivity open(String text, String charset) throws IOException {
        // nanoTime keeps file names unique, so charsets can open two files in one test.
        File file = new File(root, "t" + System.nanoTime() + ".c");
        Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
        return Host.start(JobsTest.view(Uri.fromFile(file)), true);
    }

    /** The code column of each row, with the page's markup for that row. */
    static List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Each row's code column is a pre of class "c". The lazy match stops at that row's own
        // closing tag, and DOTALL lets the match cross line breaks.
        Matcher m = Pattern.compile("<pre class=\"c\">(.*?)</pre>", Pattern.DOTALL).matcher(Host.page);
        while (m.find()) {
            rows.add(m.group(1));
        }
        return rows;
    }

    @Test
    public void lexing() throws IOException {
        open("a = 0x; b = 0b\n"
                + "c = 1.5f;\n"
                + "s = \"a\\\"b\"; t = \"open\n"
                + "/*/ still */ x\n"
                + "// one \\\n"
                + "two\n"
                + "# <&>\n", "US-ASCII");
        assertEquals(Arrays.asList(
                "a = <span class=\"number\">0</span>x; b = <span class=\"number\">0</span>b",
                "c = <span class=\"number\">1</span>.<span class=\"number\">5</span>f;",
                "s = <span class=\"string\">\"a\\\"b\"</span>; t = <span class=\"string\">\"open</span>",
                "<span class=\"string\"></span>"
                        + "<span class=\"comment\">/*/ still */</span> x",
                "<span class=\"comment\">// one \\</span>",
                "<span class=\"comment\">two</span>",
                "# &lt;&amp;&gt;",
                ""), rows());
    }

    @Test
    public void chunks() throws IOException {
        StringBuilder text = new StringBuilder();
        // 200 short rows come first, then a single row of 400002 characters, then "y"; together
        // with the empty row after the last newline that is 203 rows.
        for (int i = 0; i < 200; i++) {
            text.append("x\n");
        }
        for (int i = 0; i < 200_001; i++) {
            text.append("a ");
        }
        open(text.append("\ny\n").toString(), "US-ASCII");
        String page = Host.page.toString();
        List<Integer> numbers = new ArrayList<>();
        Matcher m = Pattern.compile("<span class=\"[ab]\"> (\\d+)</span>").matcher(page);
        while (m.find()) {
            numbers.add(Integer.parseInt(m.group(1)));
        }
        // Every row number appears once and in order across all the chunks, so nothing is dropped
        // or repeated at a chunk boundary.
        assertEquals(203, numbers.size());
        for (int i = 0; i < numbers.size(); i++) {
            assertEquals(i + 1, (int) numbers.get(i));
        }
        // At a chunk boundary the table is closed, and the next chunk opens a new table inside the
        // span with id aa2.
        assertTrue(page.contains("</table><span id=\"aa2\"><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td align=\"right\"><pre><span class=\"lines\"><span class=\"b\"> "));
        assertTrue(page.contains("<span><span class=\"b\"></span> </span></pre></td><td><pre> </pre></td><td><pre class=\"c\">a a"));
    }

    @Test
    public void charsets() throws IOException {
        // No charset is passed to the app, so the page matching for both UTF-8 and windows-1251
        // bytes shows that both were read correctly.
        String text = "// Привет, мир! Это текст на русском языке для проверки кодировки.";
        open(text + "\n", "UTF-8");
        assertTrue(Host.page.toString().contains(text));
        open(text + "\n", "windows-1251");
        assertTrue(Host.page.toString().contains(text));

        File zip = new File(root, "names.zip");
        // Entry names are written in windows-1251 rather than UTF-8, and the listing must still
        // show them correctly; the files are nested, so only the two folders appear at the top.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), Charset.forName("windows-1251"))) {
            for (String name : new String[]{"Документы/", "Документы/Отчёт за год.txt", "Фотографии/", "Фотографии/Летний отпуск.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.closeEntry();
            }
        }
        CodeViewerActivity activity = Host.start(new Intent(Intent.ACTION_MAIN), true);
        Host.tap(JobsTest.browser(activity), "names.zip", activity);
        assertEquals(Arrays.asList("..|Folder", "Документы|Folder", "Фотографии|Folder"), Host.rows(JobsTest.browser(activity)));
    }

    @Test
    public void listing() {
        // The storage root lies deep below root while last_path points at root itself, so the
        // browser starts outside storage and can walk down through storage to emulated.
        ShadowEnvironment.setExternalStorageDirectory(new File(root, "storage/emulated/0").toPath());
        JobsTest.profile().edit().putString("last_path", root.getPath()).commit();
        CodeViewerActivity activity = Host.start(new Intent(Intent.ACTION_MAIN), true);
        assertEquals(Arrays.asList("..|Folder", "storage|Folder"), Host.rows(JobsTest.browser(activity)));
        Host.tap(JobsTest.browser(activity), "storage", activity);
        assertEquals(Arrays.asList("..|Folder", "emulated|Folder"), Host.rows(JobsTest.browser(activity)));

        List<FileItem> items = new ArrayList<>();
        // 0 gives "0 byte", 1024 gives "1024 bytes", 1025 gives "1 Kb", 1048576 gives "1024 Kb"
        // and 1048577 gives "1 Mb": a bigger unit is used only once the size is above 1024 of the
        // smaller one, and the count is rounded down.
        for (long size : new long[]{0, 1024, 1025, 1048576, 1048577}) {
            FileItem item = new FileItem("f", "/f");
            item.directory = false;
            item.size = size;
            items.add(item);
        }
        FileListAdapter adapter = new FileListAdapter(activity, items);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            words.add(((TextView) adapter.getView(i, null, null).findViewById(R.id.ac)).getText().toString());
        }
        assertEquals(Arrays.asList("0 byte", "1024 bytes", "1 Kb", "1024 Kb", "1 Mb"), words);
    }

    @Test
    public void numberSettings() {
        CodeViewerActivity activity = Host.start(new Intent(Intent.ACTION_MAIN), true);
        SettingsFragment settings = JobsTest.openSettings(activity);
        // 0 is raised to 1%, and text that is not a number stores 100 instead of keeping the
        // previous 1.
        JobsTest.edit(settings, "font_size", "0");
        assertEquals("1%", settings.findPreference("font_size").getSummary().toString());
        JobsTest.edit(settings, "font_size", "big");
        assertEquals(100, JobsTest.profile().getInt("font_size", 0));
        // 35 is capped at 20; 0 is raised to 1 and shown in the singular; an empty entry falls
        // back to 4.
        JobsTest.edit(settings, "tab_width", "35");
        assertEquals("20 spaces", settings.findPreference("tab_width").getSummary().toString());
        JobsTest.edit(settings, "tab_width", "0");
        assertEquals("1 space", settings.findPreference("tab_width").getSummary().toString());
        JobsTest.edit(settings, "tab_width", "");
        assertEquals(4, activity.navigationState.tabWidth);
    }

    @Test
    public void nightModePalettes() {
        // Day and night keyword colours are saved apart. colors[4] takes whichever one the mode
        // calls for, with the alpha byte added, while colors[5], which has no saved key, follows
        // its palette default.
        JobsTest.profile().edit().putInt("keyword", 0x123456).putInt("night_keyword", 0x654321).commit();
        CodeViewerActivity activity = Host.start(new Intent(Intent.ACTION_MAIN), true);
        assertEquals(0xff123456, activity.navigationState.colors[4]);
        assertEquals(0xff880088, activity.navigationState.colors[5]);
        SettingsFragment settings = JobsTest.openSettings(activity);
        JobsTest.click(settings, "night_mode");
        assertEquals(0xff654321, activity.navigationState.colors[4]);
        assertEquals(0xffcc66cc, activity.navigationState.colors[5]);
        // Switching the mode marks dirty[0], and the keyword summary shows the night value.
        assertTrue(activity.navigationState.dirty[0]);
        assertEquals("#654321", settings.findPreference("keyword").getSummary().toString());
        JobsTest.click(settings, "night_mode");
        assertEquals(0xff123456, activity.navigationState.colors[4]);
        // Switching back restores the day value and saves night_mode as false.
        assertFalse(JobsTest.profile().getBoolean("night_mode", true));
    }

    @Test
    public void themeReset() {
        JobsTest.profile().edit().putInt("string", 0x111111).commit();
        CodeViewerActivity activity = Host.start(new Intent(Intent.ACTION_MAIN), true);
        SettingsFragment settings = JobsTest.openSettings(activity);
        JobsTest.click(settings, "reset_colors");
        // The negative button keeps the saved colour; the positive one resets colors[2], removes
        // the "string" key and updates the summary.
        button(Dialog.BUTTON_NEGATIVE);
        assertEquals(0xff111111, activity.navigationState.colors[2]);

        JobsTest.click(settings, "reset_colors");
        button(Dialog.BUTTON_POSITIVE);
        assertEquals(0xffee3300, activity.navigationState.colors[2]);
        assertEquals("#ee3300", settings.findPreference("string").getSummary().toString());
        assertFalse(JobsTest.profile().contains("string"));
        boolean[] dirty = new boolean[8];
        dirty[2] = true;
        // After the reset only dirty[2] is set out of the eight flags.
        assertTrue(Arrays.equals(dirty, activity.navigationState.dirty));
    }

    @Test
    public void colorWheel() {
        CodeViewerActivity activity = Host.start(new Intent(Intent.ACTION_MAIN), true);
        SettingsFragment settings = JobsTest.openSettings(activity);
        JobsTest.click(settings, "number");
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        ColorWheelView wheel = (ColorWheelView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        float centre = wheel.size + wheel.gap;
        // A tap at the centre closes the picker; the slot keeps 0xff0066ee without being marked
        // dirty or saved under the number key.
        JobsTest.touch(wheel, MotionEvent.ACTION_DOWN, centre, centre, 0);
        JobsTest.touch(wheel, MotionEvent.ACTION_UP, centre, centre, 10);
        assertFalse(picker.isShowing());
        assertEquals(0xff0066ee, activity.navigationState.colors[3]);
        assertFalse(activity.navigationState.dirty[3]);
        assertFalse(JobsTest.profile().contains("number"));

        // Positions outside the range wrap around, so -0.5 and 1.0 give the same colour, and 0.25
        // gives 0xff8000ff.
        assertEquals(0xffff0000, wheel.hueToColor(wheel.hueColors, -0.5f));
        assertEquals(0xffff0000, wheel.hueToColor(wheel.hueColors, 1.0f));
        assertEquals(0xff8000ff, wheel.hueToColor(wheel.hueColors, 0.25f));
    }

    @Test
    public void reusedViewerSendsOnlyChanges() throws IOException {
        CodeViewerActivity activity = open("int a;\n", "US-ASCII");
        WebView web = activity.viewerFragment.webView;
        String before = shadowOf(web).getLastLoadedUrl();
        SettingsFragment settings = JobsTest.openSettings(activity);
        activity.onBackPressed();
        Host.play(activity);
        // Visiting settings and coming back without changes sends no new script, so the last URL
        // stays the same.
        assertEquals(before, shadowOf(web).getLastLoadedUrl());

        settings = JobsTest.openSettings(activity);
        JobsTest.click(settings, "line_numbers");
        // The background is changed by hand and flagged dirty next to the line-numbers toggle, so
        // both changes must reach the reused page.
        activity.navigationState.colors[7] = 0xff101010;
        activity.navigationState.dirty[7] = true;
        activity.onBackPressed();
        Host.play(activity);
        // On return the script hides the line numbers, the WebView takes colors[7] as its
        // background, and the flag is cleared so the change is sent only once.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("all[i].style.display=\"none\"; }})()"));
        assertEquals(0xff101010, shadowOf(web).getBackgroundColor());
        assertFalse(activity.navigationState.dirty[7]);
    }

    @Test
    public void backCancelsLoading() throws IOException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 5000; i++) {
            text.append("x").append(i).append("\n");
        }
        // limit 1 holds loading after one chunk, so back arrives while the file is still loading.
        Host.limit = 1;
        CodeViewerActivity activity = open(text.toString(), "US-ASCII");
        activity.onBackPressed();
        Host.limit = Integer.MAX_VALUE;
        Host.play(activity);
        // The first back cancels the loading instead of leaving the viewer; the page gets the
        // cancel note and never the last line, x4999.
        assertTrue(activity.currentFragment instanceof CodeViewerFragment);
        assertTrue(Host.page.toString().contains("Loading canceled by user"));
        assertFalse(Host.page.toString().contains("x4999"));
    }
}
