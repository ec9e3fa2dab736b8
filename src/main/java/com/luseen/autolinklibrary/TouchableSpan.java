/*
 * A link's kind, text and colour are fixed when the span is created. Only the pressed flag
 * changes, and it only affects how the span is drawn.
 */
package com.luseen.autolinklibrary;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * One matched link. LinkTouchMovementMethod marks it pressed while a finger is on it, and a click
 * hands the match to the text view's AutoLinkOnClickListener.
 */
class TouchableSpan extends ClickableSpan {

    private final AutoLinkMode mode;
    private final String matchedText;
    private final int color;
    private boolean pressed;

    TouchableSpan(AutoLinkMode mode, String matchedText, int color) {
        this.mode = mode;
        this.matchedText = matchedText;
        this.color = color;
    }

    void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    @Override
    public void onClick(View widget) {
        // Assumes the span sits in an AutoLinkTextView. The listener is read at click time, so a
        // listener set after the text still receives clicks.
        AutoLinkOnClickListener listener = ((AutoLinkTextView) widget).autoLinkOnClickListener;
        if (listener != null)
            listener.onAutoLinkTextClick(mode, matchedText);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        // The underline shows only while pressed; the colour stays the same in both states.
        ds.setUnderlineText(pressed);
    }
}
