/*
 * Checks two static switches of KMSDK. setDebug rewrites UrlConfig's addresses to the test hosts
 * over http and back to the live hosts over https. release closes the account and transaction
 * databases and clears the user id and token, while rows saved before it stay readable once the
 * same id is set again. After each test, debug is turned off and the SDK released, because
 * UrlConfig and LoginSdk are static and would otherwise carry into the next test.
 */
package com.obvario.mypet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.km.loginplugin.LoginSdk;
import com.km.loginplugin.db.AccountDao;
import com.km.loginplugin.db.DatabaseManager;
import com.km.loginplugin.db.TransactionDao;
import com.km.loginplugin.model.AccountInfo;
import com.km.loginplugin.model.PurchaseOrder;
import com.km.loginplugin.util.KMSDK;
import com.km.loginplugin.util.UrlConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KMSDKTest {

    @After
    public void release() {
        KMSDK.setDebug(false);
        KMSDK.release();
        LoginSdk.setUserId(0);
    }

    @Test
    public void debugSwitchesToTheTestHostsOverHttpAndBack() {
        KMSDK.setDebug(true);
        assertEquals("http://t.game.sdk-test.example/v1/", UrlConfig.apiBase);
        // Only the start of paymentUrl is pinned down; the rest of it is not checked.
        assertTrue(UrlConfig.paymentUrl.startsWith("http://t.pay.sdk-host.example/payment/"));
        assertEquals("http://t.pay.sdk-host.example/googleplay/getReceipt.php", UrlConfig.receiptUrl);

        KMSDK.setDebug(false);
        assertEquals("https://game.sdk-host.example/v1/", UrlConfig.apiBase);
        assertTrue(UrlConfig.paymentUrl.startsWith("https://pay.sdk-host.example/payment/"));
        assertEquals("https://pay.sdk-host.example/googleplay/getReceipt.php", UrlConfig.receiptUrl);
    }

    @Test
    public void releaseEndsTheSessionAndClosesTheDatabasesThatTheNextLoginOpensAfresh() {
        KMSDK.init(RuntimeEnvironment.getApplication());
        LoginSdk.setUserId(42);
        LoginSdk.setUserToken("token42");
        AccountInfo account = new AccountInfo();
        account.number = "player42";
        account.uid = 42;
        AccountDao.getInstance().saveAccount(account);
        PurchaseOrder order = new PurchaseOrder();
        order.setOrderId("order42");
        order.setCompleteStatus(2);
        TransactionDao.getInstance().insertTransaction(order);
        // Both handles are taken before release so that the very objects the DAOs wrote through
        // can be checked as closed afterwards.
        SQLiteDatabase accounts = DatabaseManager.getInstance().getAccountDatabase();
        SQLiteDatabase transactions = DatabaseManager.getInstance().getTransactionDatabase();

        KMSDK.release();

        assertFalse(accounts.isOpen());
        assertFalse(transactions.isOpen());
        assertEquals(0, LoginSdk.getUserId());
        assertNull(LoginSdk.getUserToken());
        // Setting id 42 again is expected to reach the saved account and the status-2 order, so
        // release closes the files without removing their rows.
        LoginSdk.setUserId(42);
        assertEquals("player42", AccountDao.getInstance().getLastLoginAccount().number);
        assertEquals("order42", TransactionDao.getInstance().getIncompleteTransactions().get(0).getOrderId());
    }
}
