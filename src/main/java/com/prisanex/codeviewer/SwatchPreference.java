/*
 * Preference row that toggles its checked flag on click and shows a CheckSwatchView reflecting
 * that flag. Each bind replaces the swatch in the matching group, so a redraw picks up the new
 * state.
 */
package com.prisanex.codeviewer;

import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

class SwatchPreference extends Preference {
    boolean checked;
    private final CodeViewerActivity host;
    private final String key;
    private CheckSwatchView swatch;

    SwatchPreference(CodeViewerActivity pHost, String pKey) {
        super(pHost);
        host = pHost;
        key = pKey;
        setPersistent(false);
        setTitle(key);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup inner = ViewHelper.highlightMatching(host, view, key);
        if (inner == null) {
            return;
        }

        // Rebinding reuses the row view, so the old swatch is removed before a new one is added.
        if (swatch != null) {
            try {
                inner.removeView(swatch);
            } catch (Throwable ex) {
            }
        }

        swatch = new CheckSwatchView(host);
        swatch.bind(host, this);
        inner.addView(swatch);
    }

    @Override
    protected void onClick() {
        // The flag is flipped before the listener is told, and it stays flipped whatever the
        // listener returns.
        checked = !checked;
        callChangeListener(checked);
    }
}
