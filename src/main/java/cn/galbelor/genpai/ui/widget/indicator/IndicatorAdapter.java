/*
 * Supplies a tab bar with one title view per entry of the titles array and a single line
 * indicator, tied to an optional ViewPager. createItem picks the view kind by style, and each kind
 * gets the same setup: padding, colors, a selected state taken from the pager's current item, an
 * optional crumb count looked up by title, and a click listener that moves the pager. setViewPager
 * and setCrumbCount call notifyDataSetChanged. Style, padding and fade effect do not, so they
 * reach only items and indicators created afterwards.
 */
package cn.galbelor.genpai.ui.widget.indicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.R;
import cn.galbelor.genpai.util.DensityUtil;

import java.util.HashMap;

public class IndicatorAdapter extends CommonNavigatorAdapter {
    /**
     * Number of tabs. It is zero when titles is null or empty, and titles then stays null.
     */
    private int count;
    private int style;
    private String[] titles;
    private ViewPager viewPager;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    /**
     * Keyed by title text, so two tabs with the same title share one count.
     */
    private HashMap<String, Integer> crumbCounts = new HashMap<>();
    private boolean hideLine;
    /**
     * Negative means unset: createIndicator forwards only values of zero or more to the indicator.
     */
    private int fadeEffect = -1;
    private int normalColor;
    private int selectedColor;

    public IndicatorAdapter(String[] titles) {
        if (titles == null || titles.length == 0) {
            this.count = 0;
        } else {
            this.count = titles.length;
            this.titles = titles;
            // Both colors are resolved once here and reused by createTextItem. With no titles they
            // are never read, because getCount returns 0.
            normalColor = AppController.getInstance().getResources().getColor(R.color.MY_TITLE_NORMAL_COLOR);
            selectedColor = AppController.getInstance().getResources().getColor(R.color.MY_TITLE_SELECTED_COLOR);
        }
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setFadeEffect(int fadeEffect) {
        this.fadeEffect = fadeEffect;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public PagerTitleView createItem(Context context, final int position) {
        // A style of 1 builds an IndicatorTitleView. Any other value, including the default 0,
        // builds a TextTitleView.
        return style == 1 ? createTitleItem(context, position) : createTextItem(context, position);
    }

    private PagerTitleView createTextItem(Context context, final int position) {
        TextTitleView titleView = new TextTitleView(context);
        titleView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        titleView.setText(titles[position]);
        titleView.setTextSize(14);
        titleView.setNormalColor(normalColor);
        titleView.setSelectedColor(selectedColor);

        // The start state is fixed at creation from the pager's current item. With no pager set,
        // every tab starts deselected.
        if (viewPager != null && viewPager.getCurrentItem() == position) {
            titleView.onItemSelected(position, getCount());

        } else {
            titleView.onItemDeselected(position, getCount());
        }
        // A null lookup means no count was ever set for this title, and the view is left
        // unchanged.
        Integer crumbCount = crumbCounts.get(titles[position]);
        if (crumbCount != null) {
            titleView.setCrumbCount(crumbCount);
        }
        // position is captured per item. Clicks do nothing until a pager is set.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewPager != null) {
                    viewPager.setCurrentItem(position);
                }
            }
        });

        return titleView;
    }

    private PagerTitleView createTitleItem(Context context, final int position) {
        IndicatorTitleView titleView = new IndicatorTitleView(context);
        titleView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        titleView.setText(titles[position]);
        // This variant reads the same two color resources again on every call instead of using the
        // cached fields.
        titleView.setNormalColor(AppController.getInstance().getResources().getColor(R.color.MY_TITLE_NORMAL_COLOR));
        titleView.setSelectedColor(AppController.getInstance().getResources().getColor(R.color.MY_TITLE_SELECTED_COLOR));

        if (viewPager != null && viewPager.getCurrentItem() == position) {
            titleView.onItemSelected(position, getCount());

        } else {
            titleView.onItemDeselected(position, getCount());
        }
        Integer crumbCount = crumbCounts.get(titles[position]);
        if (crumbCount != null) {
            titleView.setCrumbCount(crumbCount);
        }
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewPager != null) {
                    viewPager.setCurrentItem(position);
                }
            }
        });
        return titleView;
    }

    @Override
    public PagerIndicator createIndicator(Context context) {
        // Without titles there is no tab to underline, and the navigator draws no indicator.
        if (count == 0) {
            return null;
        }
        LineIndicator indicator = new LineIndicator(context);
        indicator.setMode(LineIndicator.MODE_EXACTLY);
        if (fadeEffect >= 0) {
            indicator.setFadeEffect(fadeEffect);
        }
        // Both item count and line width come from the title count, so the line lines up with
        // equal-width tabs.
        indicator.setItemCount(titles.length);
        indicator.setColors(AppController.getInstance().getResources().getColor(R.color.CT_2));

        float lineHeight = AppController.getInstance().getResources().getDimension(R.dimen.auth_indicarot_line);
        // The screen width is split evenly among the tabs. For example, a width of 1080 with 3
        // tabs gives a line width of 360.
        indicator.setLineWidth(DensityUtil.getScreenWidth() / count);

        if (hideLine) {
            // Setting the height to zero keeps the indicator object but makes its line invisible.
            indicator.setLineHeight(0.0F);
        } else {
            indicator.setLineHeight(lineHeight);
        }
        if (style == 1) {
            // The margin dimension is shared among the tabs. For example, 30 px over 3 titles
            // gives an extra padding of 10 px each.
            float lineMargin = AppController.getInstance().getResources().getDimension(R.dimen.auth_inicator_margin) / titles.length;
            indicator.setExtraPadding(lineMargin);
        }
        return indicator;
    }

    @Override
    public float getWeight(int index) {
        // Each tab gets the same weight of 1, so tabs share the width equally.
        return 1;
    }

    public void setCrumbCount(String title, int crumbCount) {
        // A title that matches no tab is still stored, but it never shows.
        crumbCounts.put(title, crumbCount);
        notifyDataSetChanged();
    }
}
