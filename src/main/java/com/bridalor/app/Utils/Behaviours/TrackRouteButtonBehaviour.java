/*
 * Keeps a Button above a Snackbar in a CoordinatorLayout. Only SnackbarLayout views are
 * dependencies. Each change to the snackbar recomputes the button's translation from it. Removing
 * the snackbar puts the button back at translation 0.
 */
package com.bridalor.app.Utils.Behaviours;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * Translates a Button by ViewCompat.getTranslationY(snackbar) minus the snackbar's height. For example, 0 and a
 * height of 144 give -144, moving the button up 144px.
 */
@SuppressWarnings({"UnusedParameters", "unused"})
public class TrackRouteButtonBehaviour extends CoordinatorLayout.Behavior {

    public TrackRouteButtonBehaviour() { }

    @SuppressWarnings("SameParameterValue")
    public TrackRouteButtonBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSnackbarDependency(CoordinatorLayout parent, Button button, View view) {
        // Every other sibling is ignored, so no other view moves the button.
        return  view instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return isSnackbarDependency(parent, (Button) child, dependency);
    }

    public boolean offsetAboveSnackbar(CoordinatorLayout parent, Button button, View snackbar) {
        // Reading the snackbar's own translation lets the button follow it while it slides;
        // translation 48 with height 144 gives -96.
        final float translationY = ViewCompat.getTranslationY(snackbar) - snackbar.getHeight();

        // True only when the translation actually changes, so unchanged frames report nothing.
        if (button.getTranslationY() != translationY) {
            button.setTranslationY(translationY);
            return true;
        }

        return false;
    }

    public void resetTranslation(CoordinatorLayout parent, Button button, View snackbar) {
        // The snackbar is gone, so the button drops back to where layout placed it.
        button.setTranslationY(0f);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return offsetAboveSnackbar(parent, (Button) child, dependency);
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        resetTranslation(parent, (Button) child, dependency);
    }
}
