/*
 * Writes and reads purchase records in the MY_TRANSACTION table of the per-user database from
 * DatabaseManager, with PurchaseOrder as the row object. The singleton takes the database handle
 * once when built, and DatabaseManager clears the singleton when that database closes. No method
 * here checks the handle, so it must be open and non-null; it is null when the user id was 0 at
 * construction. toContentValues and readTransaction carry one mapping between getters and columns.
 * updateStatus later changes a row's status and trade_id by transaction id.
 */
package com.km.loginplugin.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.km.loginplugin.model.PurchaseOrder;

import java.util.ArrayList;

public class TransactionDao {
    private SQLiteDatabase database;
    private static TransactionDao instance;

    private TransactionDao() {
        database = DatabaseManager.getInstance().getTransactionDatabase();
    }

    public static TransactionDao getInstance() {
        if (instance == null) {
            synchronized (TransactionDao.class) {
                if (instance == null) {
                    instance = new TransactionDao();
                }
            }
        }
        return instance;
    }

    public void clearInstance(){
        instance = null;
    }

    /**
     * Returns the new row id, or -1 if the insert fails. Nothing here prevents two rows with the
     * same order id.
     */
    public long insertTransaction(PurchaseOrder order){
        ContentValues values = toContentValues(order);
        return database.insert("MY_TRANSACTION", null, values);
    }

    /**
     * Matches on transaction_id, so every row with that order id is updated, and both ints land in
     * TEXT columns. Returns the number of rows changed, or 0 when the id is unknown.
     */
    public int updateStatus(int status, int tradeId, String transactionId){
        ContentValues values = new ContentValues();
        values.put("complete_status", status);
        values.put("trade_id", tradeId);
        return database.update("MY_TRANSACTION",values,"transaction_id=?", new String[]{transactionId});
    }

    public ArrayList<PurchaseOrder> getIncompleteTransactions(){
        ArrayList<PurchaseOrder> uncompletedOrders = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Rows whose status is 0 or 1 are left out. Rows with a NULL status also drop out,
            // because a comparison with NULL is never true in SQLite.
            String selection = "complete_status !=? AND complete_status !=?";
            String[] selectionArgs = {
                    "0",
                    "1"
                                     };
            cursor = database.query("MY_TRANSACTION", null, selection, selectionArgs, null, null, null);
            if (cursor == null || cursor.getCount() <= 0)
                return uncompletedOrders;

            PurchaseOrder order;
            while(cursor.moveToNext()){
                order = readTransaction(cursor);
                if(order != null)
                    uncompletedOrders.add(order);
            }
            cursor.close();
        }catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return uncompletedOrders;
    }

    /**
     * Two column names do not follow the getters: the order token goes to currency and the user id
     * to amount_micros. readTransaction reverses this exact pairing, so both must change together.
     */
    private ContentValues toContentValues(PurchaseOrder order) {
        ContentValues values = new ContentValues();
        values.put("transaction_id", order.getOrderId());
        values.put("product_id", order.getProductId());
        values.put("signature_data", order.getSignatureData());
        values.put("signature", order.getSignature());
        values.put("complete_status", order.getCompleteStatus());
        values.put("trade_id", order.getTradeId());
        values.put("currency", order.getOrderToken());
        values.put("amount_micros", order.getUserId());
        values.put("purchase_time", order.getPurchaseTime());
        return values;
    }

    private PurchaseOrder readTransaction(Cursor cursor) {
        PurchaseOrder transaction;
        // A closed cursor yields null, which getIncompleteTransactions skips.
        if(cursor.isClosed()){
            return null;
        }else{
            String orderId = cursor.getString(cursor.getColumnIndex("transaction_id"));
            String productId = cursor.getString(cursor.getColumnIndex("product_id"));
            String signatureData = cursor.getString(cursor.getColumnIndex("signature_data"));
            String signature = cursor.getString(cursor.getColumnIndex("signature"));
            int completeStatus = cursor.getInt(cursor.getColumnIndex("complete_status"));
            int tradeId = cursor.getInt(cursor.getColumnIndex("trade_id"));
            String currency = cursor.getString(cursor.getColumnIndex("currency"));
            String amountMicros = cursor.getString(cursor.getColumnIndex("amount_micros"));
            String purchaseTime = cursor.getString(cursor.getColumnIndex("purchase_time"));

            transaction = new PurchaseOrder();
            transaction.setOrderId(orderId);
            transaction.setProductId(productId);
            transaction.setSignatureData(signatureData);
            transaction.setSignature(signature);
            transaction.setCompleteStatus(completeStatus);
            transaction.setTradeId(tradeId);
            transaction.setOrderToken(currency);
            transaction.setUserId(amountMicros);
            transaction.setPurchaseTime(purchaseTime);
        }
        return transaction;
    }
}
