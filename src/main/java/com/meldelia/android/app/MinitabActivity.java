package com.meldelia.android.app;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * A class that makes it easy to create "minitabs," very small tabs that are used to switch between two or more views.
 * 
 */
public abstract class MinitabActivity extends TabActivity {
    /**
     * Creates the minitab from an intent.
     * 
     * @param newIntent An Intent from which to create the minitab.
     * @param labelId The string resource ID of the label of the tab being added
     * @param minitabId tag To associate with the minitab; cannot be null
     */
    protected final void createMinitab(final Intent newIntent, final int labelId, final String minitabId) {
        final TabHost tabHost = getTabHost();
        final TabHost.TabSpec spec = tabHost.newTabSpec(minitabId);

        // Set the tab content intent.
        spec.setContent(newIntent);

        // Add our tab indicator, which is our custom layout.
        final View indicator = View.inflate(this, R.layout.minitab_indicator, null);
        ((TextView) indicator.findViewById(R.id.title)).setText(labelId);
        // Each tab gets a freshly inflated indicator, so each tab owns its own title view.
        spec.setIndicator(indicator);

        tabHost.addTab(spec);
    }

    /**
     * Creates the minitab from a view ID.
     * 
     * @param viewId the ID of the view to use as the minitab's content.
     * @param labelId The string resource ID of the minitab's label.
     * @param minitabId The tag to associate with the minitab; cannot be null.
     */
    protected final void createMinitab(final int viewId, final int labelId, final String minitabId) {
        final TabHost tabHost = getTabHost();
        final TabHost.TabSpec spec = tabHost.newTabSpec(minitabId);

        // Set the tab content view.
        spec.setContent(viewId);

        // Add our tab indicator, which is our custom layout.
        final View indicator = View.inflate(this, R.layout.minitab_indicator, null);
        ((TextView) indicator.findViewById(R.id.title)).setText(labelId);
        spec.setIndicator(indicator);

        tabHost.addTab(spec);
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        // onCreate is final, so subclasses customize creation only through onBeforeTabSetup. That
        // hook runs before the layout exists, and the tabs are built after it.
        super.onCreate(savedInstanceState);

        onBeforeTabSetup(savedInstanceState);
        initializeLayouts();
    }

    /**
     * Reloads all minitabs and layouts, but not the execution environment.
     */
    protected final void reloadTabs() {
        // Order matters: child activities are destroyed first, then the old views.
        // initializeLayouts then sets the content view again and rebuilds the tabs through
        // setupTabs.
        final TabHost tabHost = getTabHost();

        // Forcefully close all open sub-Activities.
        getLocalActivityManager().removeAllActivities();

        // Destroy all views for this TabHost.
        tabHost.removeAllViews();

        // Builds the views again.
        initializeLayouts();
    }

    /**
     * Sets the various background resources associated with this tab activity.
     * 
     * @param topStripId the ID of the Drawable at the top of the TabHost
     * @param tabsAreaBackgroundId the ID of the Drawable to display in the tabs themselves
     */
    protected final void setTabAreaBackgroundResources(final int topStripId, final int tabsAreaBackgroundId) {
        // Applies to the TabHost and TabWidget present when called.
        getTabHost().setBackgroundResource(topStripId);
        getTabWidget().setBackgroundResource(tabsAreaBackgroundId);
    }

    private void initializeLayouts() {
        // Set up the tab host.
        setContentView(getTabLayoutId());

        // setupTabs runs after setContentView, so the TabHost from getTabLayoutId exists when tabs
        // are added.
        setupTabs();
    }

    /**
     * Hook method, called during creation before the tabs are set up for the first time.
     * 
     * @param savedInstanceState the saved instance bundle
     */
    protected abstract void onBeforeTabSetup(final Bundle savedInstanceState);

    /**
     * Returns the Layout resource identifier to pass to {@link #setContentView(int)}. It must contain a tag with id
     * "android.R.id.tabhost".
     * 
     * @return the resource identifier
     */
    protected abstract int getTabLayoutId();

    /**
     * Hook method, called when tab layouts need to be re-set up.
     */
    protected abstract void setupTabs();
}
