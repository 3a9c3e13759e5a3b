/*
 * Lists the user's saved cards beneath a fixed "new credit card" row and forwards the chosen row
 * to PaymentMethodActivity. The appointment option, currency symbol and deposit share this screen
 * was started with go along with it. The card list is requested on create, on pull-to-refresh and
 * on every resume, and showPaymentMethods rebuilds the saved-card section from each JSON response.
 * Each row carries its identity in view tags: the title text holds the card id or "new", and for
 * saved cards the icon holds the PaymentCard itself, which rowClickListener reads back.
 */
package com.brarinex.slick;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
*  Select a payment method from a list or create a new one
*
* */
public class PaymentMethodListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Null when cards are managed outside a booking; it is passed through unchanged to the card
     * screen.
     */
    AppointmentOption appointmentOption;
    String currencySymbol;
    UserAccount userAccount;
    /**
     * Forwarded to the card screen, which treats it as a percentage of the appointment cost.
     */
    double depositAmount = 0;

    /**
     * Its spinner is started by hand in onCreate and stopped by showPaymentMethods.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    private void loadPaymentMethods() {
        ApiClient api = new ApiClient();

        api.getPaymentOptions(this, userAccount.id);
    }

    @Override
    public void onRefresh() {
        loadPaymentMethods();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(R.style.AppDetailsTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_method_list);

        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.setupActionBarUp(actionBar, getString(R.string.select_payment_method), true);

        Intent intent = getIntent();
        currencySymbol = intent.getStringExtra("CurrencySymbol");
        appointmentOption = intent.getParcelableExtra("ApptOpt");

        if(intent.hasExtra("DepositAmount"))
            depositAmount = intent.getDoubleExtra("DepositAmount", 0);

        userAccount = SessionPrefs.getLoggedInUser(this);

        // Without a logged-in user the screen closes, since every load needs userAccount.id.
        if(userAccount == null) {
            finish();
            return;
        }

        // Without an appointment the title changes to the plain list of payment methods.
        if(appointmentOption == null) {
            ActionBarHelper.setActionBarTitle(actionBar, getString(R.string.payment_methods));
        }

        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.colorPrimary));

        // Shown by hand for the first load, which is not started by a swipe.
        swipeRefreshLayout.setRefreshing(true);
        loadPaymentMethods();

        LinearLayout lytNewPaymentMethods = findViewById(R.id.lytNewPaymentMethods);
        LayoutInflater inflater = getLayoutInflater();

        // The new-card row sits in its own container, so clearing the saved-card list leaves it in
        // place.
        addPaymentMethodRow(inflater, lytNewPaymentMethods, R.drawable.card_icon_generic, getString(R.string.new_credit_card), "new");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ApiClient api = new ApiClient();

        // Runs after onCreate as well as on every return to this screen, so cards added or deleted
        // in PaymentMethodActivity show up.
        api.getPaymentOptions(this, userAccount.id);
    }

    View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView txtCardNum =  view.findViewById(R.id.txtCardNum);
            // The tag set in addPaymentMethodRow identifies the row: "new" or a saved card's id.
            String cardID = txtCardNum.getTag().toString();

            // For a new card, a cardID of -1 tells the card screen to show an empty form.
            if(cardID.equals("new")) {
                Intent intent = new Intent(view.getContext(), PaymentMethodActivity.class);
                intent.putExtra("ApptOpt", appointmentOption);
                intent.putExtra("CurrencySymbol", currencySymbol);
                intent.putExtra("cardID", -1);
                intent.putExtra("DepositAmount", depositAmount);
                startActivity(intent);
            }
            else if(cardID.equals("android")) {

            }
            else {
                ImageView imgCardIcon = view.findViewById(R.id.imgCardIcon);
                // Saved-card rows carry their PaymentCard on the icon tag, set in
                // showPaymentMethods, and it travels on as the "PayOpt" extra.
                PaymentCard card = (PaymentCard) imgCardIcon.getTag();

                Intent intent = new Intent(view.getContext(), PaymentMethodActivity.class);
                intent.putExtra("ApptOpt", appointmentOption);
                intent.putExtra("CurrencySymbol", currencySymbol);
                intent.putExtra("cardID", card.id);
                intent.putExtra("PayOpt", card);
                intent.putExtra("DepositAmount", depositAmount);
                startActivity(intent);
            }

        }
    };

    public View addPaymentMethodRow(LayoutInflater inflater, ViewGroup parent, int iconResource, String title, String cardID ) {

        //Add a row to the list of payment methods
        View row = inflater.inflate(R.layout.payment_method_list_item, parent, false);

        TextView txtCardNum = row.findViewById(R.id.txtCardNum);
        txtCardNum.setText(title);

        ImageView imgCardIcon = row.findViewById(R.id.imgCardIcon);
        imgCardIcon.setImageResource(iconResource);

        txtCardNum.setTag(cardID);

        parent.addView(row);

        LinearLayout lytPaymentMethodRow = row.findViewById(R.id.lytPaymentMethodRow);
        // The listener sits on the inner layout, so the clicked view is that layout, and
        // rowClickListener finds txtCardNum and imgCardIcon inside it; both must stay within
        // lytPaymentMethodRow.
        lytPaymentMethodRow.setOnClickListener(rowClickListener);

        return row;
    }

    public View createDivider(Context context) {
        View view = new View(context);

        view.setBackgroundColor(ContextCompat.getColor(context, R.color.filter_light_lines));

        // Convert 1dp to pixels
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: a density of 2.75 gives 3.25, stored as 3, and a density of
        // 1 gives 1.
        int sizeInPixels = (int) (1.0f * scale + 0.5f);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                sizeInPixels
        );

        view.setLayoutParams(params);
        return view;
    }

    //Callback function after payments list response
    public void showPaymentMethods(JSONObject json)
    {
        // The spinner stops whatever the response contains.
        swipeRefreshLayout.setRefreshing(false);

        LinearLayout lytMyPaymentMethods = findViewById(R.id.lytMyPaymentMethods);
        // Cleared on every response so repeated loads do not duplicate rows; the divider then goes
        // first.
        lytMyPaymentMethods.removeAllViews();

        View divider = createDivider(this);
        lytMyPaymentMethods.addView(divider);

        LinearLayout lytMyPaymentMethodsWrapper = findViewById(R.id.lytMyPaymentMethodsWrapper);

        JSONArray arrRecords;
        try {
            arrRecords = json.getJSONArray("PaymentOptions");
        } catch (JSONException err) {
            // A response without the "PaymentOptions" array closes the screen.
            Log.e("ERROR", err.getMessage());
            finish();
            return;
        }

        // With no saved cards the whole section is hidden, and the new-card row stays.
        if(arrRecords.length() < 1) {
            lytMyPaymentMethodsWrapper.setVisibility(View.GONE);
            return;
        }

        LayoutInflater inflater = getLayoutInflater();

        //Add card rows to the My Payment Methods section of the screen
        for(int i=0; i < arrRecords.length(); i++) {
            PaymentCard card;

            try {
                JSONObject osCard = arrRecords.getJSONObject(i);
                card = new PaymentCard(osCard);
            } catch (JSONException err) {
                Log.e("ERROR", err.getMessage());
                continue;
            }

            // The card id becomes the text tag as a string, which rowClickListener compares
            // against "new".
            View row = addPaymentMethodRow(inflater, lytMyPaymentMethods, R.drawable.card_icon_generic, getString(R.string.card_masked) + " " + card.cardLast4, Integer.toString(card.id));

            ImageView imgCardIcon = row.findViewById(R.id.imgCardIcon);
            imgCardIcon.setTag(card);

        }

        lytMyPaymentMethodsWrapper.setVisibility(View.VISIBLE);

    }


}
