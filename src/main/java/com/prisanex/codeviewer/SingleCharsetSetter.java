package com.prisanex.codeviewer;

import org.mozilla.universalchardet.CharsetListener;

class SingleCharsetSetter implements CharsetListener {
    final String[] values;

    SingleCharsetSetter(String[] values) {
        this.values = values;
    }

    @Override
    public void report(String value) {
        boolean ok = true;
        try {
            // Decoding one byte checks that the name is a supported charset; otherwise values[0]
            // stays unchanged.
            new String(new byte[]{0}, value);
        } catch (Throwable error) {
            ok = false;
        }
        if (ok) {
            values[0] = value;
        }
    }
}
