/*
 * Turns the URLs in plain text into coloured, clickable spans. Callers add modes, set the colour
 * and set the listener first. They then pass the text to setAutoLinkText, which builds the spans
 * from the view's state at that moment. LinkTouchMovementMethod then routes touches to those
 * spans, and a clicked TouchableSpan reads the listener back from this view.
 */
package com.luseen.autolinklibrary;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.TextView;

import java.util.EnumSet;
import java.util.regex.Matcher;

/**
 * A TextView whose URLs are coloured and clickable. Modes and colour are set before the text.
 */
public class AutoLinkTextView extends TextView {

    private final EnumSet<AutoLinkMode> modes = EnumSet.noneOf(AutoLinkMode.class);
    private int urlModeColor = Color.BLUE;
    /**
     * Package-private so TouchableSpan can read it at click time. It may be null, in which case
     * clicks reach no one.
     */
    AutoLinkOnClickListener autoLinkOnClickListener;

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAutoLinkMode(AutoLinkMode mode) {
        modes.add(mode);
    }

    public void setUrlModeColor(int color) {
        urlModeColor = color;
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        autoLinkOnClickListener = listener;
    }

    public void setAutoLinkText(String text) {
        SpannableString spannable = new SpannableString(text);
        if (modes.contains(AutoLinkMode.MODE_URL)) {
            Matcher matcher = Patterns.WEB_URL.matcher(text);
            // Every match of the platform's web URL pattern gets its own span, holding the matched
            // text and the colour as it is now. Calling setUrlModeColor later therefore leaves
            // spans already built unchanged until the text is set again.
            while (matcher.find())
                spannable.setSpan(new TouchableSpan(AutoLinkMode.MODE_URL, matcher.group(), urlModeColor),
                        matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannable);
        // Without this movement method the spans never receive touches. A new instance per call
        // means no pressed span carries over from earlier text.
        setMovementMethod(new LinkTouchMovementMethod());
    }
}
