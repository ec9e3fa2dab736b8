package com.luseen.autolinklibrary;

/**
 * Interface used to notify clicked item
 */
public interface c {
    void a(b_2 autoLinkMode, String matchedText);
}
