package com.cyritix.wakeupringtones;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links outside the WebView.
 */
public final class LinkUtils {

    private LinkUtils() {
    }

    /**
     * Opens the URL in another app, such as a browser. ActivityNotFoundException is left to the
     * caller.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed when the context is not an Activity, since such a context can start an activity
        // only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens an app link such as andromo://Audio31687 or andromo:Audio31687, which names an
     * activity of this app by its simple class name. Returns false when no such activity exists.
     */
    public static boolean openUri(Activity activity, Uri uri) {
        String name = uri.getSchemeSpecificPart();
        if (name == null) {
            return false;
        }
        // Drops leading slashes and everything from the first "/" or "?". Both "//Audio31687/x?y"
        // and "Audio31687" give "Audio31687".
        name = name.replaceFirst("^/+", "").split("[/?]", 2)[0];
        if (name.length() == 0) {
            return false;
        }
        String javaPackage = LinkUtils.class.getName();
        // The package comes from this class's name, so a link can only name an activity in the
        // same package as LinkUtils.
        javaPackage = javaPackage.substring(0, javaPackage.lastIndexOf('.'));
        Intent intent = new Intent().setClassName(activity, javaPackage + "." + name);
        // Checked first so a name that matches no declared activity gives false instead of an
        // exception.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the intent that writes a message to the address of an sms: or smsto: link. The
     * second argument, the link's scheme, is not needed: the URI already carries it.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
