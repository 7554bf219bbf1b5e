/*
 * Shows one theme colour, colors[index] of the host's navigation state, as a preference row with a
 * swatch and its hex summary, and opens a ColorPickerDialog on click. Each bind swaps in a fresh
 * swatch inside the row's matching group and reapplies the colour through updateAppearance, so the
 * row and any live views match the current array value.
 */
package com.prisanex.codeviewer;

import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class ColorPreference extends Preference {
    final CodeViewerActivity host;
    private final String key;
    private ColorSwatchView swatch;
    /**
     * Index into navigationState.colors; it also selects which live views updateAppearance
     * restyles.
     */
    final int index;

    ColorPreference(CodeViewerActivity pHost, String pKey, int pIndex) {
        super(pHost);
        swatch = null;
        host = pHost;
        key = pKey;
        index = pIndex;
        // Preference storage is turned off, so the stored colour is whatever other code writes.
        setPersistent(false);
        setTitle(key);
    }

    /**
     * The summary always shows the hex value. Indices 0, 4 and 7 also restyle live views: those in
     * textColorViews, those in keywordColorViews, and the window background. Other indices change
     * only the summary.
     */
    void updateAppearance() {
        setSummary(ViewHelper.colorToHex(host.navigationState.colors[index]));
        switch(index) {
            case 0:
                int position = 0;

                for(int size = host.textColorViews.size(); position < size; ++position) {
                    ((TextView)host.textColorViews.get(position)).setTextColor(host.navigationState.colors[0]);
                }
                break;
            case 4:
                int viewIndex = 0;

                for(int size = host.keywordColorViews.size(); viewIndex < size; ++viewIndex) {
                    ((TextView)host.keywordColorViews.get(viewIndex)).setTextColor(host.navigationState.colors[4]);
                }
                break;
            case 7:
                host.getWindow().setBackgroundDrawable(new ColorDrawable(host.navigationState.colors[7]));
        }

    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup inner = ViewHelper.highlightMatching(host, view, key);
        if (inner == null) {
            return;
        }

        // A row view can be rebound, so the previous swatch is removed first to avoid stacking
        // two; a failed removal is ignored.
        if (swatch != null) {
            try {
                inner.removeView(swatch);
            } catch (Throwable ex) {
            }
        }

        // A new swatch is built on each bind because its paint captures the colour at bind time.
        swatch = new ColorSwatchView(host);
        swatch.bind(host, index);
        inner.addView(swatch);
        this.updateAppearance();
    }

    // Declared here so that ColorWheelView, in this package, can report a picked colour.
    @Override
    protected boolean callChangeListener(Object newValue) {
        return super.callChangeListener(newValue);
    }

    @Override
    protected void onClick() {
        // The dialog starts from the current colour, and the listener lets the dialog reach both
        // this preference and itself.
        ColorPickerDialog dialog = new ColorPickerDialog(host, host.navigationState.colors[index]);
        ColorPickerListener listener = new ColorPickerListener(this, dialog);
        dialog.setPreference(listener);
        dialog.show();
    }
}
