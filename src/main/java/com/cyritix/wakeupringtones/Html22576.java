/*
 * Hosts a WebView that shows either a bundled asset page picked by an intent extra or a URL taken
 * from a string resource, with a toolbar, a refresh menu item, back-key history navigation and
 * saved-state restore. HtmlChromeClient grows database quotas and runs the geolocation prompt,
 * keeping the WebView callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult or a dialog answers it. HtmlViewClient tracks page starts and
 * finishes to drive the refresh spinner and lastUrl, and turns load errors for the current page
 * into a retry dialog. It also routes every navigation through handleUrl, which hands special
 * schemes to other apps and decides whether the WebView loads the URL. The activity and both
 * clients share lastUrl, loading and resumed.
 */
package com.cyritix.wakeupringtones;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html22576 extends AndromoActivity {

    /**
     * Requested together with request code 1. onRequestPermissionsResult counts the request as
     * granted only when every returned entry is granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so every instance shares one helper; it is used only for the parent-reachability
     * check.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Set in onCreateOptionsMenu and null until the menu exists, which is why updateRefreshItem
     * and onPageFinished check it before use.
     */
    MenuItem refreshItem;
    WebView webView;
    /**
     * onCreate fills this from ThemeUtils while it still holds -1.
     */
    int customWindowColor = -1; // -1 means not set

    private int spareInt = -1;
    /**
     * Private and never reassigned in this class, so with false the sms/smsto branch of handleUrl
     * runs and its external-browser branch is skipped.
     */
    private boolean externalLinks = false; // Whether to open links in external browser
    /**
     * Last URL, other than about:blank, that a page started loading. Refresh reloads it, and
     * showRetryDialog uses it to tell main-page errors from others.
     */
    private String lastUrl;
    /**
     * True from onPageStarted until onPageFinished, so a menu created mid-load can show the
     * spinner straight away.
     */
    private boolean loading = false;
    /**
     * True between onResume and onPause; the retry dialog is shown only while this holds.
     */
    private boolean resumed;
    /**
     * Private and never reassigned, so onCreate skips enabling geolocation and every prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the four zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Held while a permission request or rationale dialog is pending; onRequestPermissionsResult
     * answers the callback and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @SuppressWarnings("UNUSED_EXCEPTION_PARAMETER")
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException en) {
            } catch (IllegalAccessException ea) {
            } catch (InvocationTargetException et) {
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.cyritix.wakeupringtones.R.string.Html22576_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from a string array resource and are consumed by the base activity's
        // navigation.
        return getResources().getStringArray(com.cyritix.wakeupringtones.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back presses inside page history are consumed in onKeyDown; this only defers to the base
        // activity.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (customWindowColor == -1) {
            customWindowColor = com.cyritix.wakeupringtones.ThemeUtils.getCustomWindowColor(this);
        }

        setToolbarTitle(com.cyritix.wakeupringtones.R.string.Html22576_activity_title);
        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance, so it must run first.
        CookieSyncManager.createInstance(this);

        // The view comes from the webview_main layout set in setContentView().
        webView = findViewById(com.cyritix.wakeupringtones.R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new HtmlViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies are per-WebView APIs that exist only from
        // Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that can view the URL with its MIME type. If none
        // exists, the URL goes to LinkUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LinkUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Load order is: a non-empty NAVIGATION_PAGE extra first, then saved state, then the
        // default content resource. getStringExtra can return null, hence the null check before
        // equals.
        String urlPath = "";
        Intent intent = getIntent();
        if (intent != null) {
            urlPath = intent.getStringExtra("com.cyritix.wakeupringtones.NAVIGATION_PAGE");
        }

        if (urlPath != null && !urlPath.equals("")) {
            String url = "file:///android_asset/Html22576" + urlPath;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(com.cyritix.wakeupringtones.R.string.Html22576_webview_content));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.cyritix.wakeupringtones.R.menu.webview_options_menu, menu);
        // If onPageStarted already ran before the menu was inflated, loading is true and the
        // spinner is applied now.
        refreshItem = menu.findItem(com.cyritix.wakeupringtones.R.id.refresh);
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    public void onDestroy() {
        // Null when onRenderProcessGone has already destroyed and dropped the view.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // The back key walks WebView history first. It falls through to the base activity only
        // when there is no history or no WebView.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == com.cyritix.wakeupringtones.R.id.refresh) {
            if (webView != null) {
                // lastUrl is used instead of reload because after an error the view shows
                // about:blank, which onPageStarted never records; reload would just reload the
                // blank page.
                if (lastUrl != null) {
                    webView.loadUrl(lastUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Also stops cookie syncing, and clearing resumed stops retry dialogs from appearing while
        // paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending callback is handled here. An empty result, as when
        // the request is interrupted, counts as denied, and so does any single denial: fine
        // granted but coarse denied gives false. The answer is not retained, and the pending
        // fields are cleared afterwards.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int grantResult: grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView via reflection, restarts cookie sync and re-enables
        // retry dialogs.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView back/forward list. onCreate restores it only when no
            // NAVIGATION_PAGE extra is present.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(com.cyritix.wakeupringtones.R.layout.webview_main);
    }

    /**
     * Swaps the refresh icon for the refresh_action_view layout. onPageFinished restores the icon
     * by setting the action view to null.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, com.cyritix.wakeupringtones.R.layout.refresh_action_view);
        }
    }

    /**
     * Supplies database quota growth and the runtime location-permission flow for geolocation
     * prompts.
     */
    final class HtmlChromeClient extends WebChromeClient {

        @SuppressWarnings("UnusedParameters")
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimatedSize of 5 MB yields a 10 MB quota,
            // whatever the current quota is.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // There are three outcomes. Geolocation disabled denies at once, both permissions held
            // allows at once, and otherwise the callback is stored and permission is requested,
            // directly or after a rationale dialog.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html22576.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(Html22576.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // The rationale dialog appears when the system reports that either permission
                    // was refused before.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html22576.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html22576.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(com.cyritix.wakeupringtones.R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests permissions and leaves the answer to
                                // onRequestPermissionsResult, while Cancel denies immediately.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html22576.this, locationPermissions, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //noinspection ConstantConditions
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog by back or an outside tap also denies.
                        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                //noinspection ConstantConditions
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html22576.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(dialogCancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Html22576.this, locationPermissions, 1);
                    }
                } else {
                    // Passing false for retain means the decision is not remembered and the page
                    // is asked again next time.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks page loads for the refresh spinner and lastUrl, turns main-page errors into a retry
     * dialog, and routes navigations through handleUrl.
     */
    final class HtmlViewClient extends WebViewClient {

        /**
         * Last URL that handleUrl or its helpers processed. The about:blank branch of handleUrl
         * uses it to resume a navigation.
         */
        String lastOverrideUrl = "";

        @Override
        public void onLoadResource(WebView webView, String url) {
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }

            CookieSyncManager.getInstance().sync();

            // Clearing history once the blank page finishes leaves canGoBack false, so the back
            // key then leaves the activity.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // about:blank is not recorded, so refresh and Retry go back to the page that failed.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }

            loading = true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Legacy error callback; both error variants go through showRetryDialog.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This variant also reports subresource failures. showRetryDialog ignores those
            // because their URL differs from lastUrl.
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the activity's WebView field, not the parameter, and nulls it so the other
            // null checks skip it. Returning true tells the system the crash was handled, so the
            // app process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // Both override variants funnel into handleUrl, so its return value decides whether
            // the WebView loads the URL.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Null or empty URLs are recorded and swallowed without loading anything.
            if (url == null || url.equals("")) {
                lastOverrideUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        private void showRetryDialog(final WebView view, final String url) {
            // Acts only on errors for the main page. It blanks the view, and shows the dialog only
            // if the activity is in the foreground and not finishing. Retry reads lastUrl when
            // tapped, not when the dialog was built.
            if (lastUrl != null && lastUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (resumed && !Html22576.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html22576.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (lastUrl != null) {
                                view.loadUrl(lastUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI before launching, so a later about:blank navigation can re-launch it.
         * Any launch failure shows the given message unless it is 0 and returns false; handleUrl
         * ignores the result.
         */
        private boolean startIntentAction(final String action, final Uri data, final int messageOnError) {
            lastOverrideUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                Html22576.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (messageOnError != 0) {
                    Toast.makeText(getApplicationContext(), messageOnError, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern, but the intent is built by LinkUtils.createIntent, and any failure shows a
         * fixed no-app message.
         */
        private boolean launchIntentForUri(Uri uri, String message) {
            lastOverrideUrl = uri.toString();
            try {
                Intent intent = LinkUtils.createIntent(uri, message);
                Html22576.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), com.cyritix.wakeupringtones.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed and false to let the WebView load it. The
         * checks run in order: special URIs, then specific schemes, then the external-browser
         * branch, then about:blank resumption, then a plain load.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String urlStr = uri.toString();

            // Special URIs are always consumed; a false result from LinkUtils.openUri shows a
            // toast with the display form of the URI.
            if (UriUtils.isSpecialUri(uri)) {
                if (!LinkUtils.openUri(Html22576.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(com.cyritix.wakeupringtones.R.string.failed_to_open_url,
                                    UriUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                lastOverrideUrl = uri.toString();
                return true;
            }

            // The number is pulled from the URI and opened with ACTION_DIAL, which shows the
            // dialer without placing a call.
            if ("tel".equals(scheme)) {
                String tel = UriUtils.getPhoneNumber(uri);
                startIntentAction(Intent.ACTION_DIAL,
                        UriHelper.buildUri(tel, 5432),
                        com.cyritix.wakeupringtones.R.string.dialer_not_available);
                return true;
            }

            // sms and smsto are handed off here only when externalLinks is false.
            if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(UriHelper.rebuildUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW,
                        UriHelper.rebuildUri(uri, 5418),
                        com.cyritix.wakeupringtones.R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW,
                        UriHelper.rebuildUri(uri, 5418),
                        com.cyritix.wakeupringtones.R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW,
                        UriHelper.rebuildUri(uri, 5432),
                        com.cyritix.wakeupringtones.R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW,
                        UriHelper.rebuildUri(uri, 5383),
                        com.cyritix.wakeupringtones.R.string.no_app_found_to_open_url);
                return true;
            }

            // URIs that UriUtils.isInternalUri accepts load in the WebView. Others are converted
            // and opened in a browser, with a toast if no browser exists.
            if (externalLinks) {
                Uri externalUri = null;
                String externalBrowserUrl = null;
                try {
                    if (UriUtils.isInternalUri(uri)) {
                        lastOverrideUrl = urlStr;
                        return false;
                    }
                    externalUri = UriHelper.toExternalUri(uri);
                    externalBrowserUrl = externalUri.toString();
                    try {
                        LinkUtils.openUrl(view.getContext(), externalBrowserUrl);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), com.cyritix.wakeupringtones.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastOverrideUrl = externalBrowserUrl;
                    return true;
                } catch (Exception e) {
                    // The toast's URL depends on how far the try got. If isInternalUri accepts the
                    // URI, the formatted original is shown; if conversion succeeded, the external
                    // URI; otherwise the original.
                    if (UriUtils.isInternalUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(com.cyritix.wakeupringtones.R.string.failed_to_open_url,
                                        UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT)
                                .show();
                        lastOverrideUrl = urlStr;
                        return true;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(com.cyritix.wakeupringtones.R.string.failed_to_open_url,
                                        UriUtils.getDisplayUrl(externalUri)),
                                Toast.LENGTH_SHORT)
                                .show();
                        lastOverrideUrl = externalBrowserUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(com.cyritix.wakeupringtones.R.string.failed_to_open_url,
                                        UriUtils.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT)
                                .show();
                        lastOverrideUrl = urlStr;
                        return true;
                    }
                }
            }

            // This exact asset URL loads without updating lastOverrideUrl.
            if (urlStr.equals("file:///android_asset/webkit/")){
                return false;
            }

            // A blank navigation resumes whatever lastOverrideUrl holds. If its scheme is one
            // handed to other apps, as with "geo:0,0", handleUrl runs again to relaunch the app;
            // otherwise the WebView loads it.
            if (urlStr.equalsIgnoreCase("about:blank")) {
                boolean wasExternalLoad = false;
                Uri lastUri = Uri.parse(lastOverrideUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)) {
                        wasExternalLoad = true;
                    }
                }
                if (wasExternalLoad) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastOverrideUrl);
                }
                return true;
            }

            // Any other URL is recorded and left for the WebView to load.
            lastOverrideUrl = urlStr;
            return false;
        }
    }

}
