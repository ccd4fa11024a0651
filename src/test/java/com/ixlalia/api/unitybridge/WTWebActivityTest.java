/*
 * Tests WTWebActivity under Robolectric. Each test launches the activity with a url extra, finds
 * the WebView and close button by their child position, and drives either the page's bridge or the
 * WebViewClient callbacks directly. Bridge calls are followed by idling the main looper before the
 * next started intent or the finishing flag is read. The cases cover page settings, bridge
 * registration, how openBrowser builds its intent, openWebview, close, back, and when the close
 * button appears.
 */
package com.ixlalia.api.unitybridge;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WTWebActivityTest {
    private static final String PAGE = "https://example.org/game";

    /**
     * Runs create, start and resume so the page is loaded and the close timer is pending before
     * any test acts.
     */
    private static WTWebActivity open(String url) {
        Intent intent = new Intent().putExtra("url", url);
        return Robolectric.buildActivity(WTWebActivity.class, intent).create().start().resume().get();
    }

    private static ViewGroup layout(WTWebActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView webView(WTWebActivity activity) {
        return (WebView) layout(activity).getChildAt(0);
    }

    private static View closeButton(WTWebActivity activity) {
        return layout(activity).getChildAt(1);
    }

    private static WTWebBridge bridge(WTWebActivity activity) {
        return (WTWebBridge) shadowOf(webView(activity)).getJavascriptInterface(WTClient.NAME_SPACE);
    }

    /**
     * Returns null when the bridge call started no activity.
     */
    private static Intent openBrowser(WTWebActivity activity, String url) {
        bridge(activity).openBrowser(url);
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensThePageWithTheBridgeAndAHiddenCloseButton() {
        WTWebActivity activity = open(PAGE);
        WebView webView = webView(activity);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The page may not load http content while it is served over https.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertNotNull(bridge(activity));
        View button = closeButton(activity);
        // The label includes a space on each side.
        assertEquals(" Close ", ((Button) button).getText().toString());
        assertEquals(View.INVISIBLE, button.getVisibility());
    }

    @Test
    public void anEmptyNameSpaceRegistersNoBridge() {
        String name = WTClient.NAME_SPACE;
        // NAME_SPACE is static and shared by every test, so the finally block restores it to keep
        // later tests on the default name.
        WTClient.NAME_SPACE = "";
        try {
            assertNull(shadowOf(webView(open(PAGE))).getJavascriptInterface(""));
        } finally {
            WTClient.NAME_SPACE = name;
        }
    }

    @Test
    public void openBrowserStartsABrowsableViewInANewTask() {
        Intent started = openBrowser(open(PAGE), "https://example.com/more");
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/more"), started.getData());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Equality, not a bit test, shows NEW_TASK is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        // No package is pinned here, so the system picks the handler.
        assertNull(started.getPackage());
    }

    @Test
    public void openBrowserParsesAnIntentUrlAndDropsItsComponent() {
        Intent started = openBrowser(open(PAGE),
                "intent://example.com/app#Intent;scheme=https;component=com.other/.Main;end");
        // The intent: form is parsed, so its scheme=https part becomes the data URI.
        assertEquals(Uri.parse("https://example.com/app"), started.getData());
        // The component named in the URL is stripped, and so is any selector, so the page cannot
        // aim at a chosen app component.
        assertNull(started.getComponent());
        assertNull(started.getSelector());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void openBrowserWithAnUnparsableUrlStartsNothing() {
        WTWebActivity activity = open(PAGE);
        // A string the parser rejects starts nothing and leaves the screen open.
        assertNull(openBrowser(activity, "intent:#Intent;foo=bar;end"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void openBrowserOnHuaweiUsesTheDefaultBrowser() {
        ShadowBuild.setManufacturer("HUAWEI");
        WTWebActivity activity = open(PAGE);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        browser.isDefault = true;
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://")), browser);
        assertEquals("com.example.browser", openBrowser(activity, "https://example.com/").getPackage());
    }

    @Test
    public void openWebviewStartsANewWebScreen() {
        WTWebActivity activity = open(PAGE);
        bridge(activity).openWebview("https://example.com/other");
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Only the class is checked, so the new screen is another WTWebActivity carrying the URL
        // as its "url" extra.
        assertEquals(WTWebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.com/other", started.getStringExtra("url"));
    }

    @Test
    public void closeFromThePageFinishesTheScreen() {
        WTWebActivity activity = open(PAGE);
        bridge(activity).close();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backDoesNothing() {
        WTWebActivity activity = open(PAGE);
        // Back is swallowed, so the only ways out are the button and the page's close call.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closeShowsFiveSecondsAfterOpeningUnlessThePageFinished() {
        WTWebActivity hanging = open(PAGE);
        // At 4900 ms the button is still hidden, and 100 ms more makes it visible, so the delay is
        // exactly 5000 ms from opening.
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, closeButton(hanging).getVisibility());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, closeButton(hanging).getVisibility());

        WTWebActivity loaded = open(PAGE);
        // A finished page before the delay runs out keeps the button hidden for good, even after
        // the full 5 s.
        shadowOf(webView(loaded)).getWebViewClient().onPageFinished(webView(loaded), PAGE);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, closeButton(loaded).getVisibility());
    }

    @Test
    public void closeShowsAtOnceWhenTheMainPageFailsButNotForASubResource() {
        WTWebActivity activity = open(PAGE);
        WebView webView = webView(activity);
        // A failed sub-resource leaves the button alone, while a main-frame failure shows it
        // without any looper idling.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(false), error());
        assertEquals(View.INVISIBLE, closeButton(activity).getVisibility());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), error());
        assertEquals(View.VISIBLE, closeButton(activity).getVisibility());
    }

    @Test
    public void tappingCloseFinishesTheScreen() {
        WTWebActivity activity = open(PAGE);
        // The click handler runs at once, so no idling is needed.
        closeButton(activity).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds a minimal request in which only isForMainFrame varies between calls.
     */
    private static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(PAGE); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Builds a fixed host-lookup failure, since only the request's frame decides the outcome.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host not found"; }
        };
    }
}
