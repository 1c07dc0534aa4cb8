/*
 * Checks two data access objects of the login SDK. AccountDao replaces an account by uid, lists
 * accounts and reports the last login; TransactionDao decides which purchases are incomplete. Each
 * test first opens the SDK on the Robolectric application. Afterwards the SDK is released and the
 * user id reset to 0, so no open database or session carries into the next test.
 */
package com.obvario.mypet;

import static org.junit.Assert.assertEquals;

import com.km.loginplugin.LoginSdk;
import com.km.loginplugin.db.AccountDao;
import com.km.loginplugin.db.TransactionDao;
import com.km.loginplugin.model.AccountInfo;
import com.km.loginplugin.model.PurchaseOrder;
import com.km.loginplugin.util.KMSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest {

    @Before
    public void init() {
        KMSDK.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void release() {
        KMSDK.release();
        LoginSdk.setUserId(0);
    }

    /**
     * Number and password come from the uid, so uid 3 gives "player3" and "digest3".
     */
    private static AccountInfo account(int uid, int type, long time) {
        AccountInfo account = new AccountInfo();
        account.number = "player" + uid;
        account.password = "digest" + uid;
        account.uid = uid;
        account.loginType = type;
        account.loginTimestamp = time;
        return account;
    }

    @Test
    public void savedListHoldsPasswordAccountsNewestFirstAndSavingUpdatesByUid() {
        AccountDao dao = AccountDao.getInstance();
        dao.saveAccount(account(1, 0, 1000));
        dao.saveAccount(account(2, 2, 3000));
        dao.saveAccount(account(3, 0, 2000));
        dao.saveAccount(account(4, 0, 1500));
        AccountInfo again = account(1, 0, 4000);
        again.password = "newdigest";
        dao.saveAccount(again);

        // Three of the four uids have login type 0: uid 1 (resaved at 4000), uid 3 (2000) and uid
        // 4 (1500). The call with 2 is expected to give two rows, uid 1 then uid 3, and uid 1 is
        // expected to carry its resaved password; the call with 5 is expected to give three rows.
        ArrayList<AccountInfo> saved = dao.getAccountsByLoginType(2);
        assertEquals(2, saved.size());
        assertEquals(1, saved.get(0).uid);
        assertEquals("newdigest", saved.get(0).password);
        assertEquals(3, saved.get(1).uid);
        assertEquals(3, dao.getAccountsByLoginType(5).size());
        // uid 1 holds the highest timestamp, 4000, above the 3000 of uid 2.
        assertEquals(1, dao.getLastLoginAccount().uid);
    }

    @Test
    public void onlyPaidUnconfirmedPurchasesAreIncomplete() {
        // The transaction rows live in a database per user (PaymentJobsTest finds it at <uid>.db),
        // so an id is set before the DAO is used.
        LoginSdk.setUserId(42);
        TransactionDao dao = TransactionDao.getInstance();
        for (int status = 0; status <= 2; status++) {
            PurchaseOrder order = new PurchaseOrder();
            order.setOrderId("order" + status);
            order.setCompleteStatus(status);
            dao.insertTransaction(order);
        }
        // The rows order0, order1 and order2 carry statuses 0, 1 and 2 and no signature data.
        // Moving order2 to status 1 with trade id 77 is expected to touch one row and to leave
        // none incomplete.
        assertEquals(1, dao.updateStatus(1, 77, "order2"));
        assertEquals(0, dao.getIncompleteTransactions().size());

        PurchaseOrder paid = new PurchaseOrder();
        paid.setOrderId("order3");
        paid.setCompleteStatus(2);
        paid.setSignatureData("{\"purchaseToken\":\"t\"}");
        dao.insertTransaction(paid);
        // order3, with status 2 and signature data, is expected to be the only incomplete row and
        // to come back with its signature unchanged.
        ArrayList<PurchaseOrder> incomplete = dao.getIncompleteTransactions();
        assertEquals(1, incomplete.size());
        assertEquals("order3", incomplete.get(0).getOrderId());
        assertEquals(paid.getSignatureData(), incomplete.get(0).getSignatureData());
    }
}
