/*
 * Unchecked exception carrying only a message, so throwers need not declare it.
 */
package com.obtazo.swiftlink.mirror.core.util;

public class ProxyException extends RuntimeException {
    public ProxyException(String detailMessage) {
        super(detailMessage);
    }
}
