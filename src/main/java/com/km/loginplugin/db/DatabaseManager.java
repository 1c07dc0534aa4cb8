/*
 * Lazily opens and closes the two SQLite databases the DAOs use: a shared km.db holding the
 * account table, and a per-user transaction database named after the current user id. Each getter
 * creates its database with a double check guarded by the manager itself, and keeps the handle
 * until closeAll or closeTransactionDatabases. Closing first clears the matching DAO singleton, so
 * the next DAO built asks this manager for a fresh handle. It then closes the database and nulls
 * the field, so a later getter reopens it. The schemas live in the two inner SQLiteOpenHelper
 * subclasses, both at version 1.
 */
package com.km.loginplugin.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.km.loginplugin.LoginSdk;

public class DatabaseManager {
    public static DatabaseManager instance;
    private Context context = null;
    private SQLiteDatabase accountDatabase = null;
    private SQLiteDatabase transactionDatabase = null;

    private AccountDbHelper accountOpenHelper = null;
    private TransactionDbHelper transactionOpenHelper = null;

    private DatabaseManager() {
        // Taken from LoginSdk when the singleton is first built; both helpers are created with it.
        context = LoginSdk.getAppContext();
    }

    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager();
                }
            }
        }
        return instance;
    }

    public SQLiteDatabase getAccountDatabase() {
        if (accountDatabase == null) {
            // Locks on this manager, so the account getter and the transaction getter also
            // serialize against each other, even after closeAll has dropped the singleton.
            synchronized (this) {
                if (accountDatabase == null) {
                    openAccountDatabase();
                }
            }
        }
        return accountDatabase;
    }

    public SQLiteDatabase getTransactionDatabase() {
        if (transactionDatabase == null) {
            synchronized (this) {
                if (transactionDatabase == null) {
                    // The user id is read only at first open. A different user takes effect only
                    // after closeTransactionDatabases has nulled the handle.
                    openTransactionDatabase(LoginSdk.getUserId());
                }
            }
        }
        return transactionDatabase;
    }

    private void openAccountDatabase() {
        accountOpenHelper = new AccountDbHelper(context, "km.db", null, 1);
        accountDatabase = accountOpenHelper.getWritableDatabase();
    }

    private void openTransactionDatabase(int userId) {
        // User id 0 opens nothing, so the getter returns null. For user id 42, the file is 42.db.
        if(userId != 0){
            String dbName = userId + ".db";
            if (transactionDatabase == null) {
                transactionOpenHelper = new TransactionDbHelper(context, dbName, null, 1);
                transactionDatabase = transactionOpenHelper.getWritableDatabase();
            }
        }
    }

    /**
     * DAO singletons are cleared before their databases close, and the manager drops its own
     * instance last. A later getInstance builds a new manager with no open handles.
     */
    public void closeAll() {
        closeAccountDatabases();
        closeTransactionDatabases();
        resetInstance();
    }

    private void closeAccountDatabases() {
        resetAccountDao();
        closeAccountDatabase();
    }

    public void closeTransactionDatabases() {
        resetTransactionDao();
        closeTransactionDatabase();
    }

    public void resetInstance() {
        instance = null;
    }

    private void closeAccountDatabase() {
        if (accountDatabase != null) {
            try {
                accountDatabase.close();
                // Nulled before the helper closes, so the next getAccountDatabase reopens it. If
                // close throws, the field keeps the old handle and the exception is only printed.
                accountDatabase = null;
                accountOpenHelper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void closeTransactionDatabase() {
        if (transactionDatabase != null) {
            try {
                transactionDatabase.close();
                transactionDatabase = null;
                transactionOpenHelper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void resetAccountDao() {
        // If no AccountDao exists yet, getInstance first builds one, which fetches the database
        // through this manager before it is cleared.
        AccountDao.getInstance().clearInstance();
    }

    private void resetTransactionDao() {
        TransactionDao.getInstance().clearInstance();
    }

    private class AccountDbHelper extends SQLiteOpenHelper {
        public AccountDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is the only key, and uid has no unique constraint, so several rows may share a
            // uid.
            db.execSQL("CREATE TABLE IF NOT EXISTS account(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "uid INTEGER," +
                    "login_type INTEGER," +
                    "number VARCHAR(100)," +
                    "password VARCHAR(500)," +
                    "email TEXT," +
                    "login_timestamp VARCHAR(100)" +
                    ")");
            // Passes version 1 to 1, and the upgrade hook has no body, so this call changes
            // nothing.
            onUpgrade(db, 1, 1);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    private class TransactionDbHelper extends SQLiteOpenHelper {
        public TransactionDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every column is TEXT. TransactionDao stores ints such as complete_status and
            // trade_id here and reads them back with getInt.
            db.execSQL(" CREATE TABLE IF NOT EXISTS MY_TRANSACTION(_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "transaction_id TEXT, " + //PurchaseOrder.getOrderId
                    "product_id TEXT, " + //PurchaseOrder.getProductId
                    "signature_data TEXT, " + //PurchaseOrder.getSignatureData
                    "signature TEXT, " + //PurchaseOrder.getSignature
                    "complete_status TEXT, " + //PurchaseOrder.getCompleteStatus
                    "trade_id TEXT, " + // PurchaseOrder.getTradeId
                    "currency TEXT, " + // PurchaseOrder.getOrderToken
                    "amount_micros TEXT, " + // PurchaseOrder.getUserId
                    "purchase_time TEXT" + // PurchaseOrder.getPurchaseTime
                    ")");
            onUpgrade(db, 1, 1);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
