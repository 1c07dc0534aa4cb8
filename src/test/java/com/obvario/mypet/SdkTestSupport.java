/*
 * Test base class shared by the screen tests. One AccountServer runs per test class, on a port
 * read back from it. Before each test, every UrlConfig address points at that server before
 * MainActivity is built. Each activity built through start is kept and torn down after the test,
 * newest first. Robolectric only records startActivityForResult and runs background answers only
 * when its main looper is idled, so the helpers build the requested activities, hand results back
 * and poll until an answer appears.
 */
package com.obvario.mypet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.km.loginplugin.LoginSdk;
import com.km.loginplugin.activity.LoginActivity;
import com.km.loginplugin.util.ApiClient;
import com.km.loginplugin.util.EncryptUtil;
import com.km.loginplugin.util.UrlConfig;
import com.loopj.android.http.RequestParams;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.AccountServer;

/** Starts the account server stand-in, points the SDK at it and runs the game's MainActivity. */
public abstract class SdkTestSupport {

    protected static AccountServer server;
    protected static String serverBase;
    /**
     * Static, so names stay distinct across every test of the class; newAccountName adds a time
     * suffix on top.
     */
    private static int accountCount;

    protected MainActivity main;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 is passed and the port actually used is read back with getPort.
        server = new AccountServer(0);
        serverBase = "http://127.0.0.1:" + server.getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startGame() {
        // These fields are static, so each test sets them again before MainActivity starts,
        // keeping the SDK's first requests on the local server. #TOKEN# and #ID# stay in
        // paymentUrl for the SDK to fill (PaymentJobsTest checks the result).
        UrlConfig.apiBase = serverBase + "/v1/";
        UrlConfig.receiptUrl = serverBase + "/googleplay/getReceipt.php";
        UrlConfig.paymentUrl = serverBase + "/payment/index.php?token=#TOKEN#&uid=#ID#";
        UrlConfig.privacyUrl = serverBase + "/privacy.html";
        main = start(MainActivity.class, null);
    }

    @After
    public void stopGame() {
        main.finish();
        // main was added to the list by start, so it is destroyed here too. Going in reverse
        // destroys activities started later, such as a payment page, before the ones that started
        // them.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).pause().stop().destroy();
        }
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Starts the activity that {@code from} asked for with startActivityForResult. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T startNext(Activity from, Class<T> type) {
        // Each call takes the next recorded request off the queue, so two requests need two calls.
        // The assertion fails when no request was made.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing was started", next);
        return start(type, next.intent);
    }

    /** Hands the result of {@code child} back to the activity that started it. */
    protected static void returnResult(Activity parent, Activity child) {
        ShadowActivity shadow = shadowOf(child);
        // Robolectric finds the request code by matching the child's intent, then calls the
        // parent's onActivityResult with the child's code and result intent.
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    protected static void waitUntil(BooleanSupplier condition) {
        // Polls every 10 ms for up to 15 seconds. Each round idles the main looper, so callbacks
        // that HTTP threads posted run on the test thread before the next check.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next toast and returns its text. */
    protected static String nextToast(int shownBefore) {
        waitUntil(() -> ShadowToast.shownToastCount() > shownBefore);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String string(int id) {
        return LoginSdk.getAppContext().getString(id);
    }

    protected static String newAccountName() {
        // The third call at a nanoTime ending in 5678 gives "player3x5678"; a negative nanoTime
        // would give a minus sign after the x.
        return "player" + (++accountCount) + "x" + (System.nanoTime() % 10000);
    }

    /** Creates an account on the server through the SDK's own ApiClient, outside any screen; returns the answer. */
    protected static String registerOnServer(String account, String password, String email) {
        RequestParams params = new RequestParams();
        params.put("account", account);
        params.put("passwd", EncryptUtil.digest(password, "SHA-1"));
        if (email != null) {
            params.put("email", email);
        }
        params.put("type", 0);
        // A one-element array lets the callback store the answer. String.valueOf turns a null body
        // into "null", so waitUntil still ends.
        final String[] answer = {null};
        ApiClient.request(UrlConfig.apiBase + "user/register", ApiClient.HttpMethod.POST, params,
                (errorCode, body, type, obj) -> answer[0] = String.valueOf(body), 1, null);
        waitUntil(() -> answer[0] != null);
        return answer[0];
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    protected static View latestDialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Clicks the game's login view and starts the LoginActivity it asks for. */
    protected LoginActivity openLogin(int viewId) {
        click(main.getWindow().getDecorView(), viewId);
        return startNext(main, LoginActivity.class);
    }

    /** Logs in through the login dialog and waits for LoginActivity to finish. */
    protected LoginActivity logInThroughDialog(int viewId, String account, String password) {
        LoginActivity login = openLogin(viewId);
        View dialog = latestDialog();
        type(dialog, R.id.account_et, account);
        type(dialog, R.id.pwd_et, "");
        type(dialog, R.id.pwd_et, password);
        click(dialog, R.id.login_btn);
        // Waits until the login request has been answered and LoginActivity has finished itself.
        waitUntil(login::isFinishing);
        return login;
    }
}
