/*
 * Runs WTWebActivity under Robolectric from the command line. It passes the url system property in
 * as the "url" extra, then walks the content view to reach the WebView (first child) and the close
 * button (second child), and prints what loaded. When a call property is given, it fetches the
 * bridge registered under WTClient.NAME_SPACE and invokes that method. It then drains the main
 * looper so posted work lands before the started intent and finishing state are read.
 */
package com.ixlalia.api.unitybridge;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host app's part. Run as
 * mvn test -Dtest=OpenPage -Durl=PAGE [-Dcall=openBrowser|openWebview|close [-Darg=URL]]
 */
@RunWith(RobolectricTestRunner.class)
public class OpenPage {
    @Test
    public void open() {
        Intent intent = new Intent().putExtra("url", System.getProperty("url", "https://example.org/"));
        ActivityController<WTWebActivity> controller =
                Robolectric.buildActivity(WTWebActivity.class, intent).create().start().resume();
        WTWebActivity activity = controller.get();
        ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
        // The WebView sits at index 0 and the close button at index 1 of this layout, and the
        // tests rely on that same order.
        ViewGroup layout = (ViewGroup) frame.getChildAt(0);
        WebView webView = (WebView) layout.getChildAt(0);
        View button = layout.getChildAt(1);
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("bridge: window." + WTClient.NAME_SPACE);
        System.out.println("close button shows: " + (button.getVisibility() == View.VISIBLE));

        String call = System.getProperty("call");
        // Without -Dcall the run stops after reporting the loaded state.
        if (call == null) {
            return;
        }
        // With an empty NAME_SPACE no interface is registered, so this is null and the call below
        // throws NullPointerException.
        WTWebBridge bridge = (WTWebBridge) shadowOf(webView).getJavascriptInterface(WTClient.NAME_SPACE);
        // When -Darg is absent this is null and is passed on as is.
        String arg = System.getProperty("arg");
        if ("openBrowser".equals(call)) {
            bridge.openBrowser(arg);
        } else if ("openWebview".equals(call)) {
            bridge.openWebview(arg);
        } else if ("close".equals(call)) {
            bridge.close();
        } else {
            // A misspelled call fails the run instead of passing silently.
            throw new IllegalArgumentException("unknown call: " + call);
        }
        // Bridge effects are checked only after the queued main-looper tasks run, so they must be
        // drained first.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // This is null when the call started nothing, as with close.
        if (started != null) {
            System.out.println("started: action=" + started.getAction() + " data=" + started.getData()
                    + " component=" + started.getComponent() + " package=" + started.getPackage()
                    + " url=" + started.getStringExtra("url"));
        }
        System.out.println("finishing: " + activity.isFinishing());
    }
}
