package com.prisanex.codeviewer;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * The charset detector the loader feeds; the name it settles on goes to the callback.
 */
class CharsetDetector extends UniversalDetector {
    interface CharsetCallback {
        void accept(String value);
    }

    CharsetDetector(CharsetCallback callback) {
        super(callback::accept);
    }
}
