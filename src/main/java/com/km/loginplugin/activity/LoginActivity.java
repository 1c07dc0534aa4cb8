/*
 * Hosts the login flow as a chain of dialogs and returns the logged-in user id and token to its
 * caller. On start it registers with AccountManager. With extra_type 1 it tries automatic login
 * and falls back to the login dialog; any other type goes straight to the dialog, which is
 * prefilled with the first type-1 account that AccountDao returns. Dialogs report user actions
 * through LoginDialogListener, and AccountManager reports results through AccountListener. Each
 * result handler returns early once the Activity is finishing, and each dialog is created on first
 * use and then reused with its inputs cleared.
 */
package com.km.loginplugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.obvario.mypet.R;
import com.km.loginplugin.LoginSdk;
import com.km.loginplugin.callback.LoginDialogListener;
import com.km.loginplugin.db.AccountDao;
import com.km.loginplugin.model.AccountInfo;
import com.km.loginplugin.util.AccountManager;
import com.km.loginplugin.util.KMSDK;
import com.km.loginplugin.views.LoadingTextView;
import com.km.loginplugin.views.dialog.FindPwdDialog;
import com.km.loginplugin.views.dialog.LoginDialog;
import com.km.loginplugin.views.dialog.RegisterDialog;
import com.km.loginplugin.views.dialog.ResetPwdDialog;

import java.util.ArrayList;

public class LoginActivity extends Activity implements LoginDialogListener, AccountManager.AccountListener {

    private LoginDialog loginDialog;
    private RegisterDialog registerDialog;
    private FindPwdDialog findPwdDialog;
    private ResetPwdDialog resetPwdDialog;
    private TextView welcomeText;
    private LoadingTextView loadingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Registered before autoLogin runs, so results of that attempt reach this Activity. The
        // listener is removed in onDestroy.
        AccountManager.getInstance().addListener(this);
        initViews();
        // Defaults to 1, which tries autoLogin first. Any other value shows the login dialog
        // without trying.
        int type = getIntent().getIntExtra("extra_type", 1);
        AccountInfo lastAccount = null;
        ArrayList<AccountInfo> accounts = AccountDao.getInstance().getAccountsByLoginType(1);
        if (accounts != null && !accounts.isEmpty()) {
            lastAccount = accounts.get(0);
        }
        if(type == 1) {
            if (!AccountManager.getInstance().autoLogin()) {
                showLoginDialog(lastAccount, false);
            }
        } else {
            showLoginDialog(lastAccount, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loginDialog != null) {
            loginDialog.reset();
        }
        if (registerDialog != null) {
            registerDialog.reset();
        }
        if (findPwdDialog != null) {
            findPwdDialog.reset();
        }
        if (resetPwdDialog != null) {
            resetPwdDialog.reset();
        }
        if (loadingText != null) {
            loadingText.hide();
        }
        AccountManager.getInstance().removeListener(this);
    }

    /**
     * Left empty, so the back key does not close this screen. The shown code finishes it only
     * after a successful login.
     */
    @Override
    public void onBackPressed() {

    }

    private void initViews() {
        loadingText = findViewById(R.id.loading_text);
        welcomeText = findViewById(R.id.welcome_tv);
    }

    /**
     * A null account shows the dialog without filling it; otherwise skipSavedPassword is passed on
     * to fillAccount. When the dialog is reused, its account list is refreshed first.
     */
    public void showLoginDialog(AccountInfo account, boolean skipSavedPassword) {
        if (loginDialog == null) {
            loginDialog = new LoginDialog(this);
            loginDialog.setCallback(this);
        } else {
            loginDialog.refreshAccounts();
        }
        loginDialog.show();
        if (account != null) {
            loginDialog.fillAccount(account, skipSavedPassword);
        }
    }

    /**
     * The account argument is not used. A reused register dialog opens with its inputs cleared,
     * and onFindPassword works the same way for its dialog.
     */
    @Override
    public void onRegister(AccountInfo account) {
        if (registerDialog == null) {
            registerDialog = new RegisterDialog(this);
            registerDialog.setCallback(this);
        } else {
            registerDialog.clearInputs();
        }
        registerDialog.show();
    }

    @Override
    public void onFindPassword(AccountInfo account) {
        if (findPwdDialog == null) {
            findPwdDialog = new FindPwdDialog(this);
            findPwdDialog.setCallback(this);
        } else {
            findPwdDialog.clearInputs();
        }
        findPwdDialog.show();
    }

    /**
     * code is the verification code accepted in onEmailCodeChecked. It is set along with the
     * account before the dialog shows.
     */
    public void showResetPassword(AccountInfo account, String code) {
        if (resetPwdDialog == null) {
            resetPwdDialog = new ResetPwdDialog(this);
            resetPwdDialog.setListener(this);
        } else {
            resetPwdDialog.clearInputs();
        }
        resetPwdDialog.setCode(code);
        resetPwdDialog.setAccount(account);
        resetPwdDialog.show();
    }

    /**
     * Reopens the login dialog after a failed login, unless the dialog is already showing. A
     * type-0 account or a null one is refilled with skipSavedPassword true. A swapped-in type-1
     * account is filled with skipSavedPassword false, and if none exists the dialog shows
     * unfilled. For example, a failed Facebook login passes null, so it reopens an empty dialog.
     */
    private void onLoginError(int errorCode, String errorMessage, AccountInfo account) {
        boolean skipSavedPassword = true;
        Toast.makeText(LoginSdk.getAppContext(), errorMessage + "(" + errorCode + ")", Toast.LENGTH_SHORT).show();
        if (loginDialog == null || !loginDialog.isShowing()) {
            // 非普通账号时改用最近的邮箱账号
            if (account != null && account.loginType != 0) {
                account = null;
                ArrayList<AccountInfo> accounts = AccountDao.getInstance().getAccountsByLoginType(1);
                if (accounts != null && !accounts.isEmpty()) {
                    account = accounts.get(0);
                    skipSavedPassword = false;
                }
            }
            showLoginDialog(account, skipSavedPassword);
        }
    }

    @Override
    public void onRegisterResult(boolean registerSuccess, int errorCode, String errorMessage, AccountInfo account) {
        if (isFinishing()) {
            return;
        }
        if (registerSuccess) {
            Toast.makeText(LoginSdk.getAppContext(), R.string.p_register_success, Toast.LENGTH_SHORT).show();
            if (registerDialog != null) {
                registerDialog.dismiss();
            }
            if (loginDialog != null) {
                loginDialog.dismiss();
            }
            // After registering, login starts at once with the new account's number, password and
            // uid, using login type 0.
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
        // The indicator and the welcome text are cleared whether the login worked or not.
        if (loadingText != null) {
            loadingText.hide();
        }
        if (welcomeText != null) {
            welcomeText.setText("");
        }
        if (loginSuccess) {
            Toast.makeText(LoginSdk.getAppContext(), R.string.p_login_success, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            // The caller receives the id and token that LoginSdk holds at this point, under the
            // KMSDK extra keys.
            intent.putExtra(KMSDK.EXTRA_DATA_USER_ID, LoginSdk.getUserId());
            intent.putExtra(KMSDK.EXTRA_DATA_USER_TOKEN, LoginSdk.getUserToken());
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
        // The countdown starts only when both the request and the sending succeeded. Any other
        // case shows the error, for example a message and code 3 shown as message(3).
        if (requestSuccess && sendSuccess) {
            if (findPwdDialog != null) {
                findPwdDialog.startCountdown();
            }
            Toast.makeText(LoginSdk.getAppContext(), R.string.p_send_verify_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(LoginSdk.getAppContext(), errorMessage + "(" + errorCode + ")", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onEmailCodeChecked(boolean requestSuccess, int errorCode, String errorMessage, boolean checkSuccess, AccountInfo account, String code) {
        if (isFinishing()) {
            return;
        }
        if (requestSuccess && checkSuccess) {
            showResetPassword(account, code);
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
            if (resetPwdDialog != null) {
                resetPwdDialog.dismiss();
            }
            if (findPwdDialog != null) {
                findPwdDialog.dismiss();
            }
            // Reopens login filled with the account whose password was just reset, with
            // skipSavedPassword true.
            showLoginDialog(account, true);
        } else {
            Toast.makeText(LoginSdk.getAppContext(), errorMessage + "(" + errorCode + ")", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFacebookResult(boolean loginSuccess, int errorCode, String errorMessage, String accountNumber, String accessToken) {
        if (isFinishing()) {
            return;
        }
        if (loadingText != null) {
            loadingText.hide();
        }
        if (loginSuccess) {
            // The Facebook access token goes in the password position, with uid 0 and login type
            // 1.
            AccountManager.getInstance().loginWithAccount(accountNumber, accessToken, 0, 1);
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
        // Only type-0 accounts show their number, followed by a comma, before the welcome-back
        // text. Other types show the text alone.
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
        // Every result is also passed to AccountManager.handleActivityResult after the default
        // handling.
        AccountManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }
}
