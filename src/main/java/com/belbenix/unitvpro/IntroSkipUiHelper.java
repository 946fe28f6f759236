/*
 * Shows and hides the skip-intro button, doing nothing when the button is null; each method clears
 * any running animation first so it cannot override the visibility.
 */
package com.belbenix.unitvpro;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

public class IntroSkipUiHelper {
    /**
     * The animation is cleared first so a running animation cannot override
     * visibility.
     */
    public static void hide(Button button) {
        if (button == null) {
            return;
        }
        button.clearAnimation();
        button.setVisibility(View.GONE);
    }

    /**
     * Moves the button and its parent to the top of their parents' drawing order, forces full
     * opacity, and takes focus so a remote or keyboard can press it at once.
     */
    public static void showDuringIntro(Button button) {
        if (button == null) {
            return;
        }
        button.clearAnimation();
        button.setVisibility(View.VISIBLE);
        button.setAlpha(1.0f);
        button.bringToFront();
        ViewParent parent = button.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            viewGroup.bringChildToFront(button);
            viewGroup.bringToFront();
        }
        button.requestFocus();
    }
}
