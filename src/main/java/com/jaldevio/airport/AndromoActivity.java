/*
 * Subclasses answer the abstract questions and supply the layout, and onCreate builds on those
 * answers. It sets the content, installs the layout's toolbar as the action bar when that is
 * enabled and the toolbar is found, and turns on the Up arrow only when a parent screen is
 * reachable. Pressing Up then finishes the activity, returning to whatever screen lies beneath it,
 * while the About item opens AndromoAboutActivity. ParentChecker decides reachability by trying to
 * load each named parent class from the app's package.
 */
package com.jaldevio.airport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, makes the layout's toolbar the action bar and
 * adds the common options-menu items.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set before the toolbar is looked up, because findViewById searches
        // the layout set here.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // The action bar can be null when no toolbar was installed and the theme provides none, so
        // it is checked before Up is enabled.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // Without an action bar, the activity's own title is set instead.
            setTitle(resId);
        }
    }

    /**
     * Called with the toolbar's swatch colour (-1 for none) and the theme colour for its text.
     */
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        // The About item goes in the secondary category, which places it after items of the
        // primary category.
        menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        // Up is handled only when a parent is reachable, matching when the arrow was enabled; it
        // finishes the activity rather than starting the parent.
        if (id == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen named as a parent, other than the activity itself, exists in the app.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // Example: in package com.jaldevio.airport the name Main becomes
            // com.jaldevio.airport.Main. The activity's own class is skipped, and the first name
            // that loads returns true. An empty array, or no name that loads, gives false.
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            String prefix = activity.getPackageName() + ".";
            for (String name : names) {
                String className = prefix + name;
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not part of this app.
                    }
                }
            }
            return false;
        }
    }
}
