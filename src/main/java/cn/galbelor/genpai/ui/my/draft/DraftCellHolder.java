/*
 * Holds one draft row: it finds the cover, edit and delete views and keeps the draft last passed
 * to bind. A tap on the cover opens VideoProcessActivity and a tap on edit opens
 * VideoRecordActivity, both with that draft. The delete button is only exposed here and gets its
 * listener from DraftAdapter.
 */
package cn.galbelor.genpai.ui.my.draft;

import android.view.View;
import android.widget.Button;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ui.videomaker.VideoProcessActivity;
import cn.galbelor.genpai.ui.videomaker.VideoRecordActivity;
import cn.galbelor.genpai.ui.videomaker.draft.VideoDraft;
import cn.galbelor.genpai.ui.widget.image.WebImageView;

import com.chad.library.adapter.base.BaseViewHolder;

/**
 * @description 草稿箱 cell holder
 */

public class DraftCellHolder extends BaseViewHolder implements View.OnClickListener {

    private WebImageView cover;

    public Button deleteButton;
    public Button editButton;

    /**
     * Set by bind and read by onClick; a tap before the first bind would pass null to the start
     * method.
     */
    private VideoDraft draft;

    public DraftCellHolder(View itemView) {
        super(itemView);

        initViews();
    }

    private void initViews() {

        cover = (WebImageView) itemView.findViewById(R.id.wivCover);
        editButton = (Button) itemView.findViewById(R.id.edit);
        deleteButton = (Button) itemView.findViewById(R.id.delete);

        // Only the cover and edit views route to this holder's onClick; deleteButton is left for
        // the adapter.
        cover.setOnClickListener(this);
        editButton.setOnClickListener(this);
    }

    public void bind(VideoDraft videoDraft) {

        cover.setVisibility(View.VISIBLE);
        cover.setImagePath(videoDraft.coverPath);

        draft = videoDraft;
    }

    @Override
    public void onClick(View view) {

        // Any other view ID falls through with no action.
        switch (view.getId()) {

            case R.id.wivCover:
                VideoProcessActivity.start(itemView.getContext(), draft);
                break;
            case R.id.edit:
                VideoRecordActivity.start(itemView.getContext(), draft);
                break;
        }
    }
}
