/*
 * Callbacks the JavaScript bridge forwards to its host activity.
 */
package com.ixlalia.api.unitybridge;

public interface WebBridgeListener {
    void openBrowser(final String url);
    void openWebview(final String url);
    void close();
}
