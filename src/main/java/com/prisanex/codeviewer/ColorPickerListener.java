/*
 * Pairs a colour preference with the picker dialog that it opened.
 */
package com.prisanex.codeviewer;

class ColorPickerListener {
    final ColorPreference preference;
    final ColorPickerDialog dialog;

    ColorPickerListener(ColorPreference pPreference, ColorPickerDialog pDialog) {
        preference = pPreference;
        dialog = pDialog;
    }
}
