package com.valtavel.raad.elkurdi;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, puts the
 * toolbar in place of the action bar and offers up navigation when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to: one of the classes its
     * getParentClassNamesArray() lists other than itself.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames != null) {
                String prefix = activity.getPackageName() + ".";
                for (String className : classNames) {
                    if (!activity.getClass().getName().equals(prefix + className)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Called by a screen's onCreateOptionsMenu after it has inflated its own entries; show is
     * what the screen wants returned.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook for a screen whose ads load after its content.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Hook for a screen that colours its controls after the toolbar's colours; -1 means none.
     */
    protected void onToolbarSwatchReady(int accentColor, int lightVibrantColor) {
    }
}
