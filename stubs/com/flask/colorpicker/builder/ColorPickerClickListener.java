// A small replacement for the com.flask.colorpicker colour picker library, since it is not served here.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

/** Called by the dialog's positive button with the selected colour. */
public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
