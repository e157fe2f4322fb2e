/*
 * Password login page of the auth pager. It checks the phone and password fields locally, then
 * asks AccountManager to log in with country code 86 while a loading dialog is shown. On success
 * it tells the host AuthActivity to finish. A text watcher on the password field switches the
 * login button between its idle and clickable look.
 */
package cn.galbelor.genpai.ui.auth;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.login.TestPhoneChecker;
import cn.galbelor.genpai.ui.BaseFragment;
import cn.galbelor.genpai.util.CryptoUtils;
import cn.galbelor.genpai.util.ToastUtils;
import cn.galbelor.uilib.widget.LoadingDialog;

public class LoginFragment extends BaseFragment implements TextWatcher {

    @BindView(R.id.pwd)
    public EditText pwd;
    @BindView(R.id.phone)
    public EditText phone;
    @BindView(R.id.login)
    public Button login;

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void initViews() {
        super.initViews();

        // Only the password field is watched, so the button's look depends on the password alone.
        pwd.addTextChangedListener(this);
    }

    @OnClick
    public void login() {
        // The password is checked first and && stops at the first failure, so at most one error
        // toast appears; the phone toast shows only once the password passes.
        if (isPasswordValid() && isPhoneValid()) {

            // 显示loading
            final LoadingDialog loadingDialog = LoadingDialog.create(getActivity(), "登录中...").show();

            // Both fields are trimmed before sending, and the country code is fixed at 86 here and
            // in isPhoneValid.
            AccountManager.getInstance().loginWithPassword(phone.getText().toString().trim(), 86, pwd.getText().toString().trim(), new AccountManager.AccountCallback() {
                @Override
                public void onSuccess(String result) {
                    if (TestPhoneChecker.getInstance().isEnabled()) {
                        ToastUtils.show("success");
                    }
                    loadingDialog.dismiss();
                    // the screen may have been left while the answer was on its way
                    if (getActivity() != null) {
                        ((AuthActivity)getActivity()).finishWithSuccess();
                    }
                }

                @Override
                public void onError(Throwable t) {
                    // On failure the dialog closes and the error is shown, leaving the fields as
                    // typed for another try.
                    loadingDialog.dismiss();
                    ToastUtils.show(t);
                }
            });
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
        // Length counts untrimmed text, so even a single space makes the button look clickable;
        // the click still runs the full checks in login.
        login.setBackgroundResource(s.length() > 0 ? R.drawable.auth_next_bg_clickable : R.drawable.auth_next_bg);
    }

    private boolean isPasswordValid() {
        boolean success = false;
        if (CryptoUtils.isValidPassword(pwd.getText().toString().trim())) {
            success = true;
        } else {
            ToastUtils.show("密码格式错误");
        }
        return success;
    }

    private boolean isPhoneValid() {
        boolean success = false;
        if (CryptoUtils.isValidPhone(86, phone.getText().toString().trim())) {
            success = true;
        } else {
            ToastUtils.show("手机号码格式错误");
        }
        return success;
    }


}
