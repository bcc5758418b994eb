/*
 * Base for screens that supply their layout, toolbar choice, parents and analytics labels through
 * abstract hooks. onCreate calls setContentView, hides the action bar when the subclass turns the
 * toolbar off, shows the Up arrow for detail screens or ones with a reachable parent, logs a View
 * event, then posts onDelayedAdLoad. Pressing Up opens the first launchable parent the subclass
 * lists and finishes this screen.
 */
package com.cyritix.wakeupringtones;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the layout, the action bar and Up navigation.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the screen that Up in the action bar goes to.
     */
    public static class NavigationHelper {

        /**
         * True when the activity's parent list names an activity of this app other than itself.
         */
        public boolean isParentReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * Returns the first entry of the subclass's parent array that is non-null, differs from
         * this activity's own class name and resolves to an installed activity; for example {null,
         * own name, "x.Home"} yields "x.Home" when it resolves. A screen that is not an
         * AndromoActivity, or a null array, gives null.
         */
        static String findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            final String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                if (name != null && !name.equals(activity.getClass().getName())) {
                    final Intent intent = new Intent().setClassName(activity, name);
                    if (intent.resolveActivityInfo(activity.getPackageManager(), 0) != null) {
                        return name;
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
        // Posting defers the ad hook until onCreate and the work queued before it on this looper
        // have run; the isFinishing check skips it for a screen closed in the meantime.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            final String parent = NavigationHelper.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Finishing happens even when no parent resolves, so Up closes this screen in that
            // case too; with a parent, CLEAR_TOP reuses a running instance of it in the task and
            // drops the screens above it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Runs once the screen has been laid out, so ads load after the content.
     */
    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int bestSwatchColor, int bestSwatchTitleTextColor) {
    }

    /**
     * Hands only the menu to the standard callback and returns its result.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAds) {
        return super.onCreateOptionsMenu(menu);
    }
}
