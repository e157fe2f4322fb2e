/*
 * Lets the user edit their own profile (avatar, nickname, sign, birthday and gender), starting
 * from the MemberInfo passed in the launching intent and sending only the parts that changed
 * through AccountManager. Text watchers, the gender clicks, the date picker and the crop result
 * each set a changed flag and enable the save button. These flags decide what save() sends and
 * whether leaving asks to save first. An avatar travels from the action sheet to the camera or the
 * Matisse picker, back through onActivityResult, into a timestamped copy that is cropped into
 * clippedFile and previewed as a round bitmap. save() starts up to three asynchronous requests
 * whose success callbacks post messages 5, 1 and 2 to the Handler built in initData; the Handler
 * records each as done and finishes with result 3 once canFinish finds every changed part
 * confirmed.
 */
package cn.galbelor.genpai.ui.my;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.xiaochuan.media.crop.CropHelper;
import cn.xiaochuan.media.picker.PickerImageEngine;
import cn.galbelor.genpai.R;
import cn.galbelor.genpai.b.image.ApiHelper;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.login.PathManager;
import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.ui.BaseActivity;
import cn.galbelor.genpai.ui.widget.ActionSheetDialog;
import cn.galbelor.genpai.ui.widget.image.WebImageView;
import cn.galbelor.genpai.util.FileUtils;
import cn.galbelor.genpai.util.ImagePickHelper;
import cn.galbelor.genpai.util.ImageUtils;
import cn.galbelor.genpai.util.ToastUtils;
import cn.galbelor.uilib.widget.DialogHelper;
import cn.galbelor.uilib.widget.LoadingDialog;

import com.flyco.dialog.listener.OnBtnClickL;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.ResultItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 修改自己的用户资料：头像，昵称，签名，性别，生日
 */
public class EditMyActivity extends BaseActivity implements View.OnClickListener, ActionSheetDialog.OnItemClickListener {
    private static final String TAG = EditMyActivity.class.getSimpleName();
    /**
     * Fixed path built from the temp dir in initData. The camera writes here, album picks are
     * saved here, and each crop copies from it.
     */
    private File picFile;
    /**
     * Crop output, also built in initData. It is decoded for the preview and uploaded as the new
     * avatar; cropPicture deletes it before each crop and may point it at the uncropped source.
     */
    private File clippedFile;
    /**
     * Timestamped copy handed to the cropper; the previous one is deleted when the next crop
     * starts.
     */
    private File tempFile;
    /**
     * Profile read from the intent extra. It is the baseline every changed flag compares against,
     * and it supplies the stored birthday when none is picked.
     */
    private MemberInfo member;

    @BindView(R.id.head_pic)
    public WebImageView headPic;
    @BindView(R.id.toolbar_back)
    public ImageView back;
    @BindView(R.id.toolbar_close)
    public ImageView close;
    @BindView(R.id.toolbar_title)
    public TextView title;
    @BindView(R.id.toolbar_save)
    public TextView save;
    @BindView(R.id.toolbar_back_linear)
    public LinearLayout backLinear;
    @BindView(R.id.nick)
    public EditText nick;
    @BindView(R.id.gender)
    public TextView gender;
    @BindView(R.id.birthday)
    public TextView birthday;
    @BindView(R.id.school)
    public TextView school;
    @BindView(R.id.sign)
    public EditText sign;
    @BindView(R.id.male)
    public TextView male;
    @BindView(R.id.female)
    public TextView female;


    /**
     * Shown when save() starts, and hidden by any request error or by the handler just before
     * finishing.
     */
    LoadingDialog loadingDialog;
    private ActionSheetDialog actionSheet;

    /**
     * Main-thread handler that receives the request outcomes; save() posts to it, so initData must
     * have run first.
     */
    private Handler handler;
    /**
     * The five changed flags are only ever set to true in this class, so undoing an edit still
     * counts as a change for handleBack and save.
     */
    private boolean headPicChanged;
    private boolean headPicUploaded;
    private boolean nickChanged;
    private boolean signChanged;
    private boolean birthdayChanged;
    private boolean genderChanged;
    /**
     * Set by handler messages 1 and 2; together with headPicUploaded they are what canFinish waits
     * on.
     */
    private boolean nickDone;
    private boolean profileDone;

    /**
     * Request codes for the album picker and the camera; onActivityResult also accepts
     * CropHelper.REQUEST_CROP and 70 for the cropper.
     */
    private final int requestAlbum = 1;
    private final int requestCamera = 2;

    /**
     * Opens the editor for a result with request code 4; this activity reports result code 3
     * whether it saves or discards.
     */
    public static void start(UserActivity from, MemberInfo member) {
        Intent intent = new Intent(from, EditMyActivity.class);
        intent.putExtra("member", member);
        from.startActivityForResult(intent, 4);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_my;
    }

    @Override
    protected void setupStatusBar() {
        super.setupStatusBar();

        // Item ids 41 and 43 are the values onItemClick switches on for the camera and the album.
        loadingDialog = LoadingDialog.create(this);
        actionSheet = new ActionSheetDialog(this, this);
        actionSheet.addItem("\u62cd\u7167", 41, false);
        actionSheet.addItem("\u4ece\u76f8\u518c\u4e2d\u9009\u62e9", 43, false);
        save.setVisibility(View.VISIBLE);
        close.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        title.setText("\u7f16\u8f91\u4e2a\u4eba\u8d44\u6599");
        // 事件
        headPic.setOnClickListener(this);
        birthday.setOnClickListener(this);
        gender.setOnClickListener(this);
        school.setOnClickListener(this);
        save.setOnClickListener(this);
        backLinear.setOnClickListener(this);
        // Watchers are attached before fillMemberInfo fills the fields, so the filled text passes
        // through them and sets a flag only if its trimmed form differs from the stored value.
        addTextWatchers();

        // 数据
        fillMemberInfo();
        initNickInput();
    }

    /**
     * 昵称最多10个中文
     */
    private void initNickInput() {
        // Caps input at 10 characters of any script; save() still re-checks the trimmed text with
        // countLength.
        nick.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        nick.setSingleLine();
    }

    private void fillMemberInfo() {
        // Without a member the fields stay empty, but the watchers and save() still dereference
        // member, so callers must pass one.
        if (member == null) {
            Log.e(TAG, "member is null");
            return;
        }
        // Ids above 1 are fetched from the image service at size 360; any other id shows the
        // bundled default avatar.
        if (member.avatarId > 1) {
            String headPicUrl = ApiHelper.getFileUrl("/img/view/id/" + member.avatarId + "/sz/360");
            headPic.setImageURI(headPicUrl);
        } else {
            headPic.setImageResource(R.drawable.default_avatar);
        }
        nick.setText(member.nickName);
        // Puts the cursor after the last character.
        nick.setSelection(member.nickName.length());
        nick.clearFocus();
        sign.setText(member.userSign);
        updateBirthday();
        // 1 selects male and 2 selects female; any other value leaves both unselected, and save()
        // then sends 2.
        if (member.gender == 1) {
            male.setSelected(true);
        } else if (member.gender == 2) {
            female.setSelected(true);
        }
    }

    private void updateBirthday() {
        // A zero timestamp means no birthday, so the text stays as laid out.
        if (member == null || member.birthTimestamp == 0) {
            return;
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd ");
        // The stored value is in seconds; the long multiply turns, for example, 86400 into
        // 86,400,000 ms.
        String str = formatter.format(new Date(member.birthTimestamp * 1000L));
        birthday.setText(str);
    }

    @Override
    protected boolean initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        // Both paths derive from the temp-dir string: clippedFile appends ".clipped" and picFile
        // uses the string as is.
        clippedFile = new File(PathManager.getInstance().getTempDir() + ".clipped");
        picFile = new File(PathManager.getInstance().getTempDir());

        if (getIntent() != null) {
            // Any failure reading the extra is only printed, which leaves member null.
            try {
                member = getIntent().getParcelableExtra("member");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The callback records which request finished, then rechecks; returning true consumes the
        // message.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    nickDone = true;
                } else if (msg.what == 2) {
                    profileDone = true;
                } else if (msg.what == 5) {
                    headPicUploaded = true;
                }

                // This is the only place where a save closes the activity; result code 3 matches
                // the one handleBack uses.
                if (canFinish()) {
                    setResult(3);
                    loadingDialog.hideLoading();
                    finish();
                    return true;
                }
                // Returning false leaves the activity open until the remaining outcomes arrive.
                return false;
            }
        });
        return true;
    }

    /**
     * The avatar upload is checked first. The nickname only needs nickDone if it changed. Sign,
     * birthday or gender changes need profileDone.
     */
    private boolean canFinish() {
        boolean finish = false;
        if (headPicChanged && !headPicUploaded) {
            Log.i(TAG, "waiting head pic");
        } else if ((!nickChanged || nickDone) && (!signChanged && !birthdayChanged && !genderChanged || profileDone)) {
            finish = true;
        }

        return finish;
    }


    @OnClick(R.id.head_pic_layout)
    public void clickHead() {
        // Same flow as tapping head_pic in onClick; prepare runs before the sheet is shown.
        ImagePickHelper.prepare(this);
        actionSheet.showSheet();
    }

    @Override
    public void onClick(View v) {
        // Clicks come from the listeners set in setupStatusBar; gender and school are registered
        // there but have no case here, so those taps do nothing.
        switch (v.getId()) {
            case R.id.toolbar_back_linear:
                handleBack();
                break;
            case R.id.head_pic:
                ImagePickHelper.prepare(this);
                actionSheet.showSheet();
                break;
            case R.id.birthday:
                showBirthdayPicker();
                break;
            case R.id.back:
                handleBack();
                break;
            case R.id.toolbar_save:
                save();
                break;
        }
    }

    @OnClick(R.id.male)
    public void maleClick() {
        // Tapping the option that is already selected does nothing, so genderChanged only flips on
        // a real switch.
        if (!male.isSelected()) {
            male.setSelected(true);
            female.setSelected(false);
            genderChanged = true;
            enableSave();
        }
    }

    @OnClick(R.id.female)
    public void femalClick() {
        if (!female.isSelected()) {
            female.setSelected(true);
            male.setSelected(false);
            genderChanged = true;
            enableSave();
        }
    }

    private void handleBack() {
        // Any pending edit asks first; otherwise the activity leaves with result 3 and nothing is
        // sent.
        if (headPicChanged || nickChanged || birthdayChanged || signChanged || genderChanged) {
            showExitDialog();
        } else {
            setResult(3);
            finish();
        }
    }

    public void showExitDialog() {
        final DialogHelper dialog = new DialogHelper(this);
        dialog.setTitleText("\u63d0\u793a");
        dialog.setContentText("\u662f\u5426\u4fdd\u5b58\u4fee\u6539?");
        dialog.setLeftButtonText("\u653e\u5f03");
        dialog.setRightButtonText("\u4fdd\u5b58");
        dialog.setStyle(1);
        // The first listener leaves without saving; the second runs save(), which closes the
        // activity only once its requests succeed.
        dialog.setButtonListeners(new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                dialog.dismiss();
                setResult(3);
                finish();
            }
        }, new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                dialog.dismiss();
                save();
            }
        });
        dialog.show();
    }

    public void save() {
        String name = nick.getText().toString().trim();
        String userSign = sign.getText().toString().trim();
        // Validation runs before anything is sent; each failure shows a toast and returns before
        // the loading dialog appears.
        if (countLength(name) > 10) {
            ToastUtils.show("\u6635\u79f0\u9650\u5236\u572810\u4e2a\u4e2d\u6587");
            return;
        }

        // The sign allows a weighted length of 48. Thirty CJK characters count 60 and are refused,
        // while 24 CJK characters count only 24 because short strings are counted plainly.
        if (countLength(userSign) > 48) {
            ToastUtils.show("\u7b7e\u540d\u9650\u5236\u572824\u4e2a\u4e2d\u6587");
            return;
        }

        // An empty sign is refused even when only the avatar or the nickname changed.
        if (TextUtils.isEmpty(userSign)) {
            ToastUtils.show("\u7b7e\u540d\u4e0d\u5e94\u4e3a\u7a7a");
            return;
        }

        loadingDialog.showLoading();
        // The requests run in parallel and their callbacks only post messages, so canFinish
        // decides when all of them are done.
        if (headPicChanged) {
            AccountManager.getInstance().uploadAvatar(clippedFile.getPath(), new AccountManager.AccountCallback() {
                @Override
                public void onSuccess(String response) {
                    handler.sendEmptyMessage(5);

                }

                @Override
                public void onError(Throwable throwable) {
                    // A failure hides the loading dialog but leaves its done flag false, so
                    // canFinish cannot pass and the activity stays open.
                    ToastUtils.show(throwable);
                    loadingDialog.hideLoading();
                }
            });
        }

        // A nickname that is empty after trimming, or equal to the stored value, is not sent.
        if (nickChanged && !TextUtils.isEmpty(name) && !name.equals(member.nickName)) {
            AccountManager.getInstance().modifyNickname(name, new AccountManager.AccountCallback() {
                @Override
                public void onSuccess(String response) {
                    handler.sendEmptyMessage(1);

                }

                @Override
                public void onError(Throwable throwable) {
                    ToastUtils.show(throwable);
                    loadingDialog.hideLoading();
                }
            });
        } else {
            // Nothing to send for the nickname: counts it as done and rechecks canFinish.
            handler.sendEmptyMessage(1);
        }

        // Zero means no date was picked in this session, so the stored birthday is sent instead.
        if (birthTimestamp == 0) {
            birthTimestamp = member.birthTimestamp;
        }

        if (birthdayChanged || signChanged || genderChanged) {
            // Sign, birthday and gender go up together, so changing one field sends the current
            // values of all three; gender is 2 unless male is selected.
            int gender = male.isSelected() ? 1 : 2;
            AccountManager.getInstance().updateAccountInfo(userSign, birthTimestamp, gender, new AccountManager.AccountCallback() {
                @Override
                public void onSuccess(String response) {
                    handler.sendEmptyMessage(2);
                }

                @Override
                public void onError(Throwable throwable) {
                    ToastUtils.show(throwable);
                    loadingDialog.hideLoading();
                }
            });
        }
    }

    /**
     * 根据Ascii编码区分中英文：<=255 为英文
     *
     * @param name 待统计昵称
     * @return 长度
     */
    private int countLength(String name) {
        // Strings of up to 24 chars count one per char. Longer ones count 1 for each char up to
        // 255 and 2 for each above, so 20 ASCII plus 10 CJK chars gives 20 + 20 = 40.
        int count = 0;
        if (!TextUtils.isEmpty(name)) {
            if (name.length() <= 24) {
                //不超过24个字符时按字符数计算
                count = name.length();
            } else {

                char[] str = name.toCharArray();
                for (char c : str) {
                    if (c <= 255) {
                        //英文
                        count += 1;
                    } else {
                        //中文
                        count += 2;
                    }
                }
            }
        }
        return count;
    }


    /**
     * 裁剪图片形成头像
     */
    public void cropPicture(File file) {
        // Drops the previous copy so repeated picks do not pile up temp files.
        if (tempFile != null) {
            tempFile.delete();
        }
        // The copy's name appends the current millis to the source path, so each crop reads a
        // fresh file even though picFile is reused.
        tempFile = new File(file.getPath() + "." + System.currentTimeMillis());
        Log.i(TAG, "tempFile: " + tempFile.getPath());
        FileUtils.copy(file, tempFile);

        // Clearing the old output means showCroppedHead can only decode what this crop writes.
        if (clippedFile != null) {
            clippedFile.delete();
        }
        Uri tempUri = Uri.fromFile(tempFile);
        Uri cropUri = Uri.fromFile(clippedFile);
        if (tempUri != null) {
            // The titled crop is tried first. If it throws, the variant with request code 70 is
            // tried, and if that also throws, the uncropped source becomes clippedFile.
            try {
                if (tempUri.isAbsolute()) {
                    CropHelper.startCrop(this, tempUri, cropUri, "\u526a\u88c1\u5934\u50cf");
                }
            } catch (Exception e) {
                try {
                    if (tempUri != null) {
                        if (tempUri.isAbsolute()) {
                            CropHelper.startCrop(this, tempUri, cropUri, 70);
                        }
                    }
                } catch (Exception e1) {
                    clippedFile = file;
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored; super runs in every case.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case requestAlbum:
                    handleAlbumResult(data);
                    break;
                case requestCamera:
                    handleCameraResult(data);
                    break;
                case CropHelper.REQUEST_CROP:
                // Both crop request codes lead to the same preview.
                case 70:
                    showCroppedHead();
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showCroppedHead() {

        // A null bitmap leaves headPicChanged untouched, so an unreadable crop is not uploaded.
        Bitmap bitmap = ImageUtils.decodeBitmap(clippedFile.getPath(), 800);
        if (bitmap != null) {
            Bitmap roundBitmap = ImageUtils.toRoundBitmap(bitmap, true);
            headPic.setImageBitmap(roundBitmap);
            headPicChanged = true;
            enableSave();
        }
    }

    private boolean savePhoto(File src, File dest) {
        // Re-encodes with the values 80 and 800 passed to ImageUtils; on failure a toast is shown
        // and the crop is skipped.
        if (!ImageUtils.compress(src, dest, 80, 800)) {
            ToastUtils.show("\u4fdd\u5b58\u7167\u7247\u5931\u8d25");
            return false;
        }
        return true;
    }

    private void handleAlbumResult(Intent data) {
        List<ResultItem> mSelected = Matisse.obtainResult(data);
        // Only the first picked item is used, and saving it into picFile must succeed before
        // cropping starts.
        if (mSelected.size() > 0 && ImageUtils.saveImage(mSelected.get(0).path, getContentResolver(), 800, picFile)) {
            cropPicture(picFile);
        }
    }

    private void handleCameraResult(Intent data) {

        // The camera has already written to picFile, so the file is compressed in place before
        // cropping.
        if (savePhoto(picFile, picFile)) {
            cropPicture(picFile);
        }
    }

    @Override
    public void onItemClick(int id) {
        switch (id) {
            case 41://照相
                // The camera writes straight to picFile through the URI from ImagePickHelper; the
                // write grant lets the camera app write there.
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, ImagePickHelper.cameraOutputUri(this, picFile));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, requestCamera);

                break;
            case 43:
                // Images only, one selection, portrait orientation; the result arrives under
                // requestAlbum.
                Matisse.from(this)
                        .choose(MimeType.ofImage(), false)
                        .countable(true)
                        .maxSelectable(1)
                        .showSingleMediaType(true)
                        .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                        .thumbnailScale(0.6f)
                        .imageEngine(new PickerImageEngine())

                        .forResult(requestAlbum);
                break;
        }
    }

    /**
     * Seconds of the date picked in this session; it stays 0 until onDateSet runs, which save()
     * treats as unset.
     */
    private long birthTimestamp = 0;
    /**
     * 选择生日
     */
    private void showBirthdayPicker() {
        Calendar calendar = Calendar.getInstance();
        // Opens at the stored birthday when there is one, otherwise at a fixed default date.
        long timeInSeconds = member.birthTimestamp;
        if (timeInSeconds > 0) {
            calendar.setTimeInMillis(timeInSeconds * 1000);
        } else {
            calendar.set(Calendar.YEAR, 1997);
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }

        DatePickerDialog dialog = new DatePickerDialog(this, R.style.DatePickerTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // getInstance keeps the current time of day, so the seconds computed here carry it
                // and equal member.birthTimestamp only when the stored value has the same time.
                Calendar date = Calendar.getInstance();
                date.set(year, month, dayOfMonth);

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                String str = formatter.format(date.getTime());
                birthday.setText(str);
                // Milliseconds become seconds, so 86,400,000 becomes 86,400; birthdayChanged is
                // set only if this differs from the stored value.
                birthTimestamp = date.getTimeInMillis() / 1000;
                if (birthTimestamp != member.birthTimestamp) {
                    birthdayChanged = true;
                    enableSave();
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        long now = System.currentTimeMillis();
        // calendar still holds the opening date, so the earliest pickable day is 120 years before
        // it; the latest is now.
        calendar.add(Calendar.YEAR, -120);
        dialog.getDatePicker().setMaxDate(now);
        dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        dialog.show();
    }

    private void enableSave() {
        // The only place that turns the save button on; nothing in this class turns it back off.
        save.setTextColor(Color.WHITE);
        save.setEnabled(true);
    }

    private void addTextWatchers() {
        nick.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable nick) {
                // The parameter shadows the nick field; the trimmed edited text is compared with
                // the stored nickname.
                if (!nick.toString().trim().equals(member.nickName)) {
                    nickChanged = true;
                    enableSave();
                }
            }
        });
        sign.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Reads the sign field directly.
                if (!sign.getText().toString().trim().equals(member.userSign)) {
                    signChanged = true;
                    enableSave();
                }
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key is consumed so that unsaved edits go through handleBack's prompt.
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
