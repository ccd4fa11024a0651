/*
 * Exposes openBrowser, openWebview and close to page JavaScript and forwards each call to a
 * WebBridgeListener. The calls are posted to the main thread.
 */
package com.ixlalia.api.unitybridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

public class WTWebBridge {
    private WebBridgeListener mBridgeListener;
    /**
     * JavaScript interface methods run on a WebView background thread, so each call is posted here
     * before touching views or starting activities.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    public WTWebBridge(WebBridgeListener listener) {
        mBridgeListener = listener;
    }

    @JavascriptInterface
    public void openBrowser(final String url) {
        handler.post(() -> {
            mBridgeListener.openBrowser(url);
        });
    }

    @JavascriptInterface
    public void openWebview(final String url ) {
        handler.post(() -> {
            mBridgeListener.openWebview(url);
        });
    }

    @JavascriptInterface
    public void close() {
        handler.post(() -> {
            mBridgeListener.close();
        });
    }
}
