/*
 * Shows one member's avatar full screen. start passes the member as a parcelable extra, initData
 * reads it back, and setupStatusBar loads the image built from the member's id and avatar id. A
 * tap anywhere on the root view closes the page. With no member, no image loads and the tap
 * handler is never set.
 */
package cn.galbelor.genpai.ui.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.BindView;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.ui.BaseActivity;
import cn.galbelor.genpai.ui.widget.image.AvatarUrls;
import cn.galbelor.genpai.ui.widget.image.WebImageView;

public class UserAvatarActivity extends BaseActivity {

    /**
     * The member is put as a parcelable extra, matching the getParcelable lookup in initData.
     */
    public static void start(Context context, MemberInfo member) {
        Intent intent = new Intent(context, UserAvatarActivity.class);
        intent.putExtra("member", member);
        context.startActivity(intent);
    }

    @BindView(R.id.niv_profile)
    public WebImageView avatar;
    private MemberInfo member;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_avatar;
    }

    @Override
    protected boolean initData(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getExtras();
        // The member is read before the base initData runs.
        member = bundle.getParcelable("member");
        return super.initData(savedInstanceState);
    }

    @Override
    protected void setupStatusBar() {
        super.setupStatusBar();

        if (member != null) {
            WebImageView profile = (WebImageView) findViewById(R.id.niv_profile);
            // The URL comes from the member's id and avatarId through AvatarUrls.
            profile.setWebImage(AvatarUrls.of(member.id, member.avatarId));
            findViewById(R.id.rootView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public boolean shouldUseTranslucentStatusBar() {
        // The viewer always uses a translucent status bar.
        return true;
    }
}
