package com.prisanex.codeviewer;

class SingleCharsetSetter implements CharsetDetector.CharsetCallback {
    final String[] values;

    SingleCharsetSetter(String[] values) {
        this.values = values;
    }

    @Override
    public void accept(String value) {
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
