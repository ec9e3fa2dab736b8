/*
 * A link span calls this on click, passing the link's kind and the exact text it matched.
 */
package com.luseen.autolinklibrary;

/**
 * Interface used to notify clicked item
 */
public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
