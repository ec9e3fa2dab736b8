/*
 * Limits the text to three lines and lifts that limit on each toggle. The expanded flag always
 * mirrors the limit currently applied.
 */
package tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the first few lines of its text until toggled open, then all of it.
 */
public class ExpandableTextView extends TextView {

    private static final int COLLAPSED_LINES = 3;
    private boolean expanded = false;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(COLLAPSED_LINES);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void toggle() {
        expanded = !expanded;
        // Integer.MAX_VALUE removes the line limit entirely; toggling again restores the
        // three-line cap.
        setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
    }
}
