package de.sydetra.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Fades the child out and back in once per duration; the parent is redrawn with it.
 */
public class Blink extends Animation {
    private final View parent;
    private final View child;

    public Blink(View parent, View child) {
        this.parent = parent;
        this.child = child;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float alpha = Math.abs(1f - 2f * interpolatedTime);
        if (child != parent) child.setAlpha(alpha);
        else t.setAlpha(alpha);
        parent.invalidate();
    }
}
