/*
 * Gives text toasts a view while keeping the recording of the parent toast shadow.
 */
package com.zallemex.carlovers;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's text toasts have no view, while Android gives an app that targets SDK 28 (as this
 * one does) a toast view holding the message's TextView, which AppUtils.showToast styles. This
 * shadow gives them that view.
 */
@Implements(Toast.class)
public class ToastWithView extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // The parent shadow's makeText builds and records the toast. The toast then gets a
        // LinearLayout view that holds a single TextView with the same text.
        Toast toast = ShadowToast.makeText(context, text, duration);
        LinearLayout view = new LinearLayout(context);
        TextView message = new TextView(context);
        message.setText(text);
        view.addView(message);
        toast.setView(view);
        return toast;
    }
}
