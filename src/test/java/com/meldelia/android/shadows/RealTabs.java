/*
 * Shadows for ActivityGroup, TabActivity, TabHost and TabSpec that add no behaviour, so those
 * classes' own Android code runs. Alongside them, a LocalActivityManager shadow builds the pages
 * that a TabHost starts with Robolectric controllers. HostedPages keeps one controller per tab id,
 * the current id and whether the host is resumed, and drives each page's lifecycle from the host's
 * dispatch calls. A page is created and started when first started, resumed only while the host is
 * resumed, and paused when another id takes over.
 */
package com.meldelia.android.shadows;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's shadows of the tab and activity group classes keep tabs in a list and start no activity. These put
 * Android's own ActivityGroup, TabActivity, TabHost and TabSpec back, and host the pages that a TabHost starts
 * through the LocalActivityManager with Robolectric's activity controllers, each page a child of
 * its tab activity, so that the minitab screens show their pages as on a device.
 */
public final class RealTabs {

    private RealTabs() {
    }

    /** Android's own ActivityGroup. */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    /** Android's own TabActivity. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    /** Android's own TabHost. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /** Android's own TabSpec. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Starts a tab host's pages as children of its activity. */
    @Implements(LocalActivityManager.class)
    public static class HostedPages {

        @RealObject
        private LocalActivityManager mReal;

        /**
         * One controller per tab id, in first-start order; a page is built once and reused
         * whenever its tab is selected again.
         */
        private final Map<String, ActivityController<? extends Activity>> mPages =
            new LinkedHashMap<String, ActivityController<? extends Activity>>();

        /**
         * Null until the first startActivity and again after removeAllActivities.
         */
        private String mCurrentId;

        /**
         * Set by dispatchResume and cleared by dispatchPause; it decides whether a page switched
         * to is resumed at once.
         */
        private boolean mResumed;

        @Implementation
        protected Window startActivity(final String id, final Intent intent) throws Exception {
            ActivityController<? extends Activity> page = mPages.get(id);
            if (page == null) {
                // The class comes from the intent's component name, so the intent must name it
                // explicitly; asSubclass throws ClassCastException if it is not an Activity.
                page = Robolectric.buildActivity(Class.forName(intent.getComponent()
                        .getClassName()).asSubclass(Activity.class), intent);
                final Activity parent = parentOf();
                shadowOf(page.get()).setParent(parent);
                // The page's own field too, so that its isChild() is true as on a device.
                final Field own = Activity.class.getDeclaredField("mParent");
                own.setAccessible(true);
                own.set(page.get(), parent);
                // Created, started and post-created but not resumed; resuming waits for the host's
                // own resume.
                page.create().start().postCreate(null);
                mPages.put(id, page);
            }
            final ActivityController<? extends Activity> current = mPages.get(mCurrentId);
            // The previous page is paused only when it differs from this one and the host is
            // resumed, so restarting the current tab never pauses it.
            if (current != null && current != page && mResumed) {
                current.pause();
            }
            mCurrentId = id;
            if (mResumed) {
                page.resume();
            }
            // TabHost shows this window's decor view as the tab's content.
            return page.get().getWindow();
        }

        private Activity parentOf() throws Exception {
            // LocalActivityManager's private mParent holds the tab activity that owns the manager.
            final Field parent = LocalActivityManager.class.getDeclaredField("mParent");
            parent.setAccessible(true);
            return (Activity) parent.get(mReal);
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // mCurrentId is set only after its page is put in mPages, and both are cleared
            // together, so this lookup finds a page whenever the id is non-null.
            return mCurrentId == null ? null : mPages.get(mCurrentId).get();
        }

        @Implementation
        protected String getCurrentId() {
            return mCurrentId;
        }

        @Implementation
        protected Activity getActivity(final String id) {
            return mPages.containsKey(id) ? mPages.get(id).get() : null;
        }

        @Implementation
        protected void dispatchCreate(final Bundle state) {
            // Pages are created as they are started.
        }

        @Implementation
        protected Bundle saveInstanceState() {
            // No state is saved, so a recreated tab activity starts its pages afresh.
            return null;
        }

        @Implementation
        protected void dispatchResume() {
            mResumed = true;
            if (mCurrentId != null) {
                mPages.get(mCurrentId).resume();
            }
        }

        @Implementation
        protected void dispatchPause(final boolean finishing) {
            // Only the current page was resumed, so only it is paused; the finishing flag is not
            // used.
            if (mResumed && mCurrentId != null) {
                mPages.get(mCurrentId).pause();
            }
            mResumed = false;
        }

        @Implementation
        protected void dispatchStop() {
            // Every hosted page is stopped, not only the current one, since each was started when
            // it was built.
            for (final ActivityController<? extends Activity> page : mPages.values()) {
                page.stop();
            }
        }

        @Implementation
        protected void dispatchDestroy(final boolean finishing) {
            // Destruction takes the same path as removeAllActivities, whatever finishing says.
            removeAllActivities();
        }

        @Implementation
        protected void removeAllActivities() {
            for (final ActivityController<? extends Activity> page : mPages.values()) {
                page.destroy();
            }
            // Emptying the map and the current id makes later startActivity calls build fresh
            // pages.
            mPages.clear();
            mCurrentId = null;
        }
    }
}
