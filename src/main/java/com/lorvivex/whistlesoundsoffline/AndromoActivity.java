package com.lorvivex.whistlesoundsoffline;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the sound pages: lays out the page through its setContentView() hook, sets up the
 * action bar and Up to the page's parent, and runs the delayed ad load once the page is shown.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Called from onCreate before the action bar is read, so a subclass finds its views as soon as
     * super.onCreate returns.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    /** Toolbar title and background colours; -1 for none. */
    protected abstract void onToolbarSwatchReady(int titleColor, int backgroundColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(this);
        setContentView();
        // getActionBar is null when the theme has no action bar, and then neither branch runs.
        ActionBar actionBar = getActionBar();
        // A disabled toolbar wins: the bar is hidden and Up is not set up.
        if (actionBar != null && !isToolbarEnabled()) {
            actionBar.hide();
        } else if (actionBar != null && (isParentReachable() || isDetailActivity())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // No swatch is taken from artwork: the toolbar keeps the theme's colours.
        onToolbarSwatchReady(-1, -1);
        // Posted to the decor view, so the ad load runs only after onCreate, including the
        // subclass's part, has returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The base's part of the options menu; the page has inflated its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateBaseMenu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] parents = getParentClassNamesArray();
        // Up goes to the first listed parent with CLEAR_TOP, and this page finishes. With a null
        // or empty list the framework handles the item.
        if (item.getItemId() == android.R.id.home && parents != null && parents.length > 0) {
            startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Routes the framework hook to a public method, so a subclass can learn that a
        // configuration change is under way.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    public static class ThemeHelper {
        public ThemeHelper() {
        }

        /** Whether the app's theme belongs to the named family, e.g. "material". */
        public boolean isThemeEnabled(Context context, String theme) {
            // theme is 0 when none is set, and then false is returned without a resource lookup.
            int themeRes = context.getApplicationInfo().theme;
            // Locale.ROOT keeps the lowercasing independent of the device locale. The argument is
            // not lowercased, so it must be passed in lowercase to match.
            return themeRes != 0 && context.getResources().getResourceEntryName(themeRes)
                    .toLowerCase(Locale.ROOT).contains(theme);
        }
    }
}
