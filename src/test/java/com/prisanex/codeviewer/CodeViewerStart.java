/*
 * Runs the app once under Robolectric and prints what its screen shows. Optional system properties
 * move external storage to a given folder and turn the launch into a view of one file. Host then
 * starts the activity with the storage permission granted and lets it settle. Finally the title is
 * printed, then either the folder rows or the page HTML that the player filled, then the text of
 * any dialog that is showing.
 */
package com.prisanex.codeviewer;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Paths;

/**
 * The start: mvn -q test -Dtest=CodeViewerStart [-Dopen=FILE] [-Dstorage=DIR]. Launches the app
 * in Robolectric, its host here, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class CodeViewerStart {
    @Test
    public void start() {
        String storage = System.getProperty("storage");
        if (storage != null) {
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage).toAbsolutePath());
        }
        String open = System.getProperty("open");
        // The path is made absolute so the file URI does not depend on the working directory the
        // command was run from.
        Intent intent = open == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(open).getAbsoluteFile()));
        CodeViewerActivity activity = Host.start(intent, true);
        System.out.println("Title: " + activity.getTitle());
        Fragment shown = activity.currentFragment;
        if (shown instanceof FileBrowserFragment) {
            for (String row : Host.rows((FileBrowserFragment) shown)) {
                // Rows arrive as "name|info"; the bar is swapped for a tab so each row prints as
                // two tab-separated columns.
                System.out.println(row.replace("|", "\t"));
            }
        } else {
            System.out.println(Host.page);
        }
        String dialog = Host.dialog();
        if (dialog != null) {
            System.out.println("Dialog: " + dialog);
        }
    }
}
