/*
 * Binds each VideoDraft to a DraftCellHolder and handles deletion. A tap on a row's delete button
 * asks for confirmation, then removes the draft from the shared list, deletes it through
 * DraftStore and refreshes the rows. The list held here is the one DraftActivity owns, so a
 * removal changes the activity's data too. When the last draft goes, the adapter calls the
 * activity's back().
 */
package cn.galbelor.genpai.ui.my.draft;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import cn.galbelor.genpai.ui.videomaker.draft.DraftStore;
import cn.galbelor.genpai.ui.videomaker.draft.VideoDraft;
import cn.galbelor.uilib.widget.DialogHelper;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

/**
 * @description 草稿箱列表适配器
 */

public class DraftAdapter extends BaseQuickAdapter<VideoDraft, DraftCellHolder> {

    private Context context;
    /**
     * Same instance passed to the base adapter, so a removal here is what the RecyclerView shows
     * after notifyDataSetChanged.
     */
    private List<VideoDraft> drafts;
    private DraftStore draftStore;

    @Override
    protected void convert(DraftCellHolder holder, VideoDraft data) {

        bindCell(holder, data);
    }

    public DraftAdapter(Context ctx, int layoutResId, List<VideoDraft> drafts) {
        super(layoutResId, drafts);

        context = ctx;
        this.drafts = drafts;
        draftStore = new DraftStore();
    }

    /**
     * Runs on each bind, so a recycled row gets a fresh delete listener that captures its current
     * holder and draft.
     */
    protected void bindCell(final DraftCellHolder holder, final VideoDraft videoDraft) {

        holder.bind(videoDraft);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (drafts == null || drafts.isEmpty()) {
                    return;
                }

                DialogHelper.createConfirmDialog(context, "提示"
                        , "确认删除视频？"
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        // Any button other than the positive one, such as cancel, leaves the draft
                        // untouched.
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }

                        // 删除草稿
                        drafts.remove(holder.getAdapterPosition());
                        draftStore.deleteDraft(videoDraft);
                        notifyDataSetChanged();

                        //为空返回
                        if (drafts.size() <= 0) {

                            // context must be a DraftActivity; it is cast, and back() finishes the
                            // screen with RESULT_OK.
                            DraftActivity activity = (DraftActivity) context;
                            activity.back();
                        }
                    }
                }).show();
            }

        });
    }
}
