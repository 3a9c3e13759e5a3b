/*
 * Collects or shows a card and, depending on the intent extras, books the appointment option,
 * saves a new card, or deletes a saved one. onCreate picks one of three click listeners. A saved
 * card with an appointment is charged through makePayment, a saved card without one is deleted,
 * and an empty form is validated and handed to PaymentHelper.submitPayment. The other public
 * methods take JSON responses: onPaymentOptionLoaded locks the form to the stored card and books
 * at once, onBookingSuccess opens the booking details, and the error handlers bring the button
 * back. selectedCard and userAccount must be set before any booking or delete call reads them.
 */
package com.brarinex.slick;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.TaskStackBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
*  Enter a new card, or pay with or delete a saved one
*
* */
public class PaymentMethodActivity extends BaseActivity {

    /**
     * Null when no "ApptOpt" extra was passed, and that null is what switches the screen out of
     * booking mode.
     */
    AppointmentOption appointmentOption;
    /**
     * Comes from the "PayOpt" extra for a saved card, or is rebuilt in onPaymentOptionLoaded;
     * makePayment and the delete listener read its id.
     */
    PaymentCard selectedCard;
    String currencySymbol;
    UserAccount userAccount;
    /**
     * False only when no appointment option was passed; the button then saves or deletes a card
     * instead of paying.
     */
    Boolean bookingMode = true;
    /**
     * Starts as the appointment's tax-inclusive cost and is replaced by the deposit when one
     * applies.
     */
    double totalAmount=0;
    /**
     * True only when the deposit share came to at least 1, which routes makePayment to the deposit
     * booking call.
     */
    boolean isDeposit = false;

    //Saves the Stripe token as a payment method

    public void processStripePayment(String token){
        // Sends the token under the type "stripe" for the logged-in user, so userAccount must
        // already be set by onCreate.
        ApiClient api = new ApiClient();
        api.addPaymentOption(PaymentMethodActivity.this, userAccount.id, "stripe", token);
    }

    //Shows an error message and hides the progress bar

    public void showError(String errorMsg){
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        // Bringing the pay button back lets the user correct the input and try again.
        setProgressVisible(false);
    }

    //This method is set to show/hide the progress circular progress bar while an api call is processing

    public void setProgressVisible(boolean visible){
        Button btnPay = findViewById(R.id.btnPay);
        // Hiding the button while the bar shows keeps a second tap from starting a duplicate
        // request; passing false reverses both views.
        btnPay.setVisibility(visible ? View.GONE : View.VISIBLE);

        ProgressBar prgUpdate = findViewById(R.id.prgUpdate);
        prgUpdate.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the layout is inflated.
        this.setTheme(R.style.AppDetailsTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_method);

        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.setupActionBarUp(actionBar, getString(R.string.payment_details), true);

        userAccount = SessionPrefs.getLoggedInUser(this);

        // Without a logged-in user the screen closes at once, since every API call below needs
        // userAccount.id.
        if(userAccount == null) {
            finish();
            return;
        }
        // The remember-card row and its separator are hidden in both branches below.
        LinearLayout lytRememberCard;

        Button btnPay = findViewById(R.id.btnPay);

        Intent intent =getIntent();
        // A missing extra gives -1, so any id of 0 or less means a new card is being entered.
        int cardId = intent.getIntExtra("cardID", -1);

        if(cardId > 0) {
            selectedCard = intent.getParcelableExtra("PayOpt");
        }

        appointmentOption = intent.getParcelableExtra("ApptOpt");

        // With no appointment the screen only manages cards, so the button saves rather than pays.
        if(appointmentOption == null) {
            bookingMode = false;
            btnPay.setText(getString(R.string.save_payment_method));
            btnPay.setAllCaps(false);

        }
        else
        {
            double depositAmount = 0;

            if(intent.hasExtra("DepositAmount"))
                depositAmount = intent.getDoubleExtra("DepositAmount", 0);

            totalAmount = appointmentOption.costIncTax;

            if(depositAmount > 0) {
                // DepositAmount is treated as a percentage of the total: 20 with a total of 50.00
                // gives 10.00, which becomes the amount charged.
                double dep = (depositAmount*totalAmount)/100;

                // A share under 1 is ignored: 1 percent of 50.00 gives 0.50, so the full 50.00 is
                // charged instead.
                if(dep >= 1) {
                    isDeposit = true;
                    totalAmount = dep;
                }
            }

            currencySymbol = intent.getStringExtra("CurrencySymbol");
            // Both format strings receive the symbol and then the amount, so the button states
            // either the deposit or the full price.
            String amtTxt = isDeposit ? String.format(getString(R.string.pay_deposit_amount), currencySymbol, totalAmount) : String.format(getString(R.string.pay_amount), currencySymbol, totalAmount);
            btnPay.setText(amtTxt);
        }
        // Kept so the anonymous listener below can pass the activity, because this inside it would
        // refer to the listener.
        final BaseActivity activity = this;

        final View.OnClickListener payClickListener;
        // A saved card is shown read-only with a masked number and CVV, and the CVV row is hidden
        // because it is not re-entered.
        if(cardId > 0) {
            EditText txtCardName = findViewById(R.id.txtCardName);
            txtCardName.setText(selectedCard.cardName);
            txtCardName.setEnabled(false);

            EditText txtCardNum = findViewById(R.id.txtCardNum);
            txtCardNum.setText(getString(R.string.card_masked) + " " + selectedCard.cardLast4);
            txtCardNum.setEnabled(false);

            EditText txtCardExpiry = findViewById(R.id.txtCardExpiry);
            txtCardExpiry.setText(selectedCard.cardExpiry);
            txtCardExpiry.setEnabled(false);

            EditText txtCVV = findViewById(R.id.txtCardCVV);
            txtCVV.setText(getString(R.string.cvv_masked));
            txtCVV.setEnabled(false);

            LinearLayout lytCVV =  findViewById(R.id.lytCVV);
            lytCVV.setVisibility(View.GONE);

            View sepCVV =  findViewById(R.id.sepCVV);
            sepCVV.setVisibility(View.GONE);

            lytRememberCard =  findViewById(R.id.lytRememberCard);
            lytRememberCard.setVisibility(View.GONE);

            View sepRememberCard = findViewById(R.id.sepRememberCardDetails);
            sepRememberCard.setVisibility(View.GONE);

            if(bookingMode) {
                // The local variable shadows the field of the same name; the field is initialised
                // when the activity is constructed, so it is already non-null here.
                payClickListener = this.payClickListener;
            }
            else {
                // Card management without an appointment turns the button into a delete action.
                btnPay.setText(R.string.delete);
                payClickListener = this.deleteClickListener;
            }
        }
        else {
            lytRememberCard = findViewById(R.id.lytRememberCard);
            lytRememberCard.setVisibility(View.GONE);

            View sepRememberCard = findViewById(R.id.sepRememberCardDetails);
            sepRememberCard.setVisibility(View.GONE);

            payClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText txtCardName = findViewById(R.id.txtCardName);
                    EditText txtCardNum = findViewById(R.id.txtCardNum);
                    EditText txtCardExpiry = findViewById(R.id.txtCardExpiry);
                    EditText txtCVV = findViewById(R.id.txtCardCVV);

                    // Assign textbox values to local vars and parse expiry

                    String cardName = txtCardName.getText().toString();
                    String cardNum = txtCardNum.getText().toString();
                    String cardExpiry = txtCardExpiry.getText().toString();
                    String cardCVV = txtCVV.getText().toString();

                    // Expiry is not checked here; an empty expiry fails the parse below instead.
                    if (cardName.isEmpty() || cardNum.isEmpty() || cardCVV.isEmpty()) {
                        Toast.makeText(activity, getString(R.string.error_please_fill_out_all_fields), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    int expMon = 0;
                    int expYear = 0;
                    try {
                        // Expects month/year: "12/27" gives month 12 and year 27, while "1227" has
                        // no second part and "" cannot be parsed, so both end in the
                        // invalid-expiry message.
                        String[] parts = cardExpiry.split("/");
                        expMon = Integer.parseInt(parts[0]);
                        expYear = Integer.parseInt(parts[1]);

                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException err) {
                        Toast.makeText(activity, getString(R.string.error_expiry_invalid), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Progress appears only after local validation, so a rejected form leaves the
                    // button usable.
                    setProgressVisible(true);

                    // A false return means the submission could not start, so the helper's last
                    // error is shown and the button restored.
                    if (!PaymentHelper.submitPayment(activity, cardName, cardNum, expMon, expYear, cardCVV)) {
                        Toast.makeText(activity, PaymentHelper.lastError, Toast.LENGTH_SHORT).show();
                        setProgressVisible(false);
                    }

                }
            };

        }

        btnPay.setOnClickListener(payClickListener);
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

    /**
     * Used for a saved card in booking mode, and bound again by onPaymentOptionLoaded once a new
     * card has been stored.
     */
    View.OnClickListener payClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Show the progress bar
            setProgressVisible(true);

            // Start processing the payment...
            makePayment();
        }
    };

    /**
     * Deletes selectedCard for the user; the progress bar stays up until a callback hides it or
     * closes the screen.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            setProgressVisible(true);
            ApiClient api = new ApiClient();
            api.deletePaymentOption(view.getContext(), userAccount.id, selectedCard.id);
        }
    };

    /**
     * Books the appointment option with the selected card's id as a string, and with a deposit
     * also passes the reduced totalAmount. It needs selectedCard, so it is only reached after
     * onCreate or onPaymentOptionLoaded has set it.
     */
    public void makePayment() {
        ApiClient api = new ApiClient();

        if(isDeposit) {
            api.bookMultiAppointmentWithDeposit(this, userAccount.id, selectedCard.id + "", appointmentOption, totalAmount);
        } else {
            api.bookMultiAppointment(this, userAccount.id, selectedCard.id + "", appointmentOption);
        }
    }

    //Callback function after payment response
    public void onPaymentError(JSONObject json)
    {
        // Hidden before parsing so the button returns even when the error JSON is malformed.
        setProgressVisible(false);

        try {

            // Expects an "Error" object holding "ErrorMessage"; any other shape is only logged,
            // and the user sees no message.
            JSONObject objError = json.getJSONObject("Error");
            String errMessage = objError.getString("ErrorMessage");

            Toast.makeText(this, errMessage, Toast.LENGTH_SHORT).show();

        } catch (JSONException err) {
            Log.e("ERROR", "Returned object not as expected - error: " + err.getMessage() + " object: " + json.toString(), err);
        }
    }

    //Callback function after payment response
    public void onBookingSuccess(JSONObject json)
    {
        PaymentTransaction trans;
        TimeSlot timeslot;
        Appointment appts[] = new Appointment[0];
        JSONObject osTrans;
        JSONObject osTimeslot;

        try {

            // All three keys must be present; a missing one is logged and the method returns
            // without leaving the screen.
            osTrans = json.getJSONObject("Transaction");
            osTimeslot = json.getJSONObject("Timeslot");

            JSONArray arrAppts=json.getJSONArray("Appointments");

            if(arrAppts!=null) {
                appts = new Appointment[arrAppts.length()];
                for(int p=0;p<arrAppts.length();p++) {
                    appts[p] = new Appointment(arrAppts.getJSONObject(p));
                }
            }

        } catch (Exception err) {
            Log.e("ERROR", "Returned object not as expected - error: " + err.getMessage() + " object: " + json.toString(), err);
            return;
        }

        trans = new PaymentTransaction(osTrans);
        timeslot = new TimeSlot(osTimeslot);

        Intent mainIntent = new Intent(this, BookingDetailsActivity.class);
        // An uncaptured transaction is reported as pending rather than booked.
        mainIntent.putExtra("Status", trans.captured ? "booked" : "bookingpending");
        mainIntent.putExtra("appts", appts);
        mainIntent.putExtra("timeslot", timeslot);
        mainIntent.putExtra("transaction", trans);

        //Add location name
        mainIntent.putExtra("locationName", appts[0].locationName);
        mainIntent.putExtra("locationID", appts[0].locationId);


        // Building the parent stack puts the details screen's declared parents beneath it, so Back
        // leads up the app hierarchy rather than into this payment form, which is finished next.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

        stackBuilder.addNextIntentWithParentStack(mainIntent);
        stackBuilder.startActivities();

        finish();

    }

    //Callback function after payment response
    public void onPaymentResponse(JSONObject json)
    {
        setProgressVisible(false);

        try {

            // Only a false Success shows the server message; a true one just hides the progress
            // bar and leaves the screen open.
            boolean isSuccess = json.getBoolean("Success");

            if(!isSuccess) {
                JSONObject objError = json.getJSONObject("Error");
                String errMessage = objError.getString("ErrorMessage");

                Toast.makeText(this, errMessage, Toast.LENGTH_SHORT).show();

                return;
            }

        }
        catch (JSONException err)
        {
            // Missing Success or Error keys fall back to a generic message.
            Log.e("ERROR", "Returned object not as expected - error: " + err.getMessage() + " object: " + json.toString(), err);

            Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
        }
    }

    //Callback function after payment response
    public void onPaymentOptionLoaded(JSONObject json)
    {
        JSONObject objRecord;

        try {

            objRecord = json.getJSONObject("PaymentOption");

        } catch (JSONException err) {
            Log.e("ERROR", "Returned object not as expected - error: " + err.getMessage() + " object: " + json.toString(), err);
            return;
        }

        // Outside booking mode the card is only being saved, so the screen closes once the server
        // returns it.
        if(!bookingMode) {
            finish();
            return;
        }

        // The returned card replaces the typed one, the fields are locked and the button is
        // rebound so a retry charges this stored card, then booking starts at once while the
        // progress bar is still showing.
        selectedCard = new PaymentCard(objRecord);

        EditText txtCardName = findViewById(R.id.txtCardName);
        txtCardName.setText(selectedCard.cardName);
        txtCardName.setEnabled(false);

        EditText txtCardNum = findViewById(R.id.txtCardNum);
        txtCardNum.setText(getString(R.string.card_masked) + " " + selectedCard.cardLast4);
        txtCardNum.setEnabled(false);

        EditText txtCardExpiry = findViewById(R.id.txtCardExpiry);
        txtCardExpiry.setText(selectedCard.cardExpiry);
        txtCardExpiry.setEnabled(false);

        EditText txtCVV = findViewById(R.id.txtCardCVV);
        txtCVV.setText(getString(R.string.cvv_masked));
        txtCVV.setEnabled(false);

        Button btnPay = findViewById(R.id.btnPay);
        btnPay.setOnClickListener(payClickListener);

        makePayment();
    }

    public void onSuccess(JSONObject obj)
    {
        // Any success response simply closes the screen.
        finish();
    }

    public void onFailure(JSONObject obj)
    {
        // Failures reuse the payment response handling, which shows the Error message when Success
        // is false.
        onPaymentResponse(obj);
    }


}
