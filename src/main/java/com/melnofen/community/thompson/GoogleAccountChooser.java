/*
 * Lists the device's Google accounts followed by a synthetic "Other" entry, and returns the user's
 * choice to the caller. Picking a real account finishes with RESULT_OK and the Account in the
 * "account" extra. Picking the last row finishes with result code REQUEST_CODE_ADD_ACCOUNT so the
 * caller can add an account instead. Either way the activity finishes immediately after the tap.
 */
package com.melnofen.community.thompson;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

public class GoogleAccountChooser extends PLRecyclerViewActivity
{
    private static final int REQUEST_CODE_ADD_ACCOUNT = 1;

    @Override
    protected String getAnalyticsViewTitle()
    {
        return "Login - Google";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.google_account_chooser);
        List<Account> accounts = PLUtil.newArrayList(AccountManager.get(this).getAccountsByType("com.google"));
        // The "Other" entry is appended last, and onItemSelected relies on that position to
        // recognise it.
        accounts.add(new Account(getString(R.string.other), "com.google"));

        setAdapter(new GoogleAccountAdapter(accounts));
    }

    @Override
    public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemID)
    {
        // If user selected "Other" option, report that an account should be added
        if (index == recyclerView.getAdapter().getItemCount() - 1)
        {
            // The value 1 is distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller
            // can tell the "Other" choice apart from a picked account or a cancel.
            setResult(REQUEST_CODE_ADD_ACCOUNT);
        }
        else
        {
            Intent data = new Intent();
            // Account is Parcelable, so the chosen row travels as an intent extra.
            data.putExtra("account", ((GoogleAccountAdapter)recyclerView.getAdapter()).rows.get(index));
            setResult(RESULT_OK, data);
        }

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwards an added account's data as this activity's own successful result, but only for
        // the add-account request code with RESULT_OK.
        if (requestCode == REQUEST_CODE_ADD_ACCOUNT && resultCode == RESULT_OK)
        {
            setResult(RESULT_OK, data);
        }
    }

    private class GoogleAccountAdapter extends RecyclerView.Adapter<GoogleAccountAdapter.AccountViewHolder>
    {
        List<Account> rows;

        public GoogleAccountAdapter(List<Account> accounts)
        {
            rows = accounts;
        }

        @Override
        public int getItemCount()
        {
            return rows.size();
        }

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new AccountViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.google_account_row, parent, false));
        }

        @Override
        public void onBindViewHolder(AccountViewHolder holder, int position)
        {
            Account account = rows.get(position);
            holder.text.setText(account.name);
        }

        class AccountViewHolder extends PLRecyclerViewHolder
        {
            TextView text;

            AccountViewHolder(View itemView)
            {
                super(itemView);

                // The row layout's root view is itself the TextView, so the item view is cast
                // directly.
                text = (TextView)itemView;
            }
        }
    }
}
