/*
 * Takes a new password twice and submits it, with an account number and a code, through
 * AccountManager.resetPassword. The account and code come only from setAccount and setCode, so
 * these must be called before the complete button is tapped. Field checks run in order and toast
 * the first failure. Once they pass and the network is up, the request is sent only if a non-empty
 * code and an account are set; otherwise nothing happens.
 */
package com.km.loginplugin.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvario.mypet.R;
import com.km.loginplugin.callback.LoginDialogListener;
import com.km.loginplugin.model.AccountInfo;
import com.km.loginplugin.util.AccountManager;
import com.km.loginplugin.util.EncryptUtil;
import com.km.loginplugin.util.NetworkUtil;
import com.km.loginplugin.util.ValidateUtil;

/**
 * ResetPwdDialog.
 * 重置密码对话框
 */

public class ResetPwdDialog extends Dialog implements View.OnClickListener {

    private LoginDialogListener listener;
    /**
     * Supplies the account number for the reset request. If it is null, the request is not sent
     * and no message is shown.
     */
    private AccountInfo account;
    private Context context;
    private ImageView backButton, completeButton;
    private EditText pwdEdit, confirmEdit;
    /**
     * Sent with the reset request. If it is null or empty, the request is not sent and no message
     * is shown.
     */
    private String code;

    public ResetPwdDialog(Context context) {
        this(context, R.style.p_dialog);
        this.context = context;
    }

    public ResetPwdDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    public void setListener(LoginDialogListener listener) {
        this.listener = listener;
    }

    public void setAccount(AccountInfo account) {
        this.account = account;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_game_reset_pwd);
        setCanceledOnTouchOutside(false);
        initViews();
        bindListeners();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Only drops the listener. The account and code stay set until they are replaced.
     */
    public void reset() {
        setListener(null);
    }

    private void initViews() {
        backButton = findViewById(R.id.reset_pwd_back);
        pwdEdit = findViewById(R.id.input_pwd_et);
        confirmEdit = findViewById(R.id.sure_pwd_et);
        completeButton = findViewById(R.id.complete_iv);
    }

    /**
     * Clears only the two password fields. The account and code are kept.
     */
    public void clearInputs() {
        if (pwdEdit != null) pwdEdit.setText("");
        if (confirmEdit != null) confirmEdit.setText("");
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.reset_pwd_back) {
            dismiss();
        } else if (viewId == R.id.complete_iv) {
            // Order of checks: new password empty, confirmation empty, new password format, then
            // mismatch. Only the first failure is toasted.
            if (TextUtils.isEmpty(pwdEdit.getText().toString())) {
                Toast.makeText(context, R.string.p_please_input_new_pwd, Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(confirmEdit.getText().toString())) {
                Toast.makeText(context, R.string.p_please_sure_pwd, Toast.LENGTH_SHORT).show();
            } else if (!ValidateUtil.isValidPassword(pwdEdit.getText().toString())) {
                Toast.makeText(context, R.string.p_pwd_format_error, Toast.LENGTH_SHORT).show();
            } else if (!pwdEdit.getText().toString().equals(confirmEdit.getText().toString())) {
                Toast.makeText(context, R.string.p_pwd_are_different, Toast.LENGTH_SHORT).show();
            } else {
                if (NetworkUtil.isNetworkAvailable()) {
                    if (!TextUtils.isEmpty(code) && account != null && !TextUtils.isEmpty(confirmEdit.getText())) {
                        // Digests the confirmation field, which equals the new password at this
                        // point, after trimming it.
                        String password = EncryptUtil.digest(confirmEdit.getText().toString().trim(), "SHA-1");
                        AccountManager.getInstance().resetPassword(account.number, password, code);
                    }
                } else {
                    Toast.makeText(context, R.string.p_net_is_invalid, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
