/*
 * Fills a strip of video thumbnails from a list of UgcVideoInfo and marks one row as selected.
 * convert hands each row to its ThumbHolder, which loads the 200-size cover image and hides the
 * cover view only on the selected position. setSelectedPosition changes that position and redraws
 * every row.
 */
package cn.galbelor.genpai.ui.playdetail;

import android.view.View;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.b.image.ApiHelper;
import cn.galbelor.genpai.background.netjson.UgcVideoInfo;
import cn.galbelor.genpai.ui.widget.image.WebImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class ThumbAdapter extends BaseQuickAdapter<UgcVideoInfo, ThumbAdapter.ThumbHolder> {

    /**
     * The same list passed to the superclass; it supplies the item count.
     */
    private List<UgcVideoInfo> items;
    /**
     * Defaults to 0, so the first row starts selected.
     */
    private int selectedPosition;

    @Override
    protected void convert(ThumbHolder helper, UgcVideoInfo item) {
        // The type arguments make the adapter build ThumbHolder rows.
        convertItem(helper, item);
    }

    public ThumbAdapter(int layoutResId, List<UgcVideoInfo> data) {
        super(layoutResId, data);
        this.items = data;
    }

    protected void convertItem(ThumbHolder helper, UgcVideoInfo ugcVideoInfo) {
        // Selection is compared with the holder's adapter position, so it follows the row being
        // bound rather than the item object.
        helper.bind(ugcVideoInfo, helper.getAdapterPosition() == selectedPosition);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // A full notifyDataSetChanged rebinds every row, so both the old and the new selected rows
        // update.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ThumbHolder extends BaseViewHolder {
        private WebImageView thumbView;
        private View coverView;

        public ThumbHolder(View itemView) {
            super(itemView);

            thumbView = (WebImageView) itemView.findViewById(R.id.wivThumb);
            coverView = itemView.findViewById(R.id.vCover);
        }

        public void bind(UgcVideoInfo ugcVideoInfo, boolean selected) {
            // Items whose image id is not positive leave the thumbnail unchanged.
            if (ugcVideoInfo.img.id > 0) {
                String thumbUrl = ApiHelper.getFileUrl("/img/view/id/" + ugcVideoInfo.img.id + "/sz/200");
                thumbView.setImageURI(thumbUrl);
            }
            if (selected) {
                coverView.setVisibility(View.GONE);
            } else {
                coverView.setVisibility(View.VISIBLE);
            }
        }
    }
}
