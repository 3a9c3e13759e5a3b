/*
 * Lists the logged-in user's payment transactions. onCreate sets up the view and calls
 * loadTransactions, which hands this activity and the user id to ApiClient. onTransactionsLoaded
 * turns a response's Transactions array into PaymentTransaction objects and shows them through a
 * TransactionAdapter, creating it once and updating it on later loads.
 */
package com.brarinex.slick;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class TransactionListActivity extends BaseDetailActivity {

    private PaymentTransaction[] transactions;
    private ListView transactionList;
    private TransactionAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so the views inflated afterwards pick it up.
        setTheme(R.style.AppDetailsTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transactions);

        // enable ActionBar app icon to behave as action to go back to previous activity
        ActionBarHelper.setupActionBarUp(getSupportActionBar(), getString(R.string.transactions), true);

        transactionList = findViewById(R.id.lstTransactions);

        loadTransactions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The action-bar up button just finishes, returning to whichever screen started this one.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onTransactionsLoaded(JSONObject object) {

        JSONArray data;

        try {
            // Without a Transactions array the method logs and returns, leaving the list as it
            // was.
            data = object.getJSONArray("Transactions");
        }
        catch (JSONException e) {
            Log.e("ERROR", "Error getting transactions: " + e.getMessage(), e);
            return;
        }

        // Sized to the full response. An entry that fails to parse is logged and left out, and the
        // array is trimmed to the entries read before it goes to the adapter.
        transactions = new PaymentTransaction[data.length()];
        int count = 0;

        for (int i = 0; i < data.length(); i++) {

            try {
                JSONObject t = data.getJSONObject(i);
                PaymentTransaction transaction = new PaymentTransaction(t);
                transactions[count++] = transaction;
            }
            catch (JSONException e) {
                Log.e("ERROR", "Error with specific transaction: " + e.getMessage(), e);
            }
        }
        // Trims to the parsed count: with five entries of which the third fails, count ends at 4
        // and the adapter gets four items.
        transactions = Arrays.copyOf(transactions, count);

        // The first load creates and attaches the adapter; later loads swap its items and notify
        // it so the existing ListView redraws.
        if (adapter == null) {
            adapter = new TransactionAdapter(this, transactions);
            transactionList.setAdapter(adapter);
        }
        else {
            adapter.setItems(transactions);
            adapter.notifyDataSetChanged();
        }

        transactionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                adapter.getItemForView(view);
            }
        });
    }

    public void loadTransactions() {

        ApiClient client = new ApiClient();
        UserAccount user = SessionPrefs.getLoggedInUser(this);
        client.getTransactions(this, user.id);
    }
}
