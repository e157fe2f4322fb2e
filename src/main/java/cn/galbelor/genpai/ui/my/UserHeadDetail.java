/*
 * Profile header view that inflates its layout, binds child views and fills them from a MemberInfo
 * passed to setData, whose refreshViews sets the nickname, signature, counts, gender,
 * constellation and edit button. The edit button either edits the logged-in member's own profile
 * or follows or unfollows another member. It keeps the result in isAttention and pushes the label
 * to the hosting UserActivity, so the context must be a UserActivity on those paths.
 * setMemberOtherAvatar must come after setData because avatar loading reads memberInfo and
 * isMyProfile. For another member's profile, recordOrigin stores positions that progressListener
 * uses to move and scale the external avatar while the page scrolls.
 */
package cn.galbelor.genpai.ui.my;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.api.attention.AttentionManager;
import cn.galbelor.genpai.background.login.TestPhoneChecker;
import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.b.image.ApiHelper;
import cn.galbelor.genpai.util.DateFormatter;
import cn.galbelor.genpai.util.DensityUtil;
import cn.galbelor.genpai.util.StringUtils;
import cn.galbelor.genpai.util.ToastUtils;
import cn.galbelor.genpai.ui.my.attention.AttentionActivity;
import cn.galbelor.genpai.ui.my.draft.DraftActivity;
import cn.galbelor.genpai.ui.my.fans.FansiActivity;
import cn.galbelor.genpai.ui.widget.image.WebImageView;
import cn.galbelor.genpai.ui.widget.text.NotifyView;

public class UserHeadDetail extends LinearLayout implements View.OnClickListener {

    private static final String TAG = UserHeadDetail.class.getSimpleName();
    private Context context;
    @BindView(R.id.edit)
    Button edit;
    @BindView(R.id.nick)
    TextView nick;
    @BindView(R.id.gender)
    TextView gender;
    @BindView(R.id.xingzuo)
    TextView xingzuo;
    @BindView(R.id.fensi)
    TextView fensi;
    @BindView(R.id.guanzhu)
    TextView guanzhu;
    @BindView(R.id.zan)
    TextView zan;
    @BindView(R.id.sign)
    TextView sign;

    @BindView(R.id.notify_fensi)
    NotifyView notifyFansiView;
    @BindView(R.id.notify_guanzhu)
    NotifyView notifyAttentionView;
    @BindView(R.id.notify_zan)
    NotifyView notifyZanView;

    @BindView(R.id.fensi_liner)
    LinearLayout fensiLiner;
    @BindView(R.id.guanzhu_liner)
    LinearLayout guanzhuLiner;
    @BindView(R.id.zan_liner)
    LinearLayout zanLiner;

    /**
     * Null until setData runs; refreshViews and the fans and follows clicks check for null, but
     * the edit, like-dialog, avatar and follow paths read it directly.
     */
    MemberInfo memberInfo;
    private boolean isMyProfile = false;
    private boolean isAttention;
    /**
     * Like count shown in the header; setLikes only stores a new value, which appears on the next
     * refreshViews through refreshLikes.
     */
    private int likes;
    private boolean fansiClicked = false;
    boolean stateFlag = false;
    boolean extraFlag = false;

    public UserHeadDetail(Context context) {
        super(context);
        inflate(context, R.layout.activity_my_head, this);
        // Binding must follow inflate so the bound child views exist; ButterKnife throws if any
        // required id is missing from the layout.
        ButterKnife.bind(this, this);
        // Used to start activities; editClick and the follow callbacks cast it to UserActivity.
        this.context = context;
    }

    /**
     * info must not be null: likeCount is read here, before the null check in refreshViews.
     * memberInfo is assigned first because isFollowed reads memberInfo.followStatus.
     */
    public void setData(MemberInfo info, boolean self, int attention, int likes) {
        this.memberInfo = info;
        this.isMyProfile = self;
        this.isAttention = isFollowed(attention);
        // A positive likeCount from the member info wins over the passed-in count; zero or negative
        // falls back to the likes argument.
        if (this.memberInfo.likeCount > 0)
            this.likes = this.memberInfo.likeCount;
        else
            this.likes = likes;
        // Lets child views draw outside this layout's bounds instead of being clipped.
        setClipChildren(false);
        refreshViews();
    }


    private void refreshViews() {
        if (memberInfo == null) {
            return;
        }

        nick.setText(StringUtils.formatNickName(memberInfo.nickName));

        // An empty or null signature shows a fixed placeholder line instead.
        if (TextUtils.isEmpty(memberInfo.userSign)) {
            sign.setText("本宝宝暂时还没有想到有趣的签名哦");
        } else {
            sign.setText(memberInfo.userSign);
        }

        fensi.setText(formatFansCount(memberInfo.fansCount));
        guanzhu.setText(formatFollowCount(memberInfo.followCount));
        refreshLikes();

        refreshGender();
        refreshConstellation();
        refreshNothing();
        refreshEditButton();

        // Called on every refresh; registering the same listener again just replaces the previous
        // registration.
        bindClickListeners();
    }

    private void refreshLikes() {
        zan.setText(StringUtils.formatCount(likes));
    }

    private void bindClickListeners() {
        fensiLiner.setOnClickListener(this);
        guanzhuLiner.setOnClickListener(this);
        zanLiner.setOnClickListener(this);
    }

    private void refreshEditButton() {
        // Visibility is forced on each refresh. The label is 编辑 for the logged-in member's own id
        // even when isMyProfile is false; otherwise it reflects isAttention.
        edit.setVisibility(VISIBLE);
        if (!isMyProfile) {
            if (AccountManager.getInstance().getMemberInfo().id == memberInfo.id) {
                edit.setText("编辑");
            } else {
                if (isAttention) {
                    edit.setText("已关注");
                } else {
                    edit.setText("关注");
                }
            }

        } else {
            edit.setText("编辑");
        }


    }

    private void refreshNothing() {
    }

    private void refreshGender() {
        // Genders 0 and 1 both show male and 2 shows female; any other value keeps whatever text
        // and background the badge already had.
        if (memberInfo.gender == 1 || memberInfo.gender == 0) {
            gender.setText("男");
            gender.setBackgroundResource(R.drawable.my_gender_male_bg);
        } else if (memberInfo.gender == 2) {
            gender.setText("女");
            gender.setBackgroundResource(R.drawable.my_gender_female);
        }
    }


    private void refreshConstellation() {
        // Reset first because the unfilled branch swaps in a gray background that would otherwise
        // stay after a later refresh.
        xingzuo.setBackgroundResource(R.drawable.my_xingzuo_bg);
        // A positive birth timestamp wins over the constellation string. Multiplying by 1000L
        // turns seconds into milliseconds in long arithmetic, so 1,500,000,000 s becomes
        // 1,500,000,000,000 ms without int overflow.
        if (memberInfo.birthTimestamp > 0) {
            xingzuo.setVisibility(VISIBLE);
            xingzuo.setText(DateFormatter.getConstellation(memberInfo.birthTimestamp * 1000L));
        } else if (!TextUtils.isEmpty(memberInfo.constellation)) {
            xingzuo.setVisibility(VISIBLE);
            xingzuo.setText(memberInfo.constellation);
        } else {
            // With neither source, the member's own profile shows a gray prompt and others'
            // profiles hide the badge; INVISIBLE keeps its space in the row.
            if (isMyProfile) {
                xingzuo.setBackgroundResource(R.drawable.my_xingzuo_gray_bg);
                xingzuo.setText("星座未填写");
            } else
                xingzuo.setVisibility(INVISIBLE);
        }
    }

    private String formatFansCount(int count) {
        return StringUtils.formatCount(count);
    }

    private String formatFollowCount(int count) {
        return StringUtils.formatCount(count);
    }

    @OnClick(R.id.edit)
    public void editClick() {
        // Logged-out users only get a toast; logged-in users edit their own profile or toggle
        // following for anyone else, based on isAttention.
        if (!AccountManager.getInstance().isLoggedIn()) {
            ToastUtils.show("尚未登录，请登录");
        } else {
            if (AccountManager.getInstance().getMemberInfo().id == memberInfo.id) {
                EditMyActivity.start((UserActivity) context, memberInfo);
            } else {
                if (isAttention) {
                    unfollowMember();
                } else {
                    followMember();
                }
            }
        }
    }

    private void followMember() {
        // Disabled while the request is in flight so repeated taps don't send duplicate follows;
        // both callbacks enable it again.
        edit.setEnabled(false);
        AttentionManager.getInstance().addAttention(memberInfo.id, new AttentionManager.AttentionCallback() {
            @Override
            public void onSuccess() {
                ToastUtils.show("关注成功");
                edit.setText("已关注");
                edit.setEnabled(true);
                // State changes only on success, so a failed request leaves the label and
                // isAttention as they were.
                isAttention = true;
                ((UserActivity) context).setGuanzhuText("已关注");
            }

            @Override
            public void onFailure(Throwable throwable) {
                ToastUtils.showError(throwable);
                edit.setEnabled(true);
            }
        });
    }

    private void unfollowMember() {
        // Mirrors followMember with cancelAttention, the opposite label and the opposite state.
        edit.setEnabled(false);
        AttentionManager.getInstance().cancelAttention(memberInfo.id, new AttentionManager.AttentionCallback() {
            @Override
            public void onSuccess() {
                ToastUtils.show("取消关注成功");
                edit.setText("关注");
                edit.setEnabled(true);
                isAttention = false;
                ((UserActivity) context).setGuanzhuText("关注");
            }

            @Override
            public void onFailure(Throwable throwable) {
                ToastUtils.showError(throwable);
                edit.setEnabled(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The fans and follows rows do nothing until setData has supplied memberInfo; the likes
        // row goes straight to showLikeDialog.
        switch (v.getId()) {
            case R.id.fensi_liner:
                if (memberInfo != null) {
                    // Tapping the fans row hides its notification badge before opening the fans
                    // list.
                    notifyFansiView.setVisibility(INVISIBLE);
                    fansiClicked = true;
                    FansiActivity.start(context, memberInfo.id, memberInfo.fansCount);
                }
                break;
            case R.id.guanzhu_liner:
                if (memberInfo != null) {
                    AttentionActivity.start(context, memberInfo.id, memberInfo.followCount);
                }
                break;
            case R.id.zan_liner:
                showLikeDialog();
                break;
        }
    }

    /**
     * Shares member_avatar with clickMemberAvatar; the binding calls this one first, so when
     * TestPhoneChecker is enabled both DraftActivity and UserAvatarActivity are started.
     */
    @OnClick(R.id.member_avatar)
    public void openMessage() {
        if (TestPhoneChecker.getInstance().isEnabled()) {
            DraftActivity.start(context);
        }
    }

    @OnClick(R.id.member_avatar)
    public void clickMemberAvatar() {
        UserAvatarActivity.start(context, memberInfo);
    }

    /**
     * The count shown is the raw memberInfo.likeCount, not the formatted likes field, which may come
     * from the setData argument.
     */
    private void showLikeDialog() {
        // Only the logged-in member's own header opens the dialog; taps on another member's likes
        // do nothing.
        if (AccountManager.getInstance().getMemberInfo().id == memberInfo.id) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.CustomDialog));
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_zan, null);
            TextView nick = (TextView) view.findViewById(R.id.nick);
            TextView zan = (TextView) view.findViewById(R.id.likeCount);
            nick.setText(StringUtils.formatNickName(memberInfo.nickName));
            zan.setText(memberInfo.likeCount + "");
            TextView ok = (TextView) view.findViewById(R.id.ok);
            final AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            // Offsets the dialog window by -100 pixels on y relative to its gravity position.
            wl.y = -100;
            window.setAttributes(wl);
            dialog.show();
            // Set after show() because AlertDialog installs its own content when first shown; the
            // fixed 227 x 250 dp size is applied after that.
            dialog.getWindow().setContentView(view);
            dialog.getWindow().setLayout(DensityUtil.dp2px(227), DensityUtil.dp2px(250));
            ok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    private boolean isFollowed(int attention) {
        // Any nonzero attention argument means followed; with 0 the member's followStatus decides,
        // so attention 0 with followStatus 2 still gives true.
        return attention == 0 ? (memberInfo.followStatus == 0 ? false : true) : true;
    }

    public void setIsMyProfile(boolean myProfile) {
        // Only stores the flag, which a later setData overwrites; refreshAvatars, recordOrigin and
        // onProgress read it.
        this.isMyProfile = myProfile;
    }

    public void setGuanzhuText(String text) {
        edit.setText(text);
        // Any text other than exactly 关注 marks the member as followed, so 已关注 sets isAttention to
        // true.
        if ("关注".equals(text)) {
            isAttention = false;
        } else {
            isAttention = true;
        }
    }

    public boolean getIsAttention() {
        return isAttention;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public interface ProgressListener {
        void onProgress(int progress, boolean isTop);
    }

    /**
     * Public listener that forwards each progress report to the private onProgress along with
     * whether the page is at the top.
     */
    public ProgressListener progressListener = new ProgressListener() {
        @Override
        public void onProgress(int progress, boolean isTop) {
            int nickLocation[] = new int[2];
            nick.getLocationOnScreen(nickLocation);
            UserHeadDetail.this.onProgress(progress, isTop);
        }
    };

    private int targetCenterX;
    private int targetCenterY;
    private int originX;
    private int originY;
    private int originWidth;
    private int originHeight;
    private int targetWidth;
    private int targetHeight;
    /**
     * Static, so every instance shares it; it stays 0 in this class and is the scroll value where
     * the avatar animation starts.
     */
    private static int startY = 0;
    private int originCenterX;
    private int originCenterY;
    private float maxScale = 100;

    public void recordOrigin(int oLocations[], int originWidth, int originHeight, int tLocations[], int targetWidth, int targetHeight) {
        // Ignored for the member's own profile, so setData or setIsMyProfile must run first. The
        // arrays hold x at index 0 and y at index 1, and the target center is location plus half
        // size: x 100 with width 40 gives 120.
        if (!isMyProfile) {
            targetCenterX = tLocations[0] + targetWidth / 2;
            targetCenterY = tLocations[1] + targetHeight / 2;
            originX = oLocations[0];
            originY = oLocations[1];
            this.originWidth = originWidth;
            this.originHeight = originHeight;
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
        }
    }

    /**
     * Avatar view owned elsewhere and passed in through setMemberOtherAvatar; it is null until
     * then, and refreshAvatars and onProgress use it.
     */
    WebImageView otherAvatar;
    @BindView(R.id.member_avatar)
    WebImageView memberAvatar;

    public void setMemberOtherAvatar(WebImageView otherAvatar) {
        this.otherAvatar = otherAvatar;
        this.otherAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserAvatarActivity.start(context, memberInfo);
            }
        });
        // Reads memberInfo and isMyProfile, so setData must have run before this.
        refreshAvatars();
    }

    private void refreshAvatars() {
        // Shows exactly one avatar: the bound header avatar for the member's own profile, the
        // external one otherwise.
        if (isMyProfile) {
            loadAvatar(memberAvatar);
            otherAvatar.setVisibility(INVISIBLE);
        } else {
            loadAvatar(otherAvatar);
            memberAvatar.setVisibility(INVISIBLE);
        }
    }

    private void loadAvatar(WebImageView avatar) {
        avatar.setVisibility(VISIBLE);
        // Ids of 0 or 1, and negative ids, fall back to the bundled default image.
        if (memberInfo.avatarId > 1) {
            avatar.setImageURI(ApiHelper.getFileUrl("/account/avatar/id/" + memberInfo.avatarId));
        } else {
            avatar.setImageResource(R.drawable.default_avatar);
        }
    }

    // Moves and scales the other user's avatar between its origin and the recorded target as the header scrolls
    private void onProgress(int curY, boolean isTop) {
        // Sizes recorded before the page was laid out are 0 and would give NaN scales.
        if (!isMyProfile && targetWidth > 0) {
            int oLocations[] = new int[]{originX, originY};

            // Centers are the recorded top-left corner plus half the size; the translation is the
            // vector from the origin center to the target center.
            originCenterX = oLocations[0] + originWidth / 2;
            originCenterY = oLocations[1] + originHeight / 2;

            int transX = targetCenterX - originCenterX;
            int transY = targetCenterY - originCenterY;


            // Fraction of the way to the target: curY 50 with transY 200 gives 0.25. Casting
            // before dividing keeps the fraction from truncating to 0.
            float transUp = (float) (curY - startY) / transY;

            float scaleX = (float) originWidth / targetWidth;
            float scaleY = (float) originHeight / targetHeight;
            float scaleA = scaleY;
            // Scale goes linearly from 1 toward the height ratio: with originHeight 80 and
            // targetHeight 40 the ratio is 2, and at 0.25 scaleG is 1 - (1 - 2) * 0.25 = 1.25.
            float scaleG = 1 - (1 - scaleA) * transUp;

            // Past the end the avatar is pinned at the full offset and end scale; below 0 it
            // returns to its untransformed position.
            if (transUp > 1) {
                otherAvatar.setTranslationX(-1 * transX);
                otherAvatar.setTranslationY(-1 * transY);
                otherAvatar.setScaleX(scaleX);
                otherAvatar.setScaleY(scaleA);
            } else if (transUp < 0) {
                otherAvatar.setTranslationX(0);
                otherAvatar.setTranslationY(0);
                otherAvatar.setScaleX(1);
                otherAvatar.setScaleY(1);
            } else {    //中间值

                // Updates at the top translate by the negative of the offset and apply a scale
                // only while it stays above the end value. Other updates translate by the positive
                // offset and always set scaleG.
                if (isTop) {
                    otherAvatar.setTranslationX(transX * (-1 * transUp));
                    otherAvatar.setTranslationY(transY * (-1 * transUp));
                    if (scaleG > scaleX) {
                        otherAvatar.setScaleX(scaleG);
                    }

                    if (scaleG > scaleA) {
                        otherAvatar.setScaleY(scaleG);
                    }
                } else {
                    otherAvatar.setTranslationX(transX * transUp);
                    otherAvatar.setTranslationY(transY * (1 * transUp));
                    otherAvatar.setScaleX(scaleG);
                    otherAvatar.setScaleY(scaleG);
                }
            }
        }
    }
}
