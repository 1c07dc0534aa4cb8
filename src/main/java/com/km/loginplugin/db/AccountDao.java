/*
 * Stores and loads login records in the account table of the database that DatabaseManager opens,
 * using AccountInfo as the row object. A single lazily built instance takes the database handle
 * once, at construction. Every public query first checks that the handle is still open; if it is
 * not, the query returns a neutral value (null, -1, 0 or an empty list). toContentValues and
 * readAccount are the two halves of one column mapping, so every write and read goes through them.
 * Lookups, updates and deletes all key on the uid column.
 */
package com.km.loginplugin.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.km.loginplugin.model.AccountInfo;
import com.km.loginplugin.util.Logger;

import java.util.ArrayList;

public class AccountDao {
    private static AccountDao instance;
    /**
     * Captured once in the constructor. After DatabaseManager closes it, this stays a closed
     * handle until clearInstance lets getInstance build a fresh DAO.
     */
    private SQLiteDatabase db;
    private final String logTag = "AccountDbHelper";

    private AccountDao() {
        db = DatabaseManager.getInstance().getAccountDatabase();
    }

    public static AccountDao getInstance() {
        if (instance == null) {
            synchronized (AccountDao.class) {
                if (instance == null) {
                    instance = new AccountDao();
                }
            }
        }
        return instance;
    }

    /**
     * Only drops the static reference and does not close the database. The next getInstance call
     * builds a new DAO, which asks DatabaseManager for the database again.
     */
    public void clearInstance() {
        instance = null;
    }

    /**
     * Upsert by uid: a lookup on the uid chooses insert when no row matches and update otherwise.
     * A null record is ignored.
     */
    public void saveAccount(AccountInfo accountInfo) {
        if (accountInfo != null) {
            if (AccountDao.getInstance().getAccountByUid(accountInfo.uid) == null) {
                AccountDao.getInstance().insertAccount(accountInfo);
            } else {
                AccountDao.getInstance().updateAccount(accountInfo);
            }
        }
    }

    public synchronized long insertAccount(AccountInfo account) {
        if (!isDatabaseAvailable()) {
            return -1;
        }

        ContentValues values = toContentValues(account);
        // Returns the new row id, or -1 when the insert fails or the database is unavailable.
        return db.insert("account", null, values);
    }

    public synchronized int updateAccount(AccountInfo account) {
        if (!isDatabaseAvailable()) {
            return 0;
        }

        ContentValues values = toContentValues(account);
        // Rewrites every row with the account's uid, because the schema does not make uid
        // unique. The result is the number of rows changed, or 0 if none match.
        return db.update("account", values, "uid=?", new String[]{String.valueOf(account.uid)});
    }

    public synchronized int deleteAccount(AccountInfo account) {
        if (!isDatabaseAvailable() || account == null) {
            return 0;
        }

        return db.delete("account", "uid=?", new String[]{String.valueOf(account.uid)});
    }

    /**
     * readAccount mirrors this field-to-column mapping. Changing a column here needs the same
     * change there, or reads will fill the wrong fields.
     */
    private ContentValues toContentValues(AccountInfo account) {
        ContentValues values = new ContentValues();
        values.put("uid", account.uid);
        values.put("number", account.number);
        values.put("password", account.password);
        values.put("email", account.email);
        values.put("login_timestamp", account.loginTimestamp);
        values.put("login_type", account.loginType);
        return values;
    }

    private AccountInfo readAccount(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }

        // getColumnIndex returns -1 for a missing column, which makes the getter throw, so these
        // names must match the account table schema.
        int uid = cursor.getInt(cursor.getColumnIndex("uid"));
        String number = cursor.getString(cursor.getColumnIndex("number"));
        String password = cursor.getString(cursor.getColumnIndex("password"));
        String email = cursor.getString(cursor.getColumnIndex("email"));
        long loginTimestamp = cursor.getLong(cursor.getColumnIndex("login_timestamp"));
        int loginType = cursor.getInt(cursor.getColumnIndex("login_type"));

        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.number = number;
        account.password = password;
        account.email = email;
        account.loginTimestamp = loginTimestamp;
        account.loginType = loginType;
        return account;
    }

    public synchronized AccountInfo getAccountByUid(int uid) {
        if (!isDatabaseAvailable()) {
            return null;
        }

        AccountInfo account = null;
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ").append("account").append(" where ").append("uid").append(" =?");
        Cursor accountCursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(uid)});
        if (accountCursor != null) {
            // When no row matches, the cursor is closed here and null is returned.
            if (accountCursor.getCount() < 1) {
                if (!accountCursor.isClosed()) {
                    accountCursor.close();
                }
                return account;
            }
            // Moves to the first row. When several rows share the uid, only that first one is
            // returned.
            accountCursor.moveToNext();
            account = readAccount(accountCursor);
            accountCursor.close();
            return account;
        }
        return account;
    }

    public synchronized AccountInfo getLastLoginAccount() {
        if (!isDatabaseAvailable()) {
            return null;
        }

        Cursor accountCursor = null;
        AccountInfo account = null;

        // create sql query string
        StringBuffer sql = new StringBuffer();
        // Sorts newest login first and keeps one row, so the result is the row with the largest
        // login_timestamp.
        sql.append("select * from ").append("account").append(" order by ")
                .append("login_timestamp").append(" desc limit 1");

        try {
            accountCursor = db.rawQuery(sql.toString(), new String[0]);
            if (accountCursor == null) {
                return null;
            }

            if (accountCursor.getCount() < 1) {
                return null;
            }

            accountCursor.moveToNext();
            account = readAccount(accountCursor);
        } catch (Exception ex) {
            Logger.warn("DB", ex.toString());
        } finally {
            if (accountCursor != null && !accountCursor.isClosed()) {
                accountCursor.close();
            }
        }

        return account;
    }

    public synchronized AccountInfo getAccountByNumber(String number) {
        if (!isDatabaseAvailable() || TextUtils.isEmpty(number)) {
            return null;
        }

        Cursor accountCursor = null;
        AccountInfo account = null;

        try {
            // Exact match on number. A null or empty number was already rejected above, without a
            // query.
            accountCursor = db.query("account", null, "number=?", new String[]{number}, null, null, null);
            if (accountCursor == null) {
                return null;
            }

            if (accountCursor.getCount() < 1) {
                return null;
            }

            accountCursor.moveToNext();
            account = readAccount(accountCursor);
        } catch (Exception ex) {
            Logger.warn("DB", ex.toString());
        } finally {
            if (accountCursor != null && !accountCursor.isClosed()) {
                accountCursor.close();
            }
        }

        return account;
    }

    /**
     * The parameter is only the row limit; the login type is always bound as 0. For example, limit
     * 5 returns up to five type-0 accounts, newest login first.
     */
    public synchronized ArrayList<AccountInfo> getAccountsByLoginType(int limit) {
        if (!isDatabaseAvailable()) {
            return new ArrayList<AccountInfo>();
        }

        // stays null if the query fails before any row is read
        ArrayList<AccountInfo> accounts = null;
        Cursor accountCursor = null;
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ").append("account")
                .append(" where ").append("login_type").append(" == ? ")
                .append(" order by ").append("login_timestamp").append(" desc ")
                .append(" limit ?");
        try {
            accountCursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(0), String.valueOf(limit)});
            if (accountCursor == null) {
                return new ArrayList<AccountInfo>();
            }

            if (accountCursor.getCount() < 1) {
                return new ArrayList<AccountInfo>();
            }

            accounts = new ArrayList<AccountInfo>();
            // If readAccount or the cursor throws partway through, the catch below keeps the rows
            // read so far in the returned list.
            while (accountCursor.moveToNext()) {
                accounts.add(readAccount(accountCursor));
            }
        } catch (Exception ex) {
            Logger.warn("DB", ex.toString());
        } finally {
            if (accountCursor != null && !accountCursor.isClosed()) {
                accountCursor.close();
            }

        }

        return accounts;
    }

    private boolean isDatabaseAvailable() {
        // A null handle and a closed handle both count as unavailable, and each failed check
        // writes a warning.
        boolean isAvailable = (db != null && db.isOpen());
        if (!isAvailable) {
            Logger.warn(logTag, "db is not available.");
        }
        return isAvailable;
    }

}
