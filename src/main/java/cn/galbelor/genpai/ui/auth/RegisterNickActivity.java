/*
 * Collects a new account's avatar, nickname, gender and password, validates them in that order,
 * then registers through AccountManager and uploads the cropped avatar. The avatar comes from the
 * action sheet, either through the camera or through the Matisse picker. onActivityResult then
 * stores a compressed copy in photoFile, cropImage writes the crop into clippedFile, and
 * showHeadPic decodes it and sets hasHeadPic. register reads the fields that the check methods
 * fill, so checkInput must pass before it runs. Result code 2 is set only in the avatar upload's
 * success callback.
 */
package cn.galbelor.genpai.ui.auth;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.xiaochuan.media.crop.CropHelper;
import cn.xiaochuan.media.picker.PickerImageEngine;
import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.account.ShareData;
import cn.galbelor.genpai.background.login.PathManager;
import cn.galbelor.genpai.ui.BaseActivity;
import cn.galbelor.genpai.ui.widget.ActionSheetDialog;
import cn.galbelor.genpai.util.CryptoUtils;
import cn.galbelor.genpai.util.FileUtils;
import cn.galbelor.genpai.util.ImagePickHelper;
import cn.galbelor.genpai.util.ImageUtils;
import cn.galbelor.genpai.util.ToastUtils;
import cn.galbelor.uilib.widget.LoadingDialog;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.ResultItem;

import java.io.File;
import java.util.List;

public class RegisterNickActivity extends BaseActivity implements TextWatcher, ActionSheetDialog.OnPickOptionListener {
    /**
     * Passed to startActivityForResult and matched in onActivityResult next to the crop codes
     * CropHelper.REQUEST_CROP and 70.
     */
    private final int pickImageRequestCode = 1;
    private final int captureRequestCode = 2;

    @BindView(R.id.head_pic)
    ImageView headPic;
    @BindView(R.id.nick)
    EditText nick;
    @BindView(R.id.male)
    TextView male;
    @BindView(R.id.female)
    TextView female;
    @BindView(R.id.pwd)
    EditText pwd;
    @BindView(R.id.ok)
    TextView ok;
    @BindView(R.id.close)
    ImageView close;

    /**
     * Set only by showHeadPic after a crop decodes successfully; checkHead and the upload step in
     * register both depend on it.
     */
    private boolean hasHeadPic;
    private boolean genderSelected;

    private ActionSheetDialog picker;

    private String phone;
    private String verifyCode;

    /**
     * nickname, gender and password are filled by the check methods while checkInput runs, and
     * register reads them afterwards.
     */
    private String nickname;
    private int gender;
    private String password;
    /**
     * Defaults to 86 when the launching intent has no "cc" extra.
     */
    private int countryCode;

    private File photoFile;

    private int requestType;

    /**
     * Copy of the source image made for each crop, with a millisecond suffix; the next crop
     * deletes the previous copy.
     */
    private File tempFile;
    /**
     * Crop output that showHeadPic and uploadHead read; cropImage reassigns it to the source file
     * if both crop launches throw.
     */
    private File clippedFile;

    LoadingDialog loadingDialog;


    /**
     * The extra keys must match the ones initData reads, including "veify_code" as spelled. The
     * activity starts with request code 1, and the caller gets result code 2 once registration and
     * the avatar upload succeed.
     */
    public static void start(FragmentActivity activity, String phone, int cc, String verifyCode, int requestType) {
        Intent intent = new Intent(activity, RegisterNickActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("cc", cc);
        intent.putExtra("veify_code", verifyCode);
        intent.putExtra("request", requestType);
        activity.startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register_nick;
    }

    @Override
    protected void setupStatusBar() {
        super.setupStatusBar();

        // The default avatar stays until a crop result arrives.
        headPic.setImageResource(R.drawable.default_avatar);

        male.setSelected(true);

        picker = new ActionSheetDialog(this, this);
        picker.addItem("拍照", 41, false);
        picker.addItem("从相册中选择", 43, false);

        pwd.addTextChangedListener(this);

        // The final state leaves both gender views unselected, so checkGender fails until the user
        // taps one.
        male.setSelected(false);
        female.setSelected(false);
    }

    @Override
    protected boolean initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        // The crop output path is the temp dir string plus ".clipped"; photoFile uses the temp dir
        // path itself.
        clippedFile = new File(PathManager.getInstance().getTempDir() + ".clipped");
        photoFile = new File(PathManager.getInstance().getTempDir());


        Intent intent = getIntent();
        if (intent != null) {
            phone = intent.getStringExtra("phone");
            countryCode = intent.getIntExtra("cc", 86);
            verifyCode = intent.getStringExtra("veify_code");
            requestType = intent.getIntExtra("request", 0);
        }

        loadingDialog = LoadingDialog.create(this, "正在注册...");

        return true;
    }

    @OnClick(R.id.ok)
    public void submit() {

        // Only request type 0 validates and registers; any other value makes the button do
        // nothing.
        switch (requestType) {
            case 0:
                if (checkInput()) {
                    register();
                }
                break;
            default:
        }
    }


    @OnClick(R.id.close)
    public void clickClose() {
        finish();
    }

    /**
     * The loading dialog is dismissed only in onError here or in one of uploadHead's callbacks.
     */
    public void register() {
        // Builds the request from the fields checkInput just stored, so the values are exactly the
        // ones that passed validation.
        ShareData shareData = new ShareData(phone, verifyCode, nickname, password, gender, countryCode);

        loadingDialog.show();

        //开始注册
        AccountManager.getInstance().register(shareData, new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(String s) {
                Log.i("RegisterNickActivity", s);

                // On the submit path checkHead has already required hasHeadPic, so the upload
                // callbacks are what dismiss the dialog here.
                if (hasHeadPic) {
                    //开始上传
                    uploadHead();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                loadingDialog.dismiss();
                ToastUtils.showError(throwable);
            }
        });

    }

    /**
     * On success this dismisses the dialog, sets result 2 and finishes; on error it only shows the
     * error, and the activity stays open.
     */
    private void uploadHead() {
        //上传图片
        AccountManager.getInstance().uploadAvatar(clippedFile.getPath(), new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(String s) {
                loadingDialog.dismiss();

                RegisterNickActivity.this.setResult(2);
                finish();
            }

            @Override
            public void onError(Throwable throwable) {
                loadingDialog.dismiss();

                ToastUtils.showError(throwable);
            }
        });
    }

    @OnClick(R.id.head_pic)
    public void setHead() {
        // Does the same as setHeadPic, so tapping the image and tapping its surrounding layout
        // both open the action sheet.
        ImagePickHelper.prepare(RegisterNickActivity.this);

        picker.show();
    }

    @OnClick(R.id.head_pic_layout)
    public void setHeadPic() {
        ImagePickHelper.prepare(RegisterNickActivity.this);

        picker.show();
    }


    @OnClick(R.id.male)
    public void maleClick() {
        // Tapping the option that is already selected does nothing; tapping the other one swaps
        // them, so at most one is ever selected.
        if (!male.isSelected()) {
            male.setSelected(true);
            female.setSelected(false);
        }
    }

    @OnClick(R.id.female)
    public void femalClick() {
        if (!female.isSelected()) {
            female.setSelected(true);
            male.setSelected(false);
        }
    }

    @OnClick(R.id.toolbar_back_linear)
    public void close() {
        finish();
    }

    private boolean checkNickname() {
        // Input is trimmed, so whitespace alone counts as empty, and the trimmed text is what gets
        // stored.
        String input = nick.getText().toString().trim();

        if (!TextUtils.isEmpty(input)) {
            nickname = input;
            return true;
        } else {
            ToastUtils.show("昵称未填写");
            return false;
        }
    }

    private boolean checkInput() {
        // Short-circuits: the first failing check shows its toast and the later checks neither run
        // nor update their fields.
        return checkHead() && checkNickname() && checkPassword() && checkGender();

    }

    private boolean checkHead() {
        if (!hasHeadPic)
            ToastUtils.show("头像未选择");
        return hasHeadPic;
    }

    private boolean checkGender() {
        // gender becomes 1 for male and 2 otherwise, even with nothing selected; in that case the
        // method still returns false, so the 2 is never submitted.
        gender = male.isSelected() ? 1 : 2;
        genderSelected = !(!male.isSelected() && !female.isSelected());

        if (!genderSelected)
            ToastUtils.show("性别未选择");
        return genderSelected;
    }

    private boolean checkPassword() {

        // Unlike the nickname, this is not trimmed. The empty case is checked first so it gets its
        // own message before the format check.
        String input = pwd.getText().toString();

        if (TextUtils.isEmpty(input)) {
            ToastUtils.show("密码未填写");
            return false;
        }

        if (CryptoUtils.isValidPassword(input)) {
            password = input;
            return true;
        } else {
            ToastUtils.show("密码格式错误");
            return false;

        }

    }

    @Override
    public boolean shouldUseTranslucentStatusBar() {
        return true;
    }


    public void cropImage(File file) {
        // Deleting the previous copy stops repeated crops from leaving timestamped files behind.
        if (tempFile != null) {
            tempFile.delete();
        }
        tempFile = new File(file.getPath() + "." + System.currentTimeMillis());

        Log.i("RegisterNickActivity", "tempFile: " + tempFile.getPath());
        //复制一份文件
        FileUtils.copyFile(file, tempFile);

        // Removes the old crop output before the new crop writes to the same path.
        if (clippedFile != null)
            clippedFile.delete();

        Uri uri = Uri.fromFile(tempFile);
        Uri outputUri = Uri.fromFile(clippedFile);

        // startCrop with a title is tried first. If it throws, startCropForResult is used with
        // request code 70, which onActivityResult also handles. If that throws too, clippedFile
        // points at the uncropped source.
        try {
            if (uri != null && uri.isAbsolute()) {
                CropHelper.startCrop(RegisterNickActivity.this, uri, outputUri, "剪裁头像");
            }
        } catch (Exception e) {
            try {
                if (uri != null && uri.isAbsolute()) {
                    CropHelper.startCropForResult(RegisterNickActivity.this, uri, outputUri, 70);
                }

            } catch (Exception e1) {
                //剪裁失败,直接用原图
                clippedFile = file;
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, but super is always called.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case pickImageRequestCode:
                    handlePickResult(data);
                    break;
                case captureRequestCode:
                    handleCaptureResult(data);
                    break;
                //剪裁返回
                case CropHelper.REQUEST_CROP:
                case 70:
                    showHeadPic();
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showHeadPic() {
        // Decoded with a bound of 800 and rounded; a null decode leaves both the previous avatar
        // and hasHeadPic unchanged.
        Bitmap bitmap = ImageUtils.decodeBitmap(clippedFile.getPath(), 800);
        if (bitmap != null) {
            bitmap = ImageUtils.toRoundBitmap(bitmap, true);

            headPic.setImageBitmap(bitmap);
            hasHeadPic = true;
        }
    }

    private boolean saveImage(File src, File dst) {
        // Compresses at quality 80 with a size bound of 800 and shows a toast on failure.
        if (ImageUtils.compress(src, dst, 80, 800)) {
            return true;
        } else {
            ToastUtils.show("保存照片失败");
            return false;
        }
    }

    private void handlePickResult(Intent data) {
        List<ResultItem> items = Matisse.obtainResult(data);
        // Only the first result is used, matching maxSelectable(1).
        if (items.size() > 0) {
            // The picked image is saved into photoFile first, so the camera and gallery paths
            // reach cropImage with the same file.
            if (ImageUtils.saveImage(items.get(0).path, getContentResolver(), 800, photoFile)) {
                cropImage(photoFile);
            }
        }

    }

    private void handleCaptureResult(Intent data) {
        //压缩保存拍摄的照片
        if (saveImage(photoFile, photoFile)) {
            cropImage(photoFile);
        }
    }

    @Override
    public void onPickOption(int optionId) {
        // 41 and 43 are the item ids added to the action sheet in setupStatusBar.
        switch (optionId) {
            case 41:
                //照相
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, ImagePickHelper.cameraOutputUri(this, photoFile));
                // Lets the camera app write to the output URI it was given.
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(cameraIntent, captureRequestCode);
                break;
            case 43:
                //从相册中选择

                Matisse.from(this)
                        .choose(MimeType.ofImage(), false)
                        .countable(true)
                        .maxSelectable(1)
                        .showSingleMediaType(true)
                        .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                        .thumbnailScale(0.6f)
                        .imageEngine(new PickerImageEngine())
                        .forResult(pickImageRequestCode);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only changes the button's background according to whether the password is non-empty; the
        // click handler still runs and validation still applies.
        ok.setBackgroundResource(s.length() > 0 ? R.drawable.auth_next_bg_clickable : R.drawable.auth_next_bg);

    }
}
