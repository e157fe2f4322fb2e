/*
 * Sets each grid cell's spacing from its column so every gap between neighbouring cells is the
 * full spacing. With includeEdge, the outer left, right and top edges also get the spacing and
 * every row gets a bottom margin. Without it, only inner gaps are spaced and every row after the
 * first gets a top margin.
 */
package cn.galbelor.genpai.ui.my;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.galbelor.genpai.util.DensityUtil;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        int column = position % spanCount; // item column

        if (includeEdge) {
            // With spacing 30 and spanCount 3, columns 0, 1 and 2 get left/right 30/10, 20/20 and
            // 10/30, so each inner gap sums to 30 and both outer edges are 30.
            outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

            // Only the first row gets a top margin here; every row gets a bottom margin, so rows
            // are separated by exactly one spacing.
            if (position < spanCount) { // top edge
                outRect.top = spacing + DensityUtil.dp2px(0);
            }
            outRect.bottom = spacing; // item bottom
        } else {
            // With the same numbers the columns get 0/20, 10/10 and 20/0: inner gaps stay 30 and
            // outer edges are 0. Multiplying before the integer division keeps the truncation to
            // one per value.
            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
            // Rows after the first are separated by a top margin and no bottom margin is set, so
            // the grid has no outer vertical spacing.
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }
}
