/*
 * An abstract source of a navigator's tab count, title views and single indicator, with a
 * DataSetObservable that lets registered observers hear when the data changes.
 */
package cn.galbelor.genpai.ui.widget.indicator;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * Supplies a CommonNavigator with its title tabs and its indicator. notifyDataSetChanged makes
 * the navigator rebuild both.
 */
public abstract class CommonNavigatorAdapter {
    /**
     * The registration and notify methods are final, so every subclass goes through this one
     * observer list.
     */
    private final DataSetObservable dataSetObservable = new DataSetObservable();

    public abstract int getCount();

    public abstract PagerTitleView createItem(Context context, int index);

    public abstract PagerIndicator createIndicator(Context context);

    /**
     * The tab's share of the width in adjust mode; every tab gets an equal share by default.
     */
    public float getWeight(int index) {
        return 1;
    }

    public final void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    public final void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    public final void notifyDataSetChanged() {
        dataSetObservable.notifyChanged();
    }
}
