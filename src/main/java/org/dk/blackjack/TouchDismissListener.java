/*
 * Closes the renderer's achievement dialog on any touch of the view this listener is attached to.
 */
package org.dk.blackjack;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of the achievement dialog: a touch closes it, and the dialog's dismiss listener
 * sends the card back.
 */
final class TouchDismissListener implements View.OnTouchListener {
    private final GameRenderer renderer;

    TouchDismissListener(GameRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (renderer.achDialog != null && renderer.achDialog.isShowing()) {
            renderer.achDialog.dismiss();
        }
        // Every touch is consumed, even when no dialog is showing, so the view never passes it on.
        return true;
    }
}
