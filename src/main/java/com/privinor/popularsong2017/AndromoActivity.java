package com.privinor.popularsong2017;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content view, makes the layout's Toolbar the action
 * bar, shows up navigation when the parent screen can be reached, and hands the toolbar's colour
 * to the screen once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();

        if (this.isToolbarEnabled()) {
            Toolbar toolbar = this.findViewById(R.id.toolbar);

            if (toolbar != null) {
                this.setSupportActionBar(toolbar);
            }
        }

        ActionBar actionBar = this.getSupportActionBar();

        if ((actionBar != null) && this.isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the screen's own onCreate, so the views that it inflated can take the colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        Drawable background = (toolbar != null) ? toolbar.getBackground() : null;

        this.onToolbarSwatchReady((background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : -1, -1);
    }

    protected void setToolbarTitle(int titleId) {
        this.setTitle(titleId);
    }

    /**
     * color is the toolbar's colour and textColor the colour for text on it; -1 where there is none.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * The screen's menu is already inflated; addItems is for items of this base class, which has
     * none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home) && this.isParentReachable()) {
            Class<?> parent = NavigationHelper.getParentClass(this);

            if (parent != null) {
                Intent intent = new Intent(this, parent);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                this.finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The screens of the app are listed in order in getParentClassNamesArray; a screen's parent is
     * the first of them, when that is another screen of this package.
     */
    public static class NavigationHelper {

        public boolean canReachParent(AndromoActivity activity, String style) {
            return getParentClass(activity) != null;
        }

        static Class<?> getParentClass(AndromoActivity activity) {
            String[] classNames = activity.getParentClassNamesArray();

            if ((classNames == null) || (classNames.length == 0)) {
                return null;
            }

            try {
                Class<?> parent = Class.forName(activity.getPackageName() + "." + classNames[0]);

                return (parent != activity.getClass()) ? parent : null;
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }
}
