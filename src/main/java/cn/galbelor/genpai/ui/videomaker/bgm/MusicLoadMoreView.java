/*
 * Builds the footer row entirely in code: a horizontal LinearLayout that centres a 16dp
 * indeterminate spinner and a grey 12sp label placed 8dp to its right.
 */
package cn.galbelor.genpai.ui.videomaker.bgm;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galbelor.genpai.util.DensityUtil;

/**
 * the load-more footer of the music lists: a small spinner beside "正在加载...", centred in a 48dp
 * row. Built in code; UltimateRecyclerView shows it while the next page loads.
 */
public class MusicLoadMoreView extends LinearLayout {

    public MusicLoadMoreView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // The row height is fixed at 48dp through DensityUtil, so it does not depend on the
        // label's own height.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(48.0F)));

        // The small style inside a 16dp box keeps the spinner about as tall as the label.
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(DensityUtil.dpToPx(16.0F), DensityUtil.dpToPx(16.0F)));

        TextView text = new TextView(context);
        text.setText("正在加载...");
        text.setTextColor(0xff9b9b9b);
        // Given in sp, so the label follows the user's font scale.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LayoutParams textLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLp.leftMargin = DensityUtil.dpToPx(8.0F);
        addView(text, textLp);
    }
}
