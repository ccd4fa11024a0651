/*
 * Hosts a full-screen WebView that loads the URL from the launching Intent's "url" extra and lets
 * page JavaScript call back into native code through WTWebBridge. onCreate builds the layout and
 * calls load, which creates and configures the WebView only once. It then adds a Close button that
 * stays hidden until either 5000 ms pass without onPageFinished or a main-frame load error
 * arrives. Bridge calls reach this activity, as a WebBridgeListener, on the main thread and end in
 * openBrowser, openWebview or close. The pending show task is cancelled by both close and
 * onDestroy.
 */
package com.ixlalia.api.unitybridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class WTWebActivity extends Activity implements WebBridgeListener {
    private FrameLayout mFrameLayout = null;
    private WebView mWebView;
    private WTWebBridge myBridge;
    private Button myButton;
    /**
     * Set by onPageFinished and read by the delayed task; once true the timer no longer reveals
     * the button, though a load error still does.
     */
    private boolean isLoadFinish = false;

    private Handler mHandler;
    private Runnable mDelayedRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        // Must run before the addView below, because load is what creates mWebView.
        load(this, url);

        if (mWebView != null) {
            // addView throws if the view already has a parent, so any existing parent is detached
            // first.
            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
        }
        mFrameLayout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // close button
        if (myButton != null) {
            if (myButton.getParent() != null) {
                ((ViewGroup) myButton.getParent()).removeView(myButton);
            }
        }

        myButton = new Button(this);
        myButton.setText(" Close ");

        myButton.setTextColor(Color.BLACK);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END | Gravity.TOP;
        // Converts 16 dp to pixels with rounding, e.g. density 2.625 gives 42.0 + 0.5 = 42.5,
        // truncated to 42 px.
        int margin = (int)(16 * getResources().getDisplayMetrics().density + 0.5f);
        params.setMargins(0, margin, margin, 0);
        myButton.setLayoutParams(params);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(5);
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(2, Color.BLACK);
        myButton.setBackground(drawable);

        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // Added after the WebView, so the FrameLayout draws the button on top of the page.
        mFrameLayout.addView(myButton);
        myButton.setVisibility(View.INVISIBLE);
        showButtonDelayed();
    }

    public void showButtonDelayed() {
        // Posting to the main looper keeps the visibility change on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mDelayedRunnable = new Runnable() {
            @Override
            public void run() {
                // A page that finishes within 5000 ms keeps the button hidden, so closing is then
                // left to the page's own JavaScript call.
                if (!isLoadFinish) {
                    myButton.setVisibility(View.VISIBLE);
                }
            }
        };
        mHandler.postDelayed(mDelayedRunnable, 5000);
    }

    public void cancelDelayedButtonShow() {
        // Does nothing if showButtonDelayed never ran; removing a task that already ran has no
        // effect.
        if (mHandler != null && mDelayedRunnable != null) {
            mHandler.removeCallbacks(mDelayedRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        cancelDelayedButtonShow();
        mWebView.destroy();
        super.onDestroy();
    }

    /**
     * Back is swallowed, so this screen is left only through the Close button or a close() call
     * from the page.
     */
    @Override
    public void onBackPressed() {
        // Do nothing, prevent onBackPressed of Activity class
    }

    /**
     * Creates and configures the WebView and bridge on the first call only; later calls reuse them
     * and just load the new URL.
     */
    public void load(Context context, String gamePageUrl) {
        if (mWebView == null) {
            myBridge = new WTWebBridge(this);
            // The WebView is built with the application context rather than this activity.
            mWebView = new WebView(context.getApplicationContext());
            // The bridge is exposed to JavaScript only under a non-empty WTClient.NAME_SPACE;
            // otherwise the page cannot reach native code and only the Close button works.
            if (!TextUtils.isEmpty(WTClient.NAME_SPACE)) {
                mWebView.addJavascriptInterface(myBridge, WTClient.NAME_SPACE);
            }

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    isLoadFinish = true;
                }
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // The old callback acts only below API 23, so newer devices handle an error
                    // once, through the request-based overload.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        handleError();
                    }
                }
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Failures of subresources such as images or scripts leave the button hidden;
                    // only the top-level page counts.
                    if (request.isForMainFrame()) {
                        handleError();
                    }
                }
            });

            WebSettings settings = mWebView.getSettings();
            settings.setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);

            // 允许加载网络图片
            settings.setBlockNetworkImage(false);
            // 允许网络访问
            settings.setBlockNetworkLoads(false);

            settings.setBuiltInZoomControls(false);
            // Replaced by the cache mode set further down, so the final mode is cache first,
            // network otherwise.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setDisplayZoomControls(false);
            settings.setDomStorageEnabled(true);
            settings.setGeolocationEnabled(false);
            // 禁止javascript自动打开window
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setJavaScriptEnabled(true);
            // 允许图像自加载
            settings.setLoadsImagesAutomatically(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                settings.setMediaPlaybackRequiresUserGesture(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }

            settings.setNeedInitialFocus(true);
            settings.setSaveFormData(false);

            settings.setSupportMultipleWindows(false);
            settings.setSupportZoom(false);
            settings.setUseWideViewPort(true);

            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setVerticalScrollBarEnabled(false);
            // A scale of 0 leaves the initial zoom to the WebView's default, which works with the
            // wide viewport and overview mode.
            mWebView.setInitialScale(0);

            settings.setDatabaseEnabled(true);
            // 优先读取缓存，没有缓存时走网络
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            settings.setLoadWithOverviewMode(true);
        }
        // Runs on every call, including when an existing WebView is reused.
        mWebView.loadUrl(gamePageUrl);
    }

    private void handleError() {
        // Shows the button at once, whatever isLoadFinish says.
        myButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void openBrowser(String url) {
        try {
            Intent intent = null;
            // URLs starting with "intent" are parsed as Android intent: URIs, and anything else
            // becomes a plain VIEW intent.
            if (url.startsWith("intent")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            if (intent != null) {
                if (isHw()) {
                    // Only on Huawei devices is the intent pinned to the package chosen by
                    // getDefaultBrowser; a null result leaves no package set.
                    intent.setPackage(getDefaultBrowser());
                }
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector means a parsed intent: URI cannot name a
                // specific activity; resolution falls back to action, data and the BROWSABLE
                // category.
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }catch (Exception e){
            // Parse errors and missing handlers are logged and swallowed, so the page stays open.
            Log.e("===", "openBrowser failed " + url, e);
        }
    }

    private boolean isHw(){
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Picks a browser package for an https link, returning null if nothing resolves.
     */
    private String getDefaultBrowser() {
        String result = null;
        List<String> thirdBrowserList = new ArrayList<>();

        Context context = getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info != null && info.activityInfo != null) {
            result = info.activityInfo.packageName;
        }
        // A null result, or the "android" package that is the resolver's answer when no default is
        // set, triggers a scan of every matching activity.
        if (result == null || result.equals("android")) {
            String systemBrowserPackage = null;
            String thirdBrowserPackage = null;
            List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo : resolveInfos) {
                if ((resolveInfo.activityInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    systemBrowserPackage = resolveInfo.activityInfo.packageName;
                } else {
                    thirdBrowserPackage = resolveInfo.activityInfo.packageName;
                    thirdBrowserList.add(thirdBrowserPackage);
                }
            }
            // Chrome wins if installed as a non-system app; otherwise the last non-system package
            // found overrides the last system one, e.g. [system X, third-party Y] gives Y.
            if (thirdBrowserList.contains("com.android.chrome")) {
                result = "com.android.chrome";
            } else {
                if (systemBrowserPackage != null) {
                    result = systemBrowserPackage;
                }
                if (thirdBrowserPackage != null) {
                    result = thirdBrowserPackage;
                }
            }
        }
        return result;
    }

    @Override
    public void openWebview(String url) {
        Log.e("===", "openWebview url " + url);
        // Opens another instance of this activity on top of the current one, with its own WebView
        // and bridge.
        Intent intent = new Intent(this, WTWebActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    public void close() {
        Log.e("===", "close");
        cancelDelayedButtonShow();
        // finish leads to onDestroy, which destroys the WebView.
        WTWebActivity.this.finish();
    }
}
