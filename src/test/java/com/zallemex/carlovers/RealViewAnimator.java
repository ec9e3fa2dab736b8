package com.zallemex.carlovers;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ViewAnimator shadow keeps the displayed child apart from the framework's, so
 * TextSwitcher.setText (which reads the framework's) writes every text into the same child. This
 * shadow, in its place, lets the framework's own ViewAnimator code run, as on a device.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
