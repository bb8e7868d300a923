// A small replacement for the com.flask.colorpicker colour picker library, since it is not served here.
package com.flask.colorpicker;

/** Told the colour under the finger whenever a touch on the wheel selects one. */
public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
