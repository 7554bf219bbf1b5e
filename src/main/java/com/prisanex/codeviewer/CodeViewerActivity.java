/*
 * Hosts a code viewer that switches between file-browser, viewer and settings fragments through a
 * shared NavigationState, and keeps its dialogs in fields. handleIntent reads a path or content
 * URI from the intent, checks the storage permission, then adds a CodeViewerFragment tagged with
 * that path or opens the last browsed path one directory level at a time. onNewIntent handles an
 * intent at once when navigationState already holds a fragment manager; otherwise it hands the
 * intent to a task on a new thread, as onCreate does with the saved bundle. dispatchIntent and
 * setupWindow are static ways into intent handling and window setup. Opening an archive caches a
 * guessed entry-name encoding for the last archive path examined.
 */
package com.prisanex.codeviewer;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CodeViewerActivity extends Activity {
    boolean searching = false;
    boolean loaded = false;
    boolean scrolled = false;
    ColorPickerDialog colorPickerDialog = null;
    private ProgressDialog progressDialog = null;
    private AlertDialog errorDialog = null;
    int visibleWidth, visibleHeight;
    CodeViewerFragment viewerFragment = null;
    Fragment currentFragment = null;
    /**
     * Path or content URI string from the last intent that carried data; null means open the last
     * browsed directory instead of a viewer.
     */
    private String currentPath = null;
    final NavigationState navigationState = new NavigationState();
    final List textColorViews = new ArrayList();
    final List keywordColorViews = new ArrayList();
    SearchView searchView = null;
    /**
     * Set to null when back leaves the activity.
     */
    List storageRoots = null;
    /**
     * Cache for openZipFile: the archive path examined last and the encoding guessed for its entry
     * names, null when there is no guess. The empty starting path makes the first real path miss
     * the cache.
     */
    private String zipEncoding = null;
    private String zipPath = "";
    private TextView titleView = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aa, menu);
        return true;
    }

    private void handleIntent(Intent intent, boolean remake) {
        if (remake) {
            // Pops until popBackStack reports nothing left, emptying the navigation history before
            // the new intent is opened.
            while (navigationState.popBackStack()) {
            }
            ActionBar bar = getActionBar();
            if (bar != null) {
                bar.show();
            }
            if (colorPickerDialog != null) {
                colorPickerDialog.dismiss();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (errorDialog != null) {
                errorDialog.dismiss();
            }
            // Cleared so later checks do not dismiss dialogs that are already gone.
            colorPickerDialog = null;
            progressDialog = null;
            errorDialog = null;
        }
        try {
            final Uri uri = intent.getData();
            // Data is skipped when the activity was relaunched from history, so currentPath keeps
            // its earlier value; a failure in this block has the same effect.
            if (uri != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                if ("content".equals(uri.getScheme())) {
                    currentPath = uri.toString();
                } else {
                    currentPath = uri.getPath();
                }
            }
        } catch (Exception ignored) {
        }
        // Runtime permissions start at API 23; on 22 and below the permission is granted at
        // install.
        boolean granted = Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
        if (!granted) {
            granted = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                // Request code 0 is answered in onRequestPermissionsResult, which repeats the
                // opening step below once granted.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        }
        if (granted) {
            if (currentPath == null) {
                openPathSegments(navigationState.lastPath, 0);
            } else {
                FragmentTransaction tran = getFragmentManager().beginTransaction();
                // The fragment is tagged with the path it is meant to show.
                tran.add(R.id.aa, new CodeViewerFragment(), currentPath);
                tran.commit();
            }
        }
    }

    static void dispatchIntent(CodeViewerActivity activity, Intent intent, boolean remake) {
        activity.handleIntent(intent, remake);
    }

    /**
     * Uses entry 7 of the navigation colors as the window background and watches the decor view
     * for layout changes. The launching intent is handled only when the bundle is null, that is,
     * not on a restore from saved state.
     */
    static void setupWindow(CodeViewerActivity activity, Bundle bundle) {
        Window window = activity.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(activity.navigationState.colors[7]));
        window.getDecorView().addOnLayoutChangeListener(new LayoutChangeListener(activity));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Older platforms: paint the area behind the action bar black
            try {
                // The action bar view is found by its class simple name; any failure in this
                // lookup is ignored.
                View actionBarView = activity.findActionBarView((ViewGroup) activity.getWindow().getDecorView());
                if (actionBarView != null) {
                    View parent = (View) actionBarView.getParent();
                    if (parent != null) {
                        parent.setBackgroundColor(Color.BLACK);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        if (bundle == null) {
            activity.handleIntent(activity.getIntent(), false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item shows a SettingsFragment; other items go to the default handling.
        if (id == R.id.ac) {
            navigationState.showFragment(new SettingsFragment(), null, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fullscreen is set only in landscape outside multi-window mode. isInMultiWindowMode exists
     * from API 24, so the SDK test runs first and short-circuits on older platforms.
     */
    private void applyFullscreen() {
        Window w = getWindow();
        WindowManager.LayoutParams p = w.getAttributes();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && !(Build.VERSION.SDK_INT > Build.VERSION_CODES.M && isInMultiWindowMode())) {
            p.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            p.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        w.setAttributes(p);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A rotation drops the cached swatch size.
        navigationState.swatchWidth = -1;
        // The viewer's top padding is recomputed since the action bar height can change with
        // orientation.
        if (currentFragment instanceof CodeViewerFragment) {
            applyActionBarPadding();
        }
        if (currentFragment instanceof SettingsFragment) {
            View v = ((SettingsFragment) currentFragment).getView();
            if (v != null) {
                v.invalidate();
            }
        }
        applyFullscreen();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Depth-first search that returns the first ViewGroup, the argument itself included, whose
     * class simple name is ActionBarView, or null when none matches.
     */
    private View findActionBarView(ViewGroup parent) {
        if (parent.getClass().getSimpleName().contentEquals("ActionBarView")) {
            return parent;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v instanceof ViewGroup) {
                View result = findActionBarView((ViewGroup) v);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Shows a FileBrowserFragment for every ancestor directory and then the path itself, recursing
     * past each slash. For /sdcard/src from index 0: slash at 0 gives "" and shows "/" with false;
     * slash at 7 shows /sdcard; no slash after index 8 shows /sdcard/src. Only the root passes
     * false. path must not be null.
     */
    private void openPathSegments(String path, int index) {
        int slashPos = path.indexOf('/', index);
        if (slashPos != -1) {
            final String prev = path.substring(0, slashPos);
            if (prev.length() == 0) {
                navigationState.showFragment(new FileBrowserFragment(), "/", false);
            } else {
                navigationState.showFragment(new FileBrowserFragment(), prev, true);
            }
            openPathSegments(path, slashPos + 1);
        } else {
            navigationState.showFragment(new FileBrowserFragment(), path, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Features must be requested before setContentView; with the overlay the content is drawn
        // under the action bar, which applyActionBarPadding offsets.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.aa);
        applyFullscreen();

        // Restoring from the bundle runs on a separate thread, not the UI thread.
        new Thread(new LoadBundleTask(this, this, savedInstanceState)).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (navigationState.fragmentManager != null) {
            handleIntent(intent, true);
        } else {
            new Thread(new LoadIntentTask(this, this, intent)).start();
        }
    }

    /**
     * Returns a ZipFile whose entry names are decoded with the encoding guessed for this archive.
     * The ZipFile constructor that takes a Charset exists only above API 23; below it the default
     * UTF-8 decoding is always used.
     */
    ZipFile openZipFile(String path) throws IOException {
        // Cache hit: the same path as last time reuses the guess without rereading the entries.
        if (path.compareTo(zipPath) == 0) {
            if (zipEncoding != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                return new ZipFile(path, Charset.forName(zipEncoding));
            }
            return new ZipFile(path);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // Read the raw entry names to guess the charset of the archive
            final StringBuilder sb = new StringBuilder();
            // ISO-8859-1 maps every byte to one char, so raw name bytes reach the guesser without
            // decoding errors.
            ZipFile result = new ZipFile(path, Charset.forName("ISO-8859-1"));
            Enumeration entries = result.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = null;
                try {
                    entry = (ZipEntry) entries.nextElement();
                } catch (Throwable ignored) {
                }
                // A failed or null entry ends the scan, so the guess uses the names read so far.
                if (entry == null) {
                    break;
                }
                sb.append(entry.getName());
            }
            result.close();
            zipEncoding = HighlightLoader.charsetOf(sb.toString());
            zipPath = path;
            // No guess leaves the default UTF-8 decoding.
            if (zipEncoding != null) {
                return new ZipFile(path, Charset.forName(zipEncoding));
            }
            return new ZipFile(path);
        }
        return new ZipFile(path);
    }

    void dismissProgress() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Percent above 100 or a null loader is ignored. The first call creates a dialog that back can
     * cancel but an outside touch cannot, with cancelling passed to CancelListener for the loader;
     * later calls only change the text, e.g. 42 gives "Loading: 42%".
     */
    void showProgress(int percent, HighlightLoader loader) {
        if (percent > 100) {
            return;
        }
        if (loader == null) {
            return;
        }
        if (progressDialog == null) {
            try {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage("Loading: " + percent + "%");
                progressDialog.setOnCancelListener(new CancelListener(this, loader));
                progressDialog.show();
            } catch (Exception ignored) {
            }
        } else {
            progressDialog.setMessage("Loading: " + percent + "%");
        }
    }

    /**
     * Shows message prefixed with "Error: ", with an optional title, and dismisses any progress
     * dialog first; cancelling goes to ColorCancelListener.
     */
    void showError(String message, String title) {
        message = "Error: " + message;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setCancelable(true);
        builder.setMessage(message);
        builder.setOnCancelListener(new ColorCancelListener(this));
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        errorDialog = builder.create();
        errorDialog.show();
    }

    /**
     * Pads the top of each child of container aa by the theme's action bar size in pixels, falling
     * back to the bar's measured height. When both are 0 the bar is hidden instead. Returns early
     * with no action bar or no children.
     */
    void applyActionBarPadding() {
        ActionBar ac = getActionBar();
        if (ac == null) {
            return;
        }
        final ViewGroup parent = findViewById(R.id.aa);
        int count = parent.getChildCount();
        if (count == 0) {
            return;
        }
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        if (actionBarHeight == 0) {
            actionBarHeight = ac.getHeight();
        }
        if (actionBarHeight > 0) {
            for (int i = 0; i < count; i++) {
                View v = parent.getChildAt(i);
                v.setPadding(0, actionBarHeight, 0, 0);
            }
        } else {
            ac.hide();
        }
    }

    void setTitleText(String title, boolean reverse) {
        // The previous title view goes back to end truncation before the title changes.
        if (titleView != null) {
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        }
        setTitle(title);
        // The title TextView is located by ViewHelper.findTextView using the title text.
        titleView = ViewHelper.findTextView(getWindow().getDecorView(), title, true);
        if (titleView == null) {
            return;
        }
        // reverse truncates at the start, so the end of a long title stays visible.
        titleView.setEllipsize(reverse ?
                TextUtils.TruncateAt.START : TextUtils.TruncateAt.END);
    }

    @Override
    public void onBackPressed() {
        // A Refreshable fragment reporting isRefreshable swallows the back press.
        if (currentFragment instanceof Refreshable && ((Refreshable) currentFragment).isRefreshable()) {
            return;
        }
        if (navigationState.popBackStack()) {
            return;
        }
        // Reached only when nothing was left to pop; the activity then takes the default back
        // handling.
        storageRoots = null;
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // Empty or denied results, such as a cancelled request, leave everything as is.
                if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                if (colorPickerDialog != null) {
                    colorPickerDialog.dismiss();
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (errorDialog != null) {
                    errorDialog.dismiss();
                }
                colorPickerDialog = null;
                progressDialog = null;
                errorDialog = null;
                if (currentPath == null) {
                    openPathSegments(navigationState.lastPath, 0);
                } else {
                    FragmentTransaction tran = getFragmentManager().beginTransaction();
                    // replace rather than add, so a fragment already in container aa is swapped
                    // out for the viewer.
                    tran.replace(R.id.aa, new CodeViewerFragment(), currentPath);
                    tran.commit();
                }
                return;
            }
            default: {
                return;
            }
        }
    }
}
