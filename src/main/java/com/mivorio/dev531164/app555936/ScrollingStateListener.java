/*
 * Callbacks for a dismissal and for shown or hidden changes.
 */
package com.mivorio.dev531164.app555936;

public interface ScrollingStateListener {
    void onDismiss();

    void onVisibilityChanged(boolean show);
}
