/*
 * Spinner that tries to make its popup dialog fullscreen after a click opens it. Reflection finds
 * the first field declared on Spinner itself whose type is AlertDialog and sets FLAG_FULLSCREEN on
 * that dialog's window.
 */
package org.dk.blackjack;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Spinner;

import java.lang.reflect.Field;

public class NoTitleSpinner extends Spinner {

    //constructors
    public NoTitleSpinner (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoTitleSpinner (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean performClick () {
        // super runs first so the popup is already open when the dialog lookup runs; its result is
        // returned unchanged.
        boolean res = super.performClick();
        try {
            // find the spinner's private dialog field and make its window fullscreen
            Field field = null;
            for (Field f : Spinner.class.getDeclaredFields ()) {
                if (f.getType ().getName ().equals (AlertDialog.class.getName ())) {
                    field = f;
                    break;
                }
            }
            // If no such field exists, the click behaves like a plain Spinner.
            if (field == null)
                return res;
            field.setAccessible (true);
            AlertDialog alertDialog = (AlertDialog) field.get (this);
            Window window = alertDialog.getWindow ();
            window.setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (IllegalArgumentException | IllegalAccessException e) {}
        return res;
    }
}
