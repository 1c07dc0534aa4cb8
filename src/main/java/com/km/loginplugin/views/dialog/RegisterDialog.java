/*
 * Collects an account name, a password and an optional email and submits them to
 * AccountManager.register. A tappable agreement line opens a web page. initViews builds that line
 * from two string resources: the first in white and the second, parsed as HTML, in yellow. A
 * register tap checks in turn for an empty account and password, then the formats in
 * validateInput, then network availability, and toasts the first failure. The password is sent
 * only as a SHA-1 digest of the trimmed input, and an empty email is sent as null.
 */
package com.km.loginplugin.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvario.mypet.R;
import com.km.loginplugin.activity.BaseWebViewActivity;
import com.km.loginplugin.callback.LoginDialogListener;
import com.km.loginplugin.util.AccountManager;
import com.km.loginplugin.util.EncryptUtil;
import com.km.loginplugin.util.NetworkUtil;
import com.km.loginplugin.util.UrlConfig;
import com.km.loginplugin.util.ValidateUtil;

/**
 * RegisterDialog.
 * 帐号注册对话框
 */

public class RegisterDialog extends Dialog implements View.OnClickListener {

    private LoginDialogListener listener;
    private Context context;
    private ImageView backButton, registerButton;
    private EditText accountEdit, pwdEdit, emailEdit;
    private TextView protocolView;
    /**
     * Opaque yellow ARGB colour for the HTML part of the agreement line.
     */
    private ForegroundColorSpan yellowSpan = new ForegroundColorSpan(0xFFFFE553);
    private ForegroundColorSpan whiteSpan = new ForegroundColorSpan(Color.WHITE);

    public RegisterDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    public RegisterDialog(Context context) {
        this(context, R.style.p_dialog);
        this.context = context;
    }

    public void setCallback(LoginDialogListener callback) {
        this.listener = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_game_register);
        setCanceledOnTouchOutside(false);
        initViews();
        bindListeners();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void reset() {
        setCallback(null);
    }

    private void initViews() {
        backButton = findViewById(R.id.register_back);
        accountEdit = findViewById(R.id.account_et);
        pwdEdit = findViewById(R.id.pwd_et);
        emailEdit = findViewById(R.id.email_et);
        registerButton = findViewById(R.id.register_iv);
        protocolView = findViewById(R.id.protocol_tv);
        SpannableStringBuilder html = new SpannableStringBuilder();
        String tip = getContext().getString(R.string.p_protocol_tip_1);
        String tv_privacy_policy_content = getContext().getString(R.string.p_protocol_tip_2);
        // tipLength marks where the white span ends and the yellow one begins. The yellow span
        // runs to the end of the HTML text appended after the tip.
        int tipLength = tip.length();
        html.append(tip);
        html.setSpan(whiteSpan, 0, tipLength, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        html.append(Html.fromHtml(tv_privacy_policy_content));
        html.setSpan(yellowSpan, tipLength, html.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        protocolView.setText(html);
    }

    public void clearInputs() {
        if (accountEdit != null) accountEdit.setText("");
        if (pwdEdit != null) pwdEdit.setText("");
        if (emailEdit != null) emailEdit.setText("");
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        protocolView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.register_back) {
            dismiss();
        } else if (viewId == R.id.protocol_tv) {
            // Opens BaseWebViewActivity with UrlConfig.privacyUrl under the base_webview_url extra
            // key.
            Intent intent = new Intent(context, BaseWebViewActivity.class);
            intent.putExtra("base_webview_url", UrlConfig.privacyUrl);
            context.startActivity(intent);
        } else if (viewId == R.id.register_iv) {
            // Emptiness is checked before validateInput, so these cases get their own messages
            // instead of a format error.
            if (TextUtils.isEmpty(accountEdit.getText().toString())) {
                Toast.makeText(context, R.string.p_please_input_account, Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(pwdEdit.getText().toString())) {
                Toast.makeText(context, R.string.p_please_input_pwd, Toast.LENGTH_SHORT).show();
            } else if (validateInput()) {
                if (NetworkUtil.isNetworkAvailable()) {
                    String account = accountEdit.getText().toString();
                    // Only the SHA-1 digest of the trimmed password is sent. The account name and
                    // email are sent untrimmed.
                    String password = EncryptUtil.digest(pwdEdit.getText().toString().trim(), "SHA-1");
                    String email = emailEdit.getText().toString();
                    email = TextUtils.isEmpty(email) ? null : email;//邮箱可以为空
                    AccountManager.getInstance().register(account, password, email);
                } else {
                    Toast.makeText(context, R.string.p_net_is_invalid, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * 校验输入框内容，提示用户
     */
    private boolean validateInput() {
        // The account must be 6 to 20 ASCII letters and digits and must not be all of one kind:
        // "abcdef" and "123456" fail, while "abc123" passes. This is stricter than the login
        // dialog's check, which accepts names made only of letters or only of digits.
        boolean accountValid = ValidateUtil.matches(accountEdit.getText().toString(), "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$");
        boolean pwdValid = ValidateUtil.isValidPassword(pwdEdit.getText().toString());
        boolean emailValid = ValidateUtil.isValidEmail(emailEdit.getText().toString());
        if (!accountValid) {
            Toast.makeText(context, R.string.p_account_format_error, Toast.LENGTH_SHORT).show();
        } else if (!pwdValid) {
            Toast.makeText(context, R.string.p_pwd_format_error, Toast.LENGTH_SHORT).show();
        } else if (!TextUtils.isEmpty(emailEdit.getText().toString()) && !emailValid) {
            Toast.makeText(context, R.string.p_email_format_error, Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }
}
