/*
 * Stand-in for the Tapjoy offer-wall SDK (not served): the members the reward screens call. It has no
 * offers and no videos; the virtual currency is a balance kept in memory, starting at 0.
 */
package com.tapjoy;

/** A placement that never has content: a request succeeds with nothing to show. */
public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
    }

    public void requestContent() {
        listener.onRequestSuccess(this);
    }

    public boolean isContentAvailable() {
        return false;
    }

    public boolean isContentReady() {
        return false;
    }

    public void showContent() {
    }
}
