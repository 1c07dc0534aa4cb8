/*
 * Lets a user sign in with an account and password, pick or delete one of the accounts stored by
 * AccountDao, or switch to Facebook login, password recovery or registration. The stored accounts
 * fill a RecyclerView drop-down whose height loadAccounts sets from the item count. Choosing a
 * saved account that has a password puts a fixed placeholder string in the password field and sets
 * autoFilled. Login then sends the stored password value instead of hashing the field. A
 * TextWatcher wipes the field and clears autoFilled as soon as that placeholder is edited. Sign-in
 * and Facebook login dismiss the dialog before calling AccountManager, while recovery and
 * registration are handed to the listener.
 */
package com.km.loginplugin.views.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvario.mypet.R;
import com.km.loginplugin.account.AccountAdapter;
import com.km.loginplugin.callback.AccountItemListener;
import com.km.loginplugin.callback.LoginDialogListener;
import com.km.loginplugin.db.AccountDao;
import com.km.loginplugin.model.AccountInfo;
import com.km.loginplugin.util.AccountManager;
import com.km.loginplugin.util.DensityUtil;
import com.km.loginplugin.util.EncryptUtil;
import com.km.loginplugin.util.NetworkUtil;
import com.km.loginplugin.util.ValidateUtil;

import java.util.ArrayList;

/**
 * LoginDialog.
 * 登录对话框
 */

public class LoginDialog extends Dialog implements View.OnClickListener, AccountItemListener {

    private LoginDialogListener listener;
    private Activity activity;
    private ImageView backButton, pullIcon, loginButton, fbButton, registerButton;
    private RelativeLayout pullLayout;
    private EditText accountEdit, pwdEdit;
    private RecyclerView accountList;
    private ArrayList<AccountInfo> accounts;
    private AccountAdapter accountAdapter;
    private TextView forgetPwdView;
    /**
     * expanded mirrors the drop-down toggle. autoFilled means the password field holds the
     * placeholder, and selectedAccount's stored password is what login will send.
     */
    private boolean expanded, autoFilled;
    private AccountInfo selectedAccount;

    public LoginDialog(Activity activity) {
        this(activity, R.style.p_dialog);
        this.activity = activity;
    }

    public LoginDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        this.activity = activity;
    }

    public void setCallback(LoginDialogListener callback) {
        this.listener = callback;
    }

    /**
     * Needs onCreate to have run, since it writes to the edit texts. With skipSavedPassword false,
     * the placeholder is shown and the stored password will be sent. With true, the field is
     * emptied when the account has no password and otherwise keeps whatever is already typed. In
     * every case the cursor ends up at the end of the password field.
     */
    public void fillAccount(AccountInfo account, boolean skipSavedPassword) {
        if (account == null) return;
        selectedAccount = account;
        accountEdit.setText(selectedAccount.number);
        autoFilled = !skipSavedPassword;
        pwdEdit.setText(autoFilled ? "iNuqXa" : TextUtils.isEmpty(account.password) ? "" : pwdEdit.getText());
        pwdEdit.requestFocus();
        pwdEdit.setSelection(pwdEdit.getText().length());
    }

    /**
     * Re-reads the account list from the database. Like fillAccount, it needs the views built in
     * onCreate.
     */
    public void refreshAccounts() {
        loadAccounts();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_game_login);
        setCanceledOnTouchOutside(false);
        initViews();
        bindListeners();
    }

    public void reset() {
        setCallback(null);
    }

    @Override
    public void onBackPressed() {
        // The back key does not close this dialog
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void initViews() {
        backButton = findViewById(R.id.login_back);
        pullIcon = findViewById(R.id.account_pull_iv);
        pullLayout = findViewById(R.id.account_pull_rl);
        accountEdit = findViewById(R.id.account_et);
        pwdEdit = findViewById(R.id.pwd_et);
        forgetPwdView = findViewById(R.id.forget_pwd_tv);
        loginButton = findViewById(R.id.login_btn);
        fbButton = findViewById(R.id.fb_btn);
        registerButton = findViewById(R.id.register_btn);
        accountList = findViewById(R.id.recycler_view);
        // No item animator and a fixed size, since loadAccounts sets the list height itself from
        // the item count.
        accountList.setItemAnimator(null);
        accountList.setHasFixedSize(true);
        accountList.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter holds this same list object, so loadAccounts refills it in place instead of
        // replacing it.
        accounts = new ArrayList<>();
        accountAdapter = new AccountAdapter(activity, accounts);
        accountAdapter.setListener(this);
        accountList.setAdapter(accountAdapter);
        loadAccounts();
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        pullLayout.setOnClickListener(this);
        forgetPwdView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        fbButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        // Tapping the account field closes an open drop-down and resets the arrow icon.
        accountEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accountList == null) return;
                if (accountList.getVisibility() == View.VISIBLE) {
                    accountList.setVisibility(View.GONE);
                    pullIcon.setSelected(false);
                }
            }
        });
        pwdEdit.addTextChangedListener(new TextWatcher() {
            // Set before each change, so afterTextChanged can tell that an edit started from the
            // placeholder.
            boolean wasPlaceholder;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                wasPlaceholder = "iNuqXa".equals(s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the placeholder, such as typing one character after it, wipes the
                // whole field so the user starts a fresh password. The delete re-enters this
                // watcher, but beforeTextChanged then sees text that is not the placeholder, so
                // nothing more happens.
                if (wasPlaceholder && !"iNuqXa".equals(s.toString())) {
                    s.delete(0, pwdEdit.getText().length());
                    autoFilled = false;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.login_back) {
            // Routes to onBackPressed, so the back arrow does exactly what the back key does in
            // this dialog.
            onBackPressed();
        } else if (viewId == R.id.account_pull_rl) {
            // The flag and arrow flip on every tap, but the list is shown only when at least one
            // stored account exists.
            expanded = !expanded;
            pullIcon.setSelected(expanded);
            if (accountList != null && accounts.size() > 0) {
                accountList.setVisibility(expanded ? View.VISIBLE : View.GONE);
            }
        } else if (viewId == R.id.forget_pwd_tv) {
            if (listener != null) {
                listener.onFindPassword(null);
            }
        } else if (viewId == R.id.login_btn) {
            // The account must be 6 to 20 ASCII letters or digits. The password format check is
            // skipped while autoFilled, because the field then holds the placeholder, not a typed
            // password.
            if (!ValidateUtil.matches(accountEdit.getText().toString(), "^[a-zA-Z0-9]{6,20}$")) {
                Toast.makeText(activity, R.string.p_account_format_error_or, Toast.LENGTH_SHORT).show();
            } else if (!autoFilled && !ValidateUtil.isValidPassword(pwdEdit.getText().toString())) {
                Toast.makeText(activity, R.string.p_pwd_format_error, Toast.LENGTH_SHORT).show();
            } else {
                if (NetworkUtil.isNetworkAvailable()) {
                    // A typed password is trimmed and digested with SHA-1 by EncryptUtil. An
                    // auto-filled login sends selectedAccount.password unchanged.
                    String password = autoFilled ? selectedAccount.password :
                            EncryptUtil.digest(pwdEdit.getText().toString().trim(), "SHA-1");
                    //加密后的密码
                    dismiss();
                    // Runs after dismiss, so the dialog is already closed when the login request
                    // starts.
                    AccountManager.getInstance().loginWithAccount(
                            accountEdit.getText().toString(), password, 0, 0);
                } else {
                    Toast.makeText(activity, R.string.p_net_is_invalid, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (viewId == R.id.fb_btn) {
            dismiss();
            AccountManager.getInstance().startFacebookLogin(activity);
        } else if (viewId == R.id.register_btn) {
            if (listener != null) {
                listener.onRegister(null);
            }
        }
    }

    /**
     * position indexes the current accounts list. Picking a row fills the fields the way
     * fillAccount does. The close control deletes the account from the database, clearing the
     * fields first if it was the selected one, then reloads and collapses the list.
     */
    @Override
    public void onItemClick(int id, int position) {
        AccountInfo account = accounts.get(position);
        if (id == R.id.account_item) {
            selectedAccount = account;
            accountList.setVisibility(View.GONE);
            pullIcon.setSelected(false);
            accountEdit.setText(selectedAccount.number);
            // Only accounts with a saved password get the placeholder. Other accounts leave the
            // password field empty for typing.
            autoFilled = !TextUtils.isEmpty(selectedAccount.password);
            pwdEdit.setText(autoFilled ? "iNuqXa" : "");
            pwdEdit.requestFocus();
            pwdEdit.setSelection(pwdEdit.getText().length());
        } else if (id == R.id.account_close_rl) {
            // Relies on AccountInfo.equals to recognise the account currently shown in the fields.
            if (account.equals(selectedAccount)) {
                accountEdit.setText("");
                pwdEdit.setText("");
                autoFilled = false;
            }
            AccountDao.getInstance().deleteAccount(account);
            loadAccounts();
            accountList.setVisibility(View.GONE);
            pullIcon.setSelected(false);
        }
    }

    /**
     * 获取数据库中的帐号，如果有账号显示下拉列表
     */
    private void loadAccounts() {
        accounts.clear();
        // Only accounts of login type 5 are listed. The list is refilled in place so the adapter
        // sees the new contents.
        accounts.addAll(AccountDao.getInstance().getAccountsByLoginType(5));
        int size = accounts.size();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) accountList.getLayoutParams();
        // The arrow is made visible first and hidden again only when the list is empty, so it
        // comes back once accounts exist.
        pullIcon.setVisibility(View.VISIBLE);
        if (size == 0) {
            accountList.setVisibility(View.GONE);
            pullIcon.setVisibility(View.GONE);
        } else {
            // Each row gets 34.88 dp converted to pixels, so three accounts make the list three
            // row heights tall. Visibility is left unchanged here.
            params.height = size * DensityUtil.dpToPx(34.88f);
            accountList.setLayoutParams(params);
            accountAdapter.notifyDataSetChanged();
        }
    }
}
