/*
 * Tracks which link span a finger is on, so that span can be drawn as pressed and clicked only if
 * the finger lifts while still on it. A down picks the span under the touch point, and a move that
 * leaves it drops it for the rest of the gesture. Any other action ends the gesture and, if a span
 * is still held, passes the event to LinkMovementMethod. The pressed span lives in a field between
 * the events of one gesture.
 */
package com.luseen.autolinklibrary;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

class LinkTouchMovementMethod extends LinkMovementMethod {

    /**
     * Chosen at ACTION_DOWN. It is null when the gesture did not start on a link or has slid off
     * it.
     */
    private TouchableSpan pressedSpan;

    /**
     * @param widget the TextView for which we need to perform action on
     * @param buffer the spannable we need to check for the pressed spans
     * @return the pressed span if found or null if vice versa
     */
    private TouchableSpan findTouchedSpan(TextView widget, Spannable buffer, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Converts view coordinates to layout coordinates by removing padding and adding the
        // scrolled-away content. For example, y=50 with top padding 10 and scrollY 100 becomes
        // layout y=140.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();
        x += widget.getScrollX();
        y += widget.getScrollY();
        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);
        // Asking for spans over the zero-width range at the offset matches a touch anywhere inside
        // a link. Where spans overlap, the first one returned is used.
        TouchableSpan[] link = buffer.getSpans(off, off, TouchableSpan.class);
        if (link.length > 0) {
            return link[0];
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedSpan = findTouchedSpan(widget, buffer, event);
                if (pressedSpan != null) {
                    pressedSpan.setPressed(true);
                    Selection.setSelection(buffer, buffer.getSpanStart(pressedSpan),
                            buffer.getSpanEnd(pressedSpan));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                TouchableSpan touchedSpan = findTouchedSpan(widget, buffer, event);
                // Sliding onto another span or off every link cancels the press for good. Sliding
                // back does not restore it, because pressedSpan is now null.
                if (pressedSpan != null && touchedSpan != pressedSpan) {
                    pressedSpan.setPressed(false);
                    pressedSpan = null;
                    Selection.removeSelection(buffer);
                }
                break;
            default:
                // Up, cancel and any other action end the gesture. The superclass only sees the
                // event when a press survived, so only a lift that still rests on the link reaches
                // its click handling.
                if (pressedSpan != null) {
                    pressedSpan.setPressed(false);
                    super.onTouchEvent(widget, buffer, event);
                }
                // Cleared on every path, so the next gesture starts with no pressed span and no
                // selection.
                pressedSpan = null;
                Selection.removeSelection(buffer);
                break;
        }
        // Always consume the touch event
        return true;
    }
}
