/*
 * Turns MemberInfo items into AttentionCellHolder rows; each bound row shows the member and opens
 * that member's UserActivity when tapped. The context is kept for starting that screen, and the
 * list is the one the adapter was built over.
 */
package cn.galbelor.genpai.ui.my.attention;

import android.content.Context;
import android.view.View;

import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.ui.my.UserActivity;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

/**
 * The type arguments make BaseQuickAdapter build AttentionCellHolder rows for MemberInfo items.
 */
public class AttentionAdapter extends BaseQuickAdapter<MemberInfo, AttentionCellHolder> {

    private Context context;
    private List<MemberInfo> members;

    @Override
    protected void convert(AttentionCellHolder helper, MemberInfo item) {
        // BaseQuickAdapter calls this for each position it binds; the work is passed to
        // bindMember, which subclasses can override.
        bindMember(helper, item);
    }

    public AttentionAdapter(Context context, int layoutResId, List<MemberInfo> data) {
        super(layoutResId, data);
        this.context = context;
        this.members = data;
    }

    protected void bindMember(AttentionCellHolder cellHolder, final MemberInfo memberInfo) {
        cellHolder.bind(memberInfo);
        // Rows are recycled, so the listener is set again on every bind; the final memberInfo
        // makes a tap open the member bound at that time.
        cellHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserActivity.start(context, memberInfo.id);
            }
        });
    }
}
