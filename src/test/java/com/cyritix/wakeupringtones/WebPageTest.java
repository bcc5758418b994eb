package com.cyritix.wakeupringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The web page screen shows its page and hands app links to the apps that take them. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    private static final String PAGE = "file:///android_asset/Html22576/index.html";

    private Html22576 activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void launch() {
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Html22576.class);
        activity = Robolectric.buildActivity(Html22576.class, launch).setup().get();
        webView = activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
        // The WebView starts loading the page it was given
        client.onPageStarted(webView, shadowWebView.getLastLoadedUrl(), null);
    }

    /** The user taps a link the activity must take over; returns the intent it started. */
    private Intent tap(String url) {
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsThePage() {
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void telLinkDialsTheNumber() {
        final Intent dial = tap("tel:+15555550100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("+15555550100", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void smsLinkStartsAMessageToTheNumber() {
        final Intent message = tap("sms:+15555550100");
        assertEquals(Intent.ACTION_SENDTO, message.getAction());
        assertEquals(Uri.parse("sms:+15555550100"), message.getData());
    }

    @Test
    public void mailMapStoreAndVideoLinksStartViewIntents() {
        for (String url : new String[] {"mailto:support@example.com", "geo:0,0?q=Central+Park",
                "market://details?id=com.cyritix.wakeupringtones", "vnd.youtube:VIDEO_ID"}) {
            final Intent view = tap(url);
            assertEquals(url, Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(url), view.getData());
        }
    }

    @Test
    public void linksNoAppTakesShowTheirToast() {
        // The device has no app for any of these links
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        final String[] urlsAndToasts = {"tel:1", "No phone dialer is available.",
                "sms:1", "No app found to open this link.", "mailto:a@b.c", "No email app is set up.",
                "geo:0,0", "No app found to open this map location.",
                "market://details?id=x", "No app found to open this store link.",
                "vnd.youtube:x", "No app found to open this link."};
        for (int i = 0; i < urlsAndToasts.length; i += 2) {
            ShadowToast.reset();
            assertTrue(client.shouldOverrideUrlLoading(webView, urlsAndToasts[i]));
            assertEquals(urlsAndToasts[i], urlsAndToasts[i + 1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void soundboardLinkOpensTheSoundboard() {
        assertEquals(Audio31687.class.getName(), tap("andromo://Audio31687").getComponent().getClassName());
    }

    @Test
    public void ordinaryLinkLoadsInTheWebView() {
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refreshReloadsTheLastPage() {
        // The WebView has followed an ordinary link
        client.onPageStarted(webView, "https://example.com/", null);
        client.onPageFinished(webView, "https://example.com/");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals("https://example.com/", shadowWebView.getLastLoadedUrl());
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backStepsBackThroughTheHistoryThenLeaves() {
        shadowWebView.setCanGoBack(true);
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowWebView.setCanGoBack(false);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterThePagesRendererDiedLeaves() {
        shadowWebView.setCanGoBack(true);
        client.onRenderProcessGone(webView, null);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedPageLoadBlanksThePageAndRetryLoadsItAgain() {
        // The WebView reports that the main page could not be loaded
        client.onReceivedError(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(PAGE); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void geolocationRequestIsRefused() {
        final Boolean[] allowed = {null};
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                (origin, allow, retain) -> allowed[0] = allow);
        assertEquals(Boolean.FALSE, allowed[0]);
    }

    @Test
    public void downloadStartsAViewIntentForItsUrlAndType() {
        shadowWebView.getDownloadListener().onDownloadStart("https://example.com/tone.mp3", "agent",
                "attachment", "audio/mpeg", 1000L);
        final Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/tone.mp3"), view.getData());
        assertEquals("audio/mpeg", view.getType());
    }
}
