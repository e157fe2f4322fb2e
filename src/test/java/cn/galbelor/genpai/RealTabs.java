/*
 * Makes TabActivity, TabHost and TabSpec run their real code under Robolectric, and replaces how
 * LocalActivityManager starts an embedded activity. The first start of a tab id builds the
 * activity through create, start, postCreate and resume, then gives it the tab host's activity as
 * parent. Later starts of the same id reuse it. The returned window becomes the tab's content, and
 * the last activity started is reported as the current one. Each manager gets its own shadow, so
 * each keeps its own set of tabs.
 */
package cn.galbelor.genpai;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the main screen's tabs. Robolectric's own shadows of TabActivity, TabHost and
 * its TabSpec replace the tabs with an empty TabHost that starts nothing, so these take their place
 * (robolectric.properties) and the real classes run; and Robolectric's ActivityThread can't launch an
 * embedded activity, so LocalActivityManager's start is done as the system does it: the tab's
 * activity is created with the tab host's activity as its parent, and its window is the tab's content.
 */
public final class RealTabs {

    /**
     * Holds only nested shadow classes and is never instantiated.
     */
    private RealTabs() {
    }

    /**
     * No methods are shadowed here, so beyond what the parent shadow covers, TabActivity's own
     * code runs.
     */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class TabActivities {

        @RealObject
        private LocalActivityManager manager;

        /**
         * Keyed by the tab id given to startActivity. A second start with the same id returns the
         * stored activity, so each tab's activity is created once and keeps its state when the tab
         * is shown again.
         */
        private final Map<String, Activity> started = new HashMap<>();
        /**
         * Null until the first startActivity, then the activity last handed out, whether new or
         * reused.
         */
        private Activity current;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            Activity activity = started.get(id);
            if (activity == null) {
                try {
                    // Only the intent's component class name is used, so the intent must name an
                    // explicit component.
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    activity = Robolectric.buildActivity(type, intent).create().start().postCreate(null)
                            .resume().get();
                } catch (ClassNotFoundException e) {
                    // A class named by the intent but missing from the test classpath fails the
                    // test instead of raising a checked exception.
                    throw new AssertionError(e);
                }
                // This copies the manager's mParent into the activity so it acts as an embedded
                // child. It happens after resume, so the lifecycle calls above ran with no parent
                // set.
                ReflectionHelpers.setField(activity, "mParent", ReflectionHelpers.getField(manager, "mParent"));
                started.put(id, activity);
            }
            current = activity;
            return activity.getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            return started.get(id);
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current;
        }
    }
}
