/*
 * Builds a dialog in code that sits at the bottom of the screen: a grey vertical column holds an
 * options container and, below it, a cancel row. Options are added one by one through addItem, and
 * showSheet displays the dialog. Every option row dismisses the dialog and then passes its id to
 * the single listener given at construction, while the cancel row only dismisses. All rows share
 * one height, 50 dp in pixels.
 */
package cn.galbelor.genpai.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A sheet of options at the bottom of the screen with a cancel row below them. Tapping an option
 * closes the sheet and hands its id to the listener.
 */
public class ActionSheetDialog extends Dialog {

    public interface OnItemClickListener {
        void onItemClick(int id);
    }

    /**
     * The same callback under the name RegisterNickActivity implements.
     */
    public interface OnPickOptionListener extends OnItemClickListener {
        void onPickOption(int optionId);

        @Override
        default void onItemClick(int id) {
            onPickOption(id);
        }
    }

    private static final int TEXT_COLOR = 0xFF333333;
    private static final int HIGHLIGHT_COLOR = 0xFFFF4D4D;

    private final OnItemClickListener listener;
    private final LinearLayout itemsView;
    private final int itemHeight;

    public ActionSheetDialog(Activity activity, OnItemClickListener listener) {
        super(activity);
        this.listener = listener;
        // At density 3 this is 150 px, and the cancel row's top gap below, a sixth of it, is 25
        // px.
        itemHeight = (int) (50 * activity.getResources().getDisplayMetrics().density);
        // Window features have to be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Options on top, then a gap and the cancel row
        LinearLayout contentView = new LinearLayout(activity);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setBackgroundColor(0xFFEEEEEE);
        itemsView = new LinearLayout(activity);
        itemsView.setOrientation(LinearLayout.VERTICAL);
        // itemsView is added before the cancel row, so options added later through addItem still
        // land above cancel.
        contentView.addView(itemsView);
        TextView cancelView = createRow("取消", TEXT_COLOR);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        cancelParams.topMargin = itemHeight / 6;
        contentView.addView(cancelView, cancelParams);
        setContentView(contentView);

        // Full width, at the bottom
        Window window = getWindow();
        // A transparent window background drops the dialog's default frame, leaving only the
        // column's own colours.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Adds an option; a highlighted one is drawn in red.
     */
    public void addItem(String text, final int id, boolean highlighted) {
        TextView itemView = createRow(text, highlighted ? HIGHLIGHT_COLOR : TEXT_COLOR);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is dismissed before the listener runs, so the callback sees it already
                // closed.
                dismiss();
                listener.onItemClick(id);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        // One pixel between rows lets the grey background show as a divider
        params.bottomMargin = 1;
        itemsView.addView(itemView, params);
    }

    /**
     * Options go straight into itemsView, so rows added after showing still appear.
     */
    public void showSheet() {
        show();
    }

    private TextView createRow(String text, int color) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(16);
        row.setTextColor(color);
        row.setGravity(Gravity.CENTER);
        row.setBackgroundColor(Color.WHITE);
        return row;
    }
}
