/*
 * Robolectric tests that play through the login SDK as a player would. Each test opens
 * LoginActivity from a MainActivity button, types and clicks in the SDK dialogs, then checks the
 * toasts, the activity's result, LoginSdk's user id and token, and the rows AccountDao saved.
 * Logins finish asynchronously, so tests wait with waitUntil for the activity to finish. Toast
 * checks take ShadowToast.shownToastCount() before an action and pass it to nextToast, so a toast
 * from an earlier step can't satisfy the check.
 */
package com.obvario.mypet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.login.LoginManager;
import com.km.loginplugin.LoginSdk;
import com.km.loginplugin.activity.BaseWebViewActivity;
import com.km.loginplugin.activity.LoginActivity;
import com.km.loginplugin.db.AccountDao;
import com.km.loginplugin.model.AccountInfo;
import com.km.loginplugin.util.EncryptUtil;
import com.km.loginplugin.util.KMSDK;
import com.km.loginplugin.util.UrlConfig;
import com.km.loginplugin.views.dialog.LoginDialog;
import com.km.loginplugin.views.dialog.RegisterDialog;
import com.km.loginplugin.views.dialog.ResetPwdDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends SdkTestSupport {

    @Test
    public void loginSavesTheAccountAndReturnsUidAndTokenToTheGame() {
        // The account exists on the server first, so only the dialog login is under test.
        String name = newAccountName();
        registerOnServer(name, "secret12", null);

        LoginActivity login = logInThroughDialog(R.id.login_tv, name, "secret12");

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Intent result = shadowOf(login).getResultIntent();
        int uid = result.getIntExtra(KMSDK.EXTRA_DATA_USER_ID, 0);
        // 0 is the logged-out value, as the logout test shows, so a positive uid proves a login
        // happened.
        assertTrue(uid > 0);
        assertEquals(uid, LoginSdk.getUserId());
        assertEquals(LoginSdk.getUserToken(), result.getStringExtra(KMSDK.EXTRA_DATA_USER_TOKEN));
        AccountInfo saved = AccountDao.getInstance().getAccountByNumber(name);
        assertEquals(uid, saved.uid);
        // The saved password is the lowercase SHA-1 hex of what was typed, not the plain text.
        assertEquals(EncryptUtil.digest("secret12", "SHA-1"), saved.password);
        // Passing the result to main runs MainActivity.onActivityResult, which toasts "uid <id>,
        // token <token>".
        returnResult(main, login);
        assertEquals("uid " + uid + ", token " + LoginSdk.getUserToken(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void valueWithAnAmpersandIsSignedAndSent() {
        // The e-mail holds '&', which separates fields in form-encoded bodies, so it must be
        // encoded before signing and sending; a uid field in the answer shows the server accepted
        // it.
        String answer = registerOnServer(newAccountName(), "secret12", "tom&jerry@mail.test");
        assertTrue(answer, answer.contains("\"uid\""));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndTheDialogComesBackFilled() {
        String name = newAccountName();
        registerOnServer(name, "secret12", null);
        LoginActivity login = openLogin(R.id.login_tv);
        // Kept so the test can check that this same dialog is still showing after the failure.
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(latestDialog(), R.id.account_et, name);
        type(latestDialog(), R.id.pwd_et, "wrong123");
        int toasts = ShadowToast.shownToastCount();
        click(latestDialog(), R.id.login_btn);

        // The server's message is shown with its code in parentheses.
        assertEquals("Wrong account or password(1004)", nextToast(toasts));
        assertTrue(dialog.isShowing());
        assertEquals(name, text(latestDialog(), R.id.account_et));
        assertFalse(login.isFinishing());
        // A failed login leaves no user id in the session.
        assertEquals(0, LoginSdk.getUserId());
    }

    @Test
    public void secondLoginLogsTheLastAccountInWithoutTheDialog() {
        String name = newAccountName();
        registerOnServer(name, "secret12", null);
        logInThroughDialog(R.id.login_tv, name, "secret12");
        int uid = LoginSdk.getUserId();
        // Clearing the uid forces a new login while the account stays saved in AccountDao.
        LoginSdk.setUserId(0);
        // Counted before reopening; an unchanged count afterwards proves the login ran without
        // showing a dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();

        LoginActivity again = openLogin(R.id.login_tv);
        waitUntil(again::isFinishing);

        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(uid, LoginSdk.getUserId());
    }

    @Test
    public void savedAccountsArePickedWithTheirDigestOrDeleted() {
        String first = newAccountName();
        String second = newAccountName();
        registerOnServer(first, "secret12", null);
        registerOnServer(second, "secret34", null);
        logInThroughDialog(R.id.login_tv, first, "secret12");
        int firstUid = LoginSdk.getUserId();
        // The second account logs in through the logout button, which first ends the first
        // account's session.
        logInThroughDialog(R.id.logout_tv, second, "secret34");

        LoginActivity login = openLogin(R.id.logout_tv);
        View dialog = latestDialog();
        click(dialog, R.id.account_pull_rl);
        // Idling the main looper lets the list open and lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // The account logged in last is listed first.
        assertEquals(second, text(list.getChildAt(0), R.id.account_number));

        // Tapping a row's close area deletes that account from AccountDao and the list at once.
        click(list.getChildAt(0), R.id.account_close_rl);
        assertNull(AccountDao.getInstance().getAccountByNumber(second));
        assertEquals(1, list.getAdapter().getItemCount());

        click(dialog, R.id.account_pull_rl);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the remaining row fills the dialog with that account.
        click(list.getChildAt(0), R.id.account_item);
        assertEquals(first, text(dialog, R.id.account_et));
        assertEquals("iNuqXa", text(dialog, R.id.pwd_et));
        // Logging in without typing a password still gives the first account's uid, so the saved
        // account supplies it.
        click(dialog, R.id.login_btn);
        waitUntil(login::isFinishing);
        assertEquals(firstUid, LoginSdk.getUserId());
    }

    @Test
    public void registerCreatesTheAccountAndLogsItIn() {
        LoginActivity login = openLogin(R.id.login_tv);
        Dialog loginDialog = ShadowDialog.getLatestDialog();
        // The register button opens a RegisterDialog, which becomes the latest dialog.
        click(latestDialog(), R.id.register_btn);
        Dialog register = ShadowDialog.getLatestDialog();
        assertTrue(register instanceof RegisterDialog);

        // The protocol link opens the privacy page in BaseWebViewActivity, passing the URL in the
        // base_webview_url extra.
        click(latestDialog(), R.id.protocol_tv);
        Intent privacy = shadowOf(login).getNextStartedActivity();
        assertEquals(BaseWebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals(UrlConfig.privacyUrl, privacy.getStringExtra("base_webview_url"));

        String name = newAccountName();
        type(latestDialog(), R.id.account_et, name);
        type(latestDialog(), R.id.pwd_et, "secret12");
        type(latestDialog(), R.id.email_et, name + "@mail.test");
        click(latestDialog(), R.id.register_iv);
        waitUntil(login::isFinishing);

        // A successful register closes both dialogs and leaves the new account logged in.
        assertTrue(ShadowToast.showedToast(string(R.string.p_register_success)));
        assertFalse(register.isShowing());
        assertFalse(loginDialog.isShowing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(AccountDao.getInstance().getAccountByNumber(name).uid, LoginSdk.getUserId());
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() {
        String name = newAccountName();
        registerOnServer(name, "secret12", name + "@mail.test");
        LoginActivity login = openLogin(R.id.login_tv);
        click(latestDialog(), R.id.forget_pwd_tv);
        type(latestDialog(), R.id.account_et, name);
        type(latestDialog(), R.id.email_et, name + "@mail.test");

        // The server prints the mailed code to System.out in this process, so output is captured
        // here to read it.
        ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(serverOutput, true));
        int toasts = ShadowToast.shownToastCount();
        try {
            click(latestDialog(), R.id.send_code_tv);
            assertEquals(string(R.string.p_send_verify_success), nextToast(toasts));
        } finally {
            // Restored in finally so later output still prints if an assertion above fails.
            System.setOut(out);
        }
        // Sending starts a countdown on the button, beginning at 90 seconds.
        assertEquals("90s", text(latestDialog(), R.id.send_code_tv));
        // Takes the digits after the account name, e.g. "e-mail code for player1: 123456" gives
        // 123456.
        Matcher code = Pattern.compile("e-mail code for " + name + ": (\\d+)").matcher(serverOutput.toString());
        assertTrue(code.find());

        // A wrong code is refused with the code 1008 message and the dialog stays open, so the
        // right code can be tried next.
        type(latestDialog(), R.id.verify_et, "000000");
        toasts = ShadowToast.shownToastCount();
        click(latestDialog(), R.id.next_iv);
        assertEquals("Wrong or expired code(1008)", nextToast(toasts));
        type(latestDialog(), R.id.verify_et, code.group(1));
        click(latestDialog(), R.id.next_iv);
        // The move to ResetPwdDialog waits for the server's answer, hence waitUntil.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ResetPwdDialog);
        type(latestDialog(), R.id.input_pwd_et, "newpass1");
        type(latestDialog(), R.id.sure_pwd_et, "newpass1");
        toasts = ShadowToast.shownToastCount();
        click(latestDialog(), R.id.complete_iv);

        assertEquals(string(R.string.p_reset_pwd_success), nextToast(toasts));
        // After the reset, the login dialog returns with the account name already typed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertEquals(name, text(latestDialog(), R.id.account_et));
        type(latestDialog(), R.id.pwd_et, "newpass1");
        click(latestDialog(), R.id.login_btn);
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void logoutClearsTheSessionAndShowsTheDialog() {
        String name = newAccountName();
        registerOnServer(name, "secret12", null);
        logInThroughDialog(R.id.login_tv, name, "secret12");

        // The logout button ends the session before showing the dialog.
        LoginActivity login = openLogin(R.id.logout_tv);

        assertEquals(0, LoginSdk.getUserId());
        assertNull(LoginSdk.getUserToken());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(name, text(latestDialog(), R.id.account_et));
        // Idling lets queued work run; the activity stays open with the dialog rather than logging
        // in again.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());
    }

    @Test
    public void facebookSignInLogsInAndLaterLogsInByItself() {
        LoginActivity login = openLogin(R.id.login_tv);
        click(latestDialog(), R.id.fb_btn);
        // The Facebook button starts a sign-in activity for a result, which the test answers
        // directly.
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, signIn.intent.getAction());
        // nanoTime gives this run a Facebook id that no earlier test saved.
        String fbId = "fb" + System.nanoTime();
        Intent answer = new Intent().putExtra(LoginManager.EXTRA_USER_ID, fbId)
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token-1");
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, answer);
        waitUntil(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        AccountInfo saved = AccountDao.getInstance().getAccountByNumber(fbId);
        // loginType 2 marks a Facebook account, and its password column holds the session token,
        // not a digest.
        assertEquals(2, saved.loginType);
        assertEquals(LoginSdk.getUserId(), saved.uid);
        assertEquals(LoginSdk.getUserToken(), saved.password);

        // With both uid and token cleared, the next login can restore them only from the saved
        // Facebook row.
        LoginSdk.setUserId(0);
        LoginSdk.setUserToken(null);
        LoginActivity again = openLogin(R.id.login_tv);
        waitUntil(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(saved.uid, LoginSdk.getUserId());
        assertEquals(saved.password, LoginSdk.getUserToken());
    }

    @Test
    public void cancelledFacebookSignInShowsItsErrorAndTheDialogComesBack() {
        LoginActivity login = openLogin(R.id.login_tv);
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(latestDialog(), R.id.fb_btn);
        // The login dialog is hidden while the sign-in activity runs.
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        int toasts = ShadowToast.shownToastCount();

        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);

        // The error is shown with a code in parentheses, like the server's errors.
        assertEquals("Canceled(1712131855)", nextToast(toasts));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void expiredSavedTokenFallsBackToTheLastPasswordAccount() {
        AccountInfo passwordAccount = new AccountInfo();
        passwordAccount.number = newAccountName();
        passwordAccount.password = EncryptUtil.digest("secret12", "SHA-1");
        passwordAccount.uid = 7001;
        // Timestamps 1000 and 2000 make the Facebook row the newer one, so it is tried first when
        // login opens.
        passwordAccount.loginTimestamp = 1000;
        AccountDao.getInstance().saveAccount(passwordAccount);
        AccountInfo facebook = new AccountInfo();
        facebook.number = "fb-expired";
        // The server refuses this token, answering with the code 1006 message.
        facebook.password = "expired-token";
        facebook.uid = 7002;
        facebook.loginType = 2;
        facebook.loginTimestamp = 2000;
        AccountDao.getInstance().saveAccount(facebook);
        int toasts = ShadowToast.shownToastCount();

        openLogin(R.id.login_tv);

        assertEquals("The login has expired, please log in again(1006)", nextToast(toasts));
        // After the refusal, the dialog is filled from the older password account instead.
        assertEquals(passwordAccount.number, text(latestDialog(), R.id.account_et));
        assertEquals("iNuqXa", text(latestDialog(), R.id.pwd_et));
    }

    @Test
    public void dialogChecksShowTheirToastsAndSendNothing() throws InterruptedException {
        LoginActivity login = openLogin(R.id.login_tv);
        View dialog = latestDialog();
        // Each step below fails a local check, so each toast appears before anything is sent.
        click(dialog, R.id.login_btn);
        assertEquals(string(R.string.p_account_format_error_or), ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.account_et, "player1");
        // "a b" has a space and only three characters, so it fails the password format.
        type(dialog, R.id.pwd_et, "a b");
        click(dialog, R.id.login_btn);
        assertEquals(string(R.string.p_pwd_format_error), ShadowToast.getTextOfLatestToast());

        click(dialog, R.id.register_btn);
        View register = latestDialog();
        click(register, R.id.register_iv);
        assertEquals(string(R.string.p_please_input_account), ShadowToast.getTextOfLatestToast());
        // An account name of letters only is refused by the register dialog.
        type(register, R.id.account_et, "lettersonly");
        type(register, R.id.pwd_et, "secret12");
        click(register, R.id.register_iv);
        assertEquals(string(R.string.p_account_format_error), ShadowToast.getTextOfLatestToast());
        type(register, R.id.account_et, "player1");
        type(register, R.id.email_et, "not-an-address");
        click(register, R.id.register_iv);
        assertEquals(string(R.string.p_email_format_error), ShadowToast.getTextOfLatestToast());
        // Each back button returns to the login dialog held in dialog, which later steps type into
        // again.
        click(register, R.id.register_back);

        click(dialog, R.id.forget_pwd_tv);
        View find = latestDialog();
        type(find, R.id.account_et, "player1");
        click(find, R.id.send_code_tv);
        assertEquals(string(R.string.p_please_input_email), ShadowToast.getTextOfLatestToast());
        type(find, R.id.email_et, "player1@mail.test");
        click(find, R.id.next_iv);
        assertEquals(string(R.string.p_please_input_verify_code), ShadowToast.getTextOfLatestToast());
        click(find, R.id.find_pwd_back);

        AccountInfo account = new AccountInfo();
        account.number = "player1";
        // Calling showResetPassword directly reaches the reset dialog without a mailed code; the
        // two passwords differ, so only the mismatch toast appears.
        login.showResetPassword(account, "123456");
        View reset = latestDialog();
        type(reset, R.id.input_pwd_et, "newpass1");
        type(reset, R.id.sure_pwd_et, "newpass2");
        click(reset, R.id.complete_iv);
        assertEquals(string(R.string.p_pwd_are_different), ShadowToast.getTextOfLatestToast());
        click(reset, R.id.reset_pwd_back);

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, login stops at the no-network toast.
        shadowOf(network).setActiveNetworkInfo(null);
        type(dialog, R.id.pwd_et, "secret12");
        click(dialog, R.id.login_btn);
        assertEquals(string(R.string.p_net_is_invalid), ShadowToast.getTextOfLatestToast());

        int toasts = ShadowToast.shownToastCount();
        // Waiting and idling give any late answer time to arrive; an unchanged toast count, an
        // open activity and uid 0 show no login went out.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(login.isFinishing());
        assertEquals(0, LoginSdk.getUserId());
    }
}
