/*
 * Feeds a list of saved accounts to a RecyclerView, with each row showing an account number next
 * to a close area. The adapter is itself the click listener for both the row and its close area.
 * It tags each of these views with the row's position and forwards every click to the
 * AccountItemListener as the clicked view's id plus that position, so the listener tells the two
 * targets apart by the id.
 */
package com.km.loginplugin.account;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvario.mypet.R;
import com.km.loginplugin.callback.AccountItemListener;
import com.km.loginplugin.model.AccountInfo;

import java.util.ArrayList;

public class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private ArrayList<AccountInfo> accounts;
    private AccountItemListener listener;

    /**
     * The context parameter is not stored. Only the caller's list is kept, and getItemCount and
     * binding read it directly.
     */
    public AccountAdapter(Context context, ArrayList<AccountInfo> accounts) {
        this.accounts = accounts;
    }

    public void setListener(AccountItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_account, parent, false);
        return new AccountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AccountInfo account = accounts.get(position);
        AccountViewHolder accountHolder = (AccountViewHolder) holder;
        // Listeners and tags are set again on every bind because recycled holders come back at new
        // positions. onClick reads the tag back as an Integer.
        accountHolder.itemLayout.setOnClickListener(this);
        accountHolder.itemLayout.setTag(position);
        accountHolder.closeLayout.setOnClickListener(this);
        accountHolder.closeLayout.setTag(position);
        accountHolder.accountNumber.setText(account.number);
    }

    @Override
    public void onClick(View v) {
        // One listener serves every row, so the view id picks the target and the tag supplies the
        // position. Clicks on any other view are ignored.
        switch (v.getId()) {
            case R.id.account_item:
                listener.onItemClick(R.id.account_item, (Integer) v.getTag());
                break;
            case R.id.account_close_rl:
                listener.onItemClick(R.id.account_close_rl, (Integer) v.getTag());
                break;
            default://do nothing
        }
    }

    /**
     * Looks up the three views once per inflated row, so binding only has to set text, tags and
     * listeners.
     */
    public static class AccountViewHolder extends RecyclerView.ViewHolder {
        TextView accountNumber;
        RelativeLayout itemLayout;
        RelativeLayout closeLayout;

        public AccountViewHolder(View v) {
            super(v);
            itemLayout = v.findViewById(R.id.account_item);
            accountNumber = v.findViewById(R.id.account_number);
            closeLayout = v.findViewById(R.id.account_close_rl);
        }
    }

}
