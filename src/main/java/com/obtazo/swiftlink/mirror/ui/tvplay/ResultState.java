/*
 * Result sent with each state report; both views treat anything but Success as an error.
 */
package com.obtazo.swiftlink.mirror.ui.tvplay;

public enum ResultState {
    Success,
    Error,
    Error_LimitationOfRender
}
