/*
 * Subclasses answer the abstract hooks; onCreate uses setContentView, isToolbarEnabled and
 * isParentReachable to build the screen and keeps the toolbar in a field for onPostCreate. One
 * delayed callback is posted on a main-thread Handler during onCreate and withdrawn in onDestroy,
 * so onDelayedAdLoad never runs after destruction. Both the visibility and the handling of Up
 * follow isParentReachable, which ParentChecker can answer from a cached package-manager lookup.
 */
package com.mivorio.dev781143.app1015996;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens. onCreate lets the subclass set its layout, then makes the layout's
 * toolbar the action bar, with Up shown when a parent screen can be reached. Once created, the
 * toolbar colour is handed to onToolbarSwatchReady, and onDelayedAdLoad follows a little later.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MS = 2000L;

    /**
     * new Handler() binds to the main looper here, as activities are created on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Null when the toolbar is disabled or the layout lacks R.id.toolbar; onPostCreate allows for
     * that.
     */
    private Toolbar toolbar;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the layout, which must hold R.id.toolbar when isToolbarEnabled is true. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Class names of the screens Up leads to. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first so that findViewById below can see the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The arrow is shown only when onOptionsItemSelected will act on it.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        // Posted once per creation; onDestroy removes it if it has not run yet.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /**
     * Runs after the subclass's onCreate, which ends by deriving its colours from the toolbar
     * theme, so the toolbar's own background colour (or -1 without one) now paints the controls.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = -1;
        // Example: a plain colour background gives that colour, while a gradient, an image or no
        // toolbar leaves -1. The foreground is always -1.
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable) {
            color = ((ColorDrawable) background).getColor();
        }
        onToolbarSwatchReady(color, -1);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        // AppCompat passes the activity title on to the support action bar.
        setTitle(resId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has inflated its menu; true shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    /** Up closes this screen, which returns to the screen that opened it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow; without a reachable parent the item falls through to
        // AppCompat.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // finish keeps the back stack as it is and creates no new parent instance.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Background and foreground colour for the toolbar-coloured parts of the screen; -1 means
     * none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Called once, a little after the screen was created. */
    public void onDelayedAdLoad() {
    }

    /**
     * Tells whether one of an activity's parent screens is declared in the app, other than the
     * activity itself. Each result is kept under its key.
     */
    public static class ParentChecker {
        /**
         * Filled per key on first request and kept for this checker's lifetime, false results
         * included.
         */
        private final Map<String, Boolean> results = new HashMap<String, Boolean>();

        public boolean isReachable(MivorioActivity activity, String key) {
            Boolean reachable = results.get(key);
            if (reachable == null) {
                reachable = false;
                for (String name : activity.getParentClassNamesArray()) {
                    // Listing the activity's own class never counts as a reachable parent.
                    if (name.equals(activity.getClass().getName())) {
                        continue;
                    }
                    try {
                        // getActivityInfo throws NameNotFoundException when the activity's package
                        // declares no such class; the first declared one ends the search.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        reachable = true;
                        break;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not declared in this app: not a parent it can reach.
                    }
                }
                results.put(key, reachable);
            }
            return reachable;
        }
    }
}
