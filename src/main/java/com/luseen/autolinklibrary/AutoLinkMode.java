/*
 * Lists the kinds of text a link view can detect; URLs are the only kind.
 */
package com.luseen.autolinklibrary;

/**
 * The kinds of text that AutoLinkTextView turns into links.
 */
public enum AutoLinkMode {
    MODE_URL
}
