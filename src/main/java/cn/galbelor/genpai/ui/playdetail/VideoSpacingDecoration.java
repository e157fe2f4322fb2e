/*
 * Adds a fixed right-hand gap beside the items of a RecyclerView of videos.
 */
package cn.galbelor.genpai.ui.playdetail;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 相邻视频的间距
 */
public class VideoSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing = 0;

    public VideoSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With no adapter or no items the offsets are zero; otherwise every item, the last
        // included, gets spacing pixels on its right.
        int count = 0;

        if (parent.getAdapter() != null) {
            count = parent.getAdapter().getItemCount();
        }

        //0
        if (count == 0) {
            outRect.set(0, 0, 0, 0);
        }
        // 1..n 之间需要设置间距
        else {
            outRect.set(0, 0, spacing, 0);
        }
    }
}
