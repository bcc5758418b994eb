package com.cyritix.wakeupringtones;

import android.net.Uri;

/**
 * Builds the URIs handed to other apps. The int arguments are not used.
 */
public final class UriHelper {

    private UriHelper() {
    }

    /**
     * Returns a tel: URI for the number.
     */
    public static Uri buildUri(String number, int unused) {
        return Uri.fromParts("tel", number, null);
    }

    /**
     * Returns a copy of the URI, parsed again from its text.
     */
    public static Uri rebuildUri(Uri uri, int unused) {
        return Uri.parse(uri.toString());
    }

    /**
     * Returns the URI to hand to a browser, which is the URI itself.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
