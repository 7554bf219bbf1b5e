/*
 * Receives a detected charset name and writes it into slot 0 of the shared array, but only when
 * the platform can decode with that name; the array needs length one or more.
 */
package com.prisanex.codeviewer;

import org.mozilla.universalchardet.CharsetListener;

class CharsetSetterWithOwner implements CharsetListener {
    final String[] values;

    CharsetSetterWithOwner(HighlightLoader owner, String[] values) {
        this.values = values;
    }

    @Override
    public void report(String value) {
        boolean ok = true;
        try {
            // An unknown name or a null name throws here, so values[0] keeps its earlier content.
            new String(new byte[]{0}, value);
        } catch (Throwable error) {
            ok = false;
        }
        if (ok) {
            values[0] = value;
        }
    }
}
