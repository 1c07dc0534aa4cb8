package com.km.loginplugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.obvario.mypet.R;
import com.km.loginplugin.LoginSdk;
import com.km.loginplugin.callback.PurchaseListener;
import com.km.loginplugin.db.AccountDao;
import com.km.loginplugin.model.AccountInfo;
import com.km.loginplugin.util.AccountManager;
import com.km.loginplugin.views.LoadingTextView;
import com.km.loginplugin.views.dialog.FindPwdDialog;
import com.km.loginplugin.views.dialog.LoginDialog;
import com.km.loginplugin.views.dialog.RegisterDialog;
import com.km.loginplugin.views.dialog.ResetPwdDialog;

import java.util.ArrayList;

public class LoginActivity extends Activity implements PurchaseListener, AccountManager.AccountListener {

    private LoginDialog accountPicker;
    private RegisterDialog socialLogin;
    private FindPwdDialog verifyCode;
    private ResetPwdDialog resetPassword;
    private TextView welcomeText;
    private LoadingTextView loadingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AccountManager.getInstance().addListener(this);
        initViews();
        int type = getIntent().getIntExtra("extra_type", 1);
        AccountInfo lastAccount = null;
        ArrayList<AccountInfo> accounts = AccountDao.getInstance().getAccountsByLoginType(1);
        if (accounts != null && !accounts.isEmpty()) {
            lastAccount = accounts.get(0);
        }
        if(type == 1) {
            if (!AccountManager.getInstance().autoLogin()) {
                showAccountPicker(lastAccount, false);
            }
        } else {
            showAccountPicker(lastAccount, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (accountPicker != null) {
            accountPicker.reset();
        }
        if (socialLogin != null) {
            socialLogin.reset();
        }
        if (verifyCode != null) {
            verifyCode.reset();
        }
        if (resetPassword != null) {
            resetPassword.reset();
        }
        if (loadingText != null) {
            loadingText.hide();
        }
        AccountManager.getInstance().removeListener(this);
    }

    @Override
    public void onBackPressed() {

    }

    private void initViews() {
        loadingText = (LoadingTextView) findViewById(R.id.loading_text);
        welcomeText = (TextView) findViewById(R.id.welcome_tv);
    }

    public void showAccountPicker(AccountInfo account, boolean email) {
        if (accountPicker == null) {
            accountPicker = new LoginDialog(this);
            accountPicker.setCallback(this);
        } else {
            accountPicker.refreshAccounts();
        }
        accountPicker.show();
        if (account != null) {
            accountPicker.fillAccount(account, email);
        }
    }

    @Override
    public void onPurchaseSuccess(AccountInfo account) {
        if (socialLogin == null) {
            socialLogin = new RegisterDialog(this);
            socialLogin.setCallback(this);
        } else {
            socialLogin.clearInputs();
        }
        socialLogin.show();
    }

    @Override
    public void onPurchaseFailure(AccountInfo account) {
        if (verifyCode == null) {
            verifyCode = new FindPwdDialog(this);
            verifyCode.setCallback(this);
        } else {
            verifyCode.clearInputs();
        }
        verifyCode.show();
    }

    public void showResetPassword(AccountInfo account, String userToken) {
        if (resetPassword == null) {
            resetPassword = new ResetPwdDialog(this);
            resetPassword.setListener(this);
        } else {
            resetPassword.clearInputs();
        }
        resetPassword.setToken(userToken);
        resetPassword.setAccount(account);
        resetPassword.show();
    }

    private void onLoginError(int errorCode, String errorMessage, AccountInfo account) {
        boolean shouldFillAutomatic = true;
        Toast.makeText(LoginSdk.getAppContext(), errorMessage + "(" + errorCode + ")", Toast.LENGTH_SHORT).show();
        if (accountPicker == null || !accountPicker.isShowing()) {
            // 非普通账号时改用最近的邮箱账号
            if (account != null && account.loginType != 0) {
                account = null;
                ArrayList<AccountInfo> accounts = AccountDao.getInstance().getAccountsByLoginType(1);
                if (accounts != null && !accounts.isEmpty()) {
                    account = accounts.get(0);
                    shouldFillAutomatic = false;
                }
            }
            showAccountPicker(account, shouldFillAutomatic);
        }
    }

    @Override
    public void onRegisterResult(boolean registerSuccess, int errorCode, String errorMessage, AccountInfo account) {
        if (isFinishing()) {
            return;
        }
        if (registerSuccess) {
            Toast.makeText(LoginSdk.getAppContext(), R.string.p_register_success, Toast.LENGTH_SHORT).show();
            if (socialLogin != null) {
                socialLogin.dismiss();
            }
            if (accountPicker != null) {
                accountPicker.dismiss();
            }
            AccountManager.getInstance().loginWithAccount(account.number, account.password, account.uid, 0);
        } else {
            Toast.makeText(LoginSdk.getAppContext(), errorMessage + "(" + errorCode + ")", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoginResult(boolean loginSuccess, int errorCode, String errorMessage, AccountInfo account) {
        if (isFinishing()) {
            return;
        }
        if (loadingText != null) {
            loadingText.hide();
        }
        if (welcomeText != null) {
            welcomeText.setText("");
        }
        if (loginSuccess) {
            Toast.makeText(LoginSdk.getAppContext(), R.string.p_login_success, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra("extra_data_user_id", LoginSdk.getUserId());
            intent.putExtra("extra_data_user_token", LoginSdk.getUserToken());
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            onLoginError(errorCode, errorMessage, account);
        }
    }

    @Override
    public void onEmailCodeSent(boolean requestSuccess, int errorCode, String errorMessage, boolean sendSuccess) {
        if (isFinishing()) {
            return;
        }
        if (requestSuccess && sendSuccess) {
            if (verifyCode != null) {
                verifyCode.startCountdown();
            }
            Toast.makeText(LoginSdk.getAppContext(), R.string.p_send_verify_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(LoginSdk.getAppContext(), errorMessage + "(" + errorCode + ")", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onEmailCodeChecked(boolean requestSuccess, int errorCode, String errorMessage, boolean checkSuccess, AccountInfo account, String token) {
        if (isFinishing()) {
            return;
        }
        if (requestSuccess && checkSuccess) {
            showResetPassword(account, token);
        } else {
            Toast.makeText(LoginSdk.getAppContext(), errorMessage + "(" + errorCode + ")", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPasswordReset(boolean requestSuccess, int errorCode, String errorMessage, AccountInfo account) {
        if (isFinishing()) {
            return;
        }
        if (requestSuccess) {
            Toast.makeText(LoginSdk.getAppContext(), R.string.p_reset_pwd_success, Toast.LENGTH_SHORT).show();
            if (resetPassword != null) {
                resetPassword.dismiss();
            }
            if (verifyCode != null) {
                verifyCode.dismiss();
            }
            showAccountPicker(account, true);
        } else {
            Toast.makeText(LoginSdk.getAppContext(), errorMessage + "(" + errorCode + ")", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFacebookResult(boolean loginSuccess, int errorCode, String errorMessage, String fbToken, String fbUserID) {
        if (isFinishing()) {
            return;
        }
        if (loadingText != null) {
            loadingText.hide();
        }
        if (loginSuccess) {
            AccountManager.getInstance().loginWithAccount(fbToken, fbUserID, 0, 1);
        } else {
            onLoginError(errorCode, errorMessage, null);
        }
    }

    @Override
    public void onAccountUpdating(AccountInfo account) {
        if (loadingText != null) {
            loadingText.setText(R.string.p_logining);
            loadingText.show();
        }
        String welcome = account.loginType == 0 ? account.number + "," : "";
        welcomeText.setText(welcome + getString(R.string.p_welcome_back));
    }

    @Override
    public void onFacebookLoginStart() {
        if (loadingText != null) {
            loadingText.setText(R.string.p_logining_fb);
            loadingText.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AccountManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }
}
