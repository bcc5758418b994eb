package com.cyritix.wakeupringtones;

import android.net.Uri;

/**
 * Tells kinds of URIs apart and turns them into text for people.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * True for the app's own links, those with the scheme "andromo".
     */
    public static boolean isSpecialUri(Uri uri) {
        return uri != null && "andromo".equals(uri.getScheme());
    }

    /**
     * Returns the URI as a person reads it: an opaque URI such as mailto:a@b.com loses its
     * scheme, any other URI is given whole.
     */
    public static String getDisplayUrl(Uri uri) {
        if (uri == null) {
            return "";
        }
        if (uri.isOpaque()) {
            return uri.getSchemeSpecificPart();
        }
        return uri.toString();
    }

    /**
     * Shortens a display URL by dropping "http://" or "https://" and a trailing slash.
     */
    public static String formatDisplayUrl(String url) {
        if (url == null) {
            return "";
        }
        if (url.startsWith("http://")) {
            url = url.substring("http://".length());
        } else if (url.startsWith("https://")) {
            url = url.substring("https://".length());
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Returns the number of a tel: URI, without parameters such as ";ext=12".
     */
    public static String getPhoneNumber(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number == null) {
            return "";
        }
        int end = number.indexOf(';');
        return end >= 0 ? number.substring(0, end) : number;
    }

    /**
     * True for pages inside the app's assets, file:///android_asset/...
     */
    public static boolean isInternalUri(Uri uri) {
        return uri != null && uri.toString().startsWith("file:///android_asset/");
    }
}
