/*
 * Callback invoked when a dialog closes.
 */
package com.obtazo.swiftlink.mirror.protocol;

public interface ICloseDlgListener {
    void onCloseDlg();
}
