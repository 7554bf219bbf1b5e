/*
 * Checked exception whose constructor takes a charset listener but keeps nothing from it.
 */
package com.prisanex.codeviewer;

class CharsetException extends Exception {
    CharsetException(SingleCharsetSetter set) {
    }
}
