/*
 * Takes an email address and asks ApiClient to start a password reset for it, swapping the send
 * button for a progress bar while the request is out. showError and returnToBusinessAreas are
 * public, so other code can end the loading state or leave the screen. returnToBusinessAreas
 * replaces the whole task with the business area chooser and tags it with a resetpassword status.
 */
package com.brarinex.slick;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brarinex.slick.business_areas.BusinessAreaChoiceActivity;

public class ForgotPasswordActivity extends BaseActivity{

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forgot_password);
        ImageView btnBack = this.findViewById(R.id.imgBackIcon);
        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View view){
                ForgotPasswordActivity.this.finish();
            }
        });

        Button btnLogin = findViewById(R.id.btnLogin);
        // The login button only closes this screen and returns to the activity that opened it,
        // exactly like the back icon.
        btnLogin.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View view){
                ForgotPasswordActivity.this.finish();
            }
        });
    }

    public void showError(String errorMessage){
        Toast.makeText(ForgotPasswordActivity.this, errorMessage, Toast.LENGTH_LONG).show();
        setLoading(false);
    }

    public void setLoading(boolean loading){
        Button btnSend = findViewById(R.id.btnSend);
        btnSend.setVisibility(loading ? View.GONE : View.VISIBLE);
        ProgressBar prgUpdate = findViewById(R.id.prgUpdate);
        prgUpdate.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
    
    public void returnToBusinessAreas(){
        Intent i = new Intent(this, BusinessAreaChoiceActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so back
        // cannot return to the reset or login screens.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("Status","resetpassword");
        startActivity(i);
        finish();
    }

    public void reset(View v){
        EditText edtEmail = findViewById(R.id.txtEmail);
        String email = edtEmail.getText().toString();
        // An empty field stops here with an error and sends nothing; whitespace-only input is not
        // treated as empty.
        if(email.isEmpty()){
            showError(getString(R.string.missing_email));
            return;
        }
        setLoading(true);
        new ApiClient().resetPassword(this, email);
    }
}
