/*
 * Keeps a static list with one page per taking-part activity, in creation order. onCreate adds and
 * starts a page, onPostCreate and onDestroy find it by activity identity, and getPrePage gives the
 * page created just before another. onCreate must run before onPostCreate, or getPage returns null
 * there.
 */
package cn.galbelor.uilib.widget.swipeback;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Swipe from the left edge to close an activity. Each activity that takes part calls onCreate,
 * onPostCreate and onDestroy from its own lifecycle.
 */
public class SwipeBackHelper {

    // Pages of the live activities, oldest first
    private static final ArrayList<SwipeBackPage> pages = new ArrayList<>();

    public static void onCreate(Activity activity) {
        SwipeBackPage page = new SwipeBackPage(activity);
        pages.add(page);
        page.onCreate();
    }

    public static void onPostCreate(Activity activity) {
        getPage(activity).onPostCreate();
    }

    public static void onDestroy(Activity activity) {
        // For an activity that was never registered, getPage gives null, and removing null changes
        // nothing.
        pages.remove(getPage(activity));
    }

    public static SwipeBackPage getPage(Activity activity) {
        for (SwipeBackPage page : pages) {
            if (page.activity == activity) {
                return page;
            }
        }
        return null;
    }

    /**
     * The page opened just before the given one, or null.
     */
    static SwipeBackPage getPrePage(SwipeBackPage page) {
        int index = pages.indexOf(page);
        // The oldest page, at index 0, and pages not in the list (index -1) both get null.
        return index > 0 ? pages.get(index - 1) : null;
    }
}
