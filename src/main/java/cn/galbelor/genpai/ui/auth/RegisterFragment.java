/*
 * Phone-code page of the auth pager. Tapping the "get code" link asks AccountManager to send a
 * registration code, starts a 60-second countdown on that link, and stores the returned hash in
 * verifyHash. If the server answers with error -4, the request is repeated with actionType
 * "login". nextStep checks the entered code and either opens RegisterNickActivity or logs in by
 * SMS code and closes AuthActivity. The country code in cc, set by RegionPicker, feeds every phone
 * check and request.
 */
package cn.galbelor.genpai.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.api.account.AccountApi;
import cn.galbelor.genpai.background.login.TestPhoneChecker;
import cn.galbelor.genpai.background.netjson.account.VerifyJson;
import cn.galbelor.genpai.network.exception.ApiException;
import cn.galbelor.genpai.ui.BaseFragment;
import cn.galbelor.genpai.ui.picker.RegionPicker;
import cn.galbelor.genpai.util.CryptoUtils;
import cn.galbelor.genpai.util.ToastUtils;
import cn.galbelor.uilib.widget.LoadingDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Locale;

public class RegisterFragment extends BaseFragment implements TextWatcher {
    private static final String TAG = RegisterFragment.class.getSimpleName();
    /**
     * Empty until a code request succeeds; nextStep will not proceed while it is empty unless the
     * phone is a test phone.
     */
    private String verifyHash = "";

    @BindView(R.id.next)
    public TextView next;
    @BindView(R.id.cc)
    public TextView cc;
    @BindView(R.id.phone)
    public EditText phone;
    @BindView(R.id.verify_edit)
    public EditText verifyEdit;
    @BindView(R.id.verify_send)
    public TextView verifySend;

    private VerifyCountDownTimer countDownTimer;
    private boolean isCounting = false;
    /**
     * Holds "reg" or "login"; set by the link tap and the -4 retry, and read by nextStep, which
     * only gets there after a request or after a test phone has set it to "reg".
     */
    private String actionType;

    public RegisterFragment() {
        countDownTimer = new VerifyCountDownTimer(60000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
    }

    public void setupViews(View view) {
        resetVerifyButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Watchers live from resume to pause, so edits while paused do not update the next button;
        // resuming also cancels any running countdown and restores the link.
        phone.addTextChangedListener(this);
        verifyEdit.addTextChangedListener(this);
        countDownTimer.cancelCountdown();
    }

    @Override
    public void onPause() {
        super.onPause();
        phone.removeTextChangedListener(this);
        verifyEdit.removeTextChangedListener(this);
    }

    @Override
    public void onDestroy() {
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The next button changes only while both fields are non-empty; for example, enabling it
        // with a valid code and then deleting the code leaves it enabled.
        String phoneStr = phone.getText().toString().trim();
        String verifyStr = verifyEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phoneStr) || TextUtils.isEmpty(verifyStr)) {
            return;
        }
        boolean phoneValid = CryptoUtils.isValidPhone(CryptoUtils.parseCode(cc.getText()), phoneStr);
        if (phoneValid && CryptoUtils.isValidVerifyCode(verifyStr)) {
            next.setEnabled(true);
            next.setBackgroundResource(R.drawable.auth_next_bg_clickable);
        } else {
            next.setEnabled(false);
            next.setBackgroundResource(R.drawable.auth_next_bg);
        }
    }

    /**
     * The empty updateDrawState keeps the label free of the default link colour and underline;
     * every tap starts a registration request.
     */
    private class GetCodeSpan extends ClickableSpan{
        @Override
        public void updateDrawState(TextPaint ds) {
        }

        @Override
        public void onClick(View widget) {
            actionType = "reg";
            requestVerifyCode();
        }
    }

    private void resetVerifyButton() {
        SpannableString getCode = new SpannableString("获取验证码");
        // The span covers characters 0 to 5, the whole five-character label; LinkMovementMethod
        // lets the span receive taps.
        getCode.setSpan(new GetCodeSpan(), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        verifySend.setText(getCode);
        verifySend.setMovementMethod(LinkMovementMethod.getInstance());
        verifySend.setEnabled(true);
    }

    private void requestVerifyCode() {
        // Disabled at once against repeated taps; an invalid phone restores the link through
        // resetVerifyButton, otherwise the countdown takes over the label.
        verifySend.setEnabled(false);
        String phoneStr = phone.getText().toString();
        if (CryptoUtils.isValidPhone(AccountApi.parseSafeInt(cc.getText()), phoneStr)) {
            // The countdown starts before any reply; an error other than -4 cancels it and
            // restores the link.
            countDownTimer.start();
            AccountManager.getInstance().verifyPhone(phoneStr, cc.getText().toString(), actionType, new AccountManager.AccountCallback() {
                @Override
                public void onSuccess(String result) {
                    verifyHash = JSON.parseObject(result, new TypeReference<VerifyJson>() {}).hash_code;
                }

                @Override
                public void onError(Throwable t) {
                    // The phone is already registered: ask for a login code instead
                    if (t instanceof ApiException && ((ApiException)t).getCode() == -4) {
                        actionType = "login";
                        // The retry reruns this whole method with "login", restarting the
                        // countdown from 60 seconds.
                        requestVerifyCode();
                    } else {
                        ToastUtils.show(t);
                        countDownTimer.cancelCountdown();
                    }
                }
            });
            // With the test checker enabled, a fixed hash is assigned right after sending, so
            // nextStep can proceed without waiting for the reply.
            if (TestPhoneChecker.getInstance().isEnabled()) {
                verifyHash = "1234";
            }
        } else {
            resetVerifyButton();
            ToastUtils.show("手机格式错误");
        }
    }

    @OnClick
    public void nextStep() {
        boolean passed = false;
        String phoneStr = phone.getText().toString().trim();
        String verifyStr = verifyEdit.getText().toString().trim();

        // Verdict order: checkCredentials decides first, an enabled test checker forces it true,
        // and a test phone forces it true with actionType "reg". Example: a test phone with no
        // code requested passes this guard and opens RegisterNickActivity.
        if (!TextUtils.isEmpty(verifyHash) || TestPhoneChecker.getInstance().isTestPhone(phoneStr)) {
            passed = AccountManager.getInstance().checkCredentials(verifyHash, phoneStr, verifyStr);
            if (TestPhoneChecker.getInstance().isEnabled()) {
                passed = true;
            }

            if (TestPhoneChecker.getInstance().isTestPhone(phoneStr)) {
                // 测试手机号要独立处理
                actionType = "reg";
                passed = true;
            }

            if (passed && actionType.equalsIgnoreCase("reg")) {
                RegisterNickActivity.start(getActivity(), phoneStr, AccountApi.parseSafeInt(cc.getText()), verifyStr, 0);
            } else if (passed && actionType.equalsIgnoreCase("login")) {
                final LoadingDialog loadingDialog = LoadingDialog.showLoading(getActivity());
                AccountManager.getInstance().loginWithSmsCode(phoneStr, AccountApi.parseSafeInt(cc.getText()), verifyStr, new AccountManager.AccountCallback() {
                    @Override
                    public void onSuccess(String result) {
                        loadingDialog.dismiss();
                        ToastUtils.show("已经注册手机号，登录成功");
                        // the screen may have been left while the answer was on its way
                        if (getActivity() != null) {
                            ((AuthActivity)getActivity()).finishWithSuccess();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        loadingDialog.dismiss();
                        ToastUtils.show(t);
                    }
                });
            } else {
                // A failed check ends here and stops the countdown so a new code can be requested
                // at once.
                ToastUtils.show("验证码错误");
                countDownTimer.cancelCountdown();
            }

        } else {
            ToastUtils.show("请先获取验证码");
        }

    }

    @OnClick
    public void openRegion() {
        Intent intent = new Intent(getActivity(), RegionPicker.class);
        startActivityForResult(intent, 104);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches request code 104 from openRegion; only a non-empty "kRegionCode" extra replaces
        // the country code.
        if (Activity.RESULT_OK == resultCode && 104 == requestCode) {
            String code = data.getStringExtra("kRegionCode");
            if (!TextUtils.isEmpty(code)) {
                cc.setText(code);
            }
        }
    }

    private class VerifyCountDownTimer extends CountDownTimer {

        private VerifyCountDownTimer(long millisInFuture) {
            super(millisInFuture, 990);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            isCounting = true;
            Log.i(TAG, "tick");
            if (verifySend != null) {
                // The count adds 15 ms and truncates: 59,990 ms left gives (15 + 59990) / 1000 =
                // 60, shown as "60s", and 9,004 ms gives 9.
                verifySend.setText(String.format(Locale.SIMPLIFIED_CHINESE, "%ds", (15 + millisUntilFinished)/1000));
            }
        }

        @Override
        public void onFinish() {
            isCounting = false;
            if (verifySend != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetVerifyButton();
                    }
                });
            }
        }

        /**
         * Stops the timer early and posts the link reset to the UI thread through the host
         * activity.
         */
        public void cancelCountdown() {
            isCounting = false;
            cancel();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetVerifyButton();
                }
            });
        }
    }

}
