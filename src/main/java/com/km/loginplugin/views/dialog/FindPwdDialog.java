/*
 * Collects an account name and an email to request an email verification code, then submits the
 * code for checking, all through AccountManager. The send-code and next actions both first pass
 * hasInputError, which checks the fields in a fixed order and toasts the first problem it finds. A
 * Handler built in onCreate drives a once-per-second countdown on the send-code label through
 * handleMessage. reset, dismiss and the back key all purge that Handler's queue, so no queued tick
 * keeps running after them. startCountdown is public and needs onCreate to have run, since it uses
 * the handler and the views created there.
 */
package com.km.loginplugin.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvario.mypet.R;
import com.km.loginplugin.LoginSdk;
import com.km.loginplugin.callback.LoginDialogListener;
import com.km.loginplugin.util.AccountManager;
import com.km.loginplugin.util.NetworkUtil;
import com.km.loginplugin.util.ValidateUtil;

/**
 * FindPwdDialog.
 * 找回密码对话框
 */

public class FindPwdDialog extends Dialog implements Handler.Callback, View.OnClickListener {

    private LoginDialogListener callback;
    private Context context;
    private ImageView backButton, nextButton;
    private EditText accountEdit, emailEdit, verifyEdit;
    private TextView sendCodeView;
    /**
     * Created in onCreate with this dialog as its callback. It carries both the countdown Runnable
     * and the what=1 and what=2 label messages.
     */
    private Handler handler;
    /**
     * Seconds left on the send-code label. handleMessage reads it when a tick message is
     * delivered, not when the tick is queued.
     */
    private int countdown;

    public FindPwdDialog(Context context) {
        this(context, R.style.p_dialog);
        this.context = context;
    }

    public FindPwdDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    public void setCallback(LoginDialogListener callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题
        setContentView(R.layout.dialog_game_find_pwd);
        setCanceledOnTouchOutside(false);
        initViews();
        bindListeners();
        handler = new Handler(this);
    }

    /**
     * 善后重置，释放外部对象引用，防止内存泄漏
     */
    public void reset() {
        // Purging with null removes every callback and message. This stops a running countdown
        // part-way and leaves the label showing its last count until clearInputs restores it.
        setCallback(null);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.find_pwd_back);
        accountEdit = findViewById(R.id.account_et);
        emailEdit = findViewById(R.id.email_et);
        verifyEdit = findViewById(R.id.verify_et);
        sendCodeView = findViewById(R.id.send_code_tv);
        nextButton = findViewById(R.id.next_iv);
    }

    /**
     * Besides emptying the fields, restores the send-code label to its idle text, colour and
     * background and reattaches the click listener. This undoes a countdown that reset or dismiss
     * cut off.
     */
    public void clearInputs() {
        if (accountEdit != null) accountEdit.setText("");
        if (emailEdit != null) emailEdit.setText("");
        if (verifyEdit != null) verifyEdit.setText("");
        if (sendCodeView != null) {
            sendCodeView.setText(R.string.p_get_email_code);
            sendCodeView.setTextColor(Color.parseColor("#b73b1a"));
            sendCodeView.setBackgroundResource(R.drawable.login_obtain);
            sendCodeView.setOnClickListener(this);
        }
    }

    /**
     * Sends whatever the fields hold, so callers run hasInputError first. With no network it only
     * shows a toast, using the SDK's application context.
     */
    private void requestCode() {
        if (NetworkUtil.isNetworkAvailable()) {
            AccountManager.getInstance().sendEmailCode(
                    accountEdit.getText().toString(),
                    emailEdit.getText().toString());
        } else {
            Toast.makeText(LoginSdk.getAppContext(),
                    R.string.p_net_is_invalid, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Detaches the click listener, so no new code can be requested until the countdown ends. The
     * Runnable queues a tick message and then decrements before that message is handled, so the
     * first label shown is 90s: 91 sends what=1 and drops to 90, which handleMessage then shows.
     * It reschedules itself each second. The run at 2 shows 1s, and the next run, with countdown
     * at 1, sends what=2 to restore the button, giving 90 visible seconds in all.
     */
    public void startCountdown() {
        sendCodeView.setOnClickListener(null);
        countdown = 91;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (countdown <= 1) {
                    handler.sendEmptyMessage(2);
                } else {
                    handler.sendEmptyMessage(1);
                    countdown--;
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        sendCodeView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Goes through onBackPressed, which purges the handler, and then dismiss.
        if (viewId == R.id.find_pwd_back) {
            onBackPressed();
            dismiss();
        } else if (viewId == R.id.send_code_tv) {
            if (!hasInputError()) requestCode();
        } else if (viewId == R.id.next_iv) {
            // Next also requires the account and email to pass, not just a non-empty code. The
            // code's own format is not checked here.
            if (!hasInputError()) {
                if (TextUtils.isEmpty(verifyEdit.getText().toString())) {
                    Toast.makeText(context, R.string.p_please_input_verify_code, Toast.LENGTH_SHORT).show();
                } else {
                    if (NetworkUtil.isNetworkAvailable()) {
                        AccountManager.getInstance().checkEmailCode(
                                accountEdit.getText().toString(), verifyEdit.getText().toString());
                    } else {
                        Toast.makeText(context, R.string.p_net_is_invalid, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * 校验输入框内容，提示用户
     */
    private boolean hasInputError() {
        boolean hasError;
        // Checks run in this order and only the first failure is toasted: empty account, empty
        // email, account format, then email format. The account must be 6 to 20 ASCII letters or
        // digits, so "abc12" fails on length and "abc_123" fails on the underscore.
        if (TextUtils.isEmpty(accountEdit.getText().toString())) {
            hasError = true;
            Toast.makeText(context, R.string.p_please_input_account, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(emailEdit.getText().toString())) {
            hasError = true;
            Toast.makeText(context, R.string.p_please_input_email, Toast.LENGTH_SHORT).show();
        } else {
            boolean accountValid = ValidateUtil.matches(accountEdit.getText().toString(), "^[a-zA-Z0-9]{6,20}$");
            boolean emailValid = ValidateUtil.isValidEmail(emailEdit.getText().toString());
            if (!accountValid) {
                hasError = true;
                Toast.makeText(context, R.string.p_account_format_error_or, Toast.LENGTH_SHORT).show();
            } else if (!emailValid) {
                hasError = true;
                Toast.makeText(context, R.string.p_email_format_error, Toast.LENGTH_SHORT).show();
            } else {
                hasError = false;
            }
        }
        return hasError;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // what=1 shows the remaining seconds on a light background in white. what=2 restores the
        // idle look and the listener, the same way clearInputs does.
        switch (msg.what) {
            case 1:
                sendCodeView.setText(countdown + "s");
                sendCodeView.setTextColor(LoginSdk.getAppContext().getResources().getColor(R.color.pure_white));
                sendCodeView.setBackgroundColor(LoginSdk.getAppContext().getResources().getColor(R.color.light_color));
                break;
            case 2:
                sendCodeView.setText(R.string.p_get_email_code);
                sendCodeView.setTextColor(Color.parseColor("#b73b1a"));
                sendCodeView.setBackgroundResource(R.drawable.login_obtain);
                sendCodeView.setOnClickListener(this);
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run after this one.
        return false;
    }

}
