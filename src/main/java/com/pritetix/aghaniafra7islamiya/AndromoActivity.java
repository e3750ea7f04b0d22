/*
 * Base activity for the app's screens. onCreate first calls the subclass's setContentView hook,
 * then installs the layout's toolbar and turns on the Up button. Subclasses change behaviour by
 * overriding the boolean and string hooks, which all default to off or empty. The Up item leaves
 * this screen for the first class in getParentClassNamesArray, and the About and Preferences items
 * open their own screens. ParentChecker asks the package manager whether any of those parent names
 * is a declared activity.
 */
package com.pritetix.aghaniafra7islamiya;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the content through the setContentView() hook, installs the
 * layout's toolbar and leads Up to the first parent class the screen names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Null when isToolbarEnabled is false or when the layout has no R.id.toolbar view.
     */
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to come before findViewById, because until the content view is set the toolbar
        // lookup can only return null.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        // This can be non-null without a toolbar when the theme supplies its own action bar, and
        // null when the theme has none, so the Up setup is skipped then.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(isParentReachable());
            ab.setHomeButtonEnabled(isParentReachable());
        }
    }

    /**
     * Called from onCreate, before the subclass looks up any view.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setTitle(resId);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * -1 means no colour was found.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Adds the items every screen shares to the menu the screen has inflated. The screens pass
     * false for primary.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean primary) {
        inflater.inflate(R.menu.andromo_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Only index 0 is read, so a subclass that returns true from isParentReachable must
            // name at least one parent class.
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP reuses an existing parent instance and drops the screens above it, and
            // finish() removes this screen as well, so Up does not stack a new parent on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        // Preferences opens PodcastPreferences. Items not handled here go to the superclass, which
        // returns false for them.
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's Up parent is an activity of this app.
     */
    public static class ParentChecker {

        /**
         * Returns true at the first name the package manager resolves. It returns false for
         * activities that are not AndromoActivity, for an empty name array, and when no name
         * resolves.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not declared: try the next one
                    }
                }
            }
            return false;
        }
    }
}
