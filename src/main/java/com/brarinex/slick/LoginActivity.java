/*
 * Signs a user in by email and password, Google or Facebook, then sends them on once the server
 * returns a profile. Each path calls setLoading(true), stores the secret it sends in credential
 * (the typed password, the Google ID token or the Facebook access token) and calls ApiClient with
 * this activity. onProfileReceived later saves the login with that credential, while showError
 * ends loading and logs out. Social sign-ins also fetch the profile photo in AvatarLoadTask, which
 * masks it and broadcasts USER_IMAGE_CHANGED, and the incoming requestCode extra decides which
 * booking details are forwarded when phone verification is still needed.
 */
package com.brarinex.slick;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseDetailActivity implements GoogleApiClient.OnConnectionFailedListener{
    /**
     * Each sign-in path sets this before its server call, and onProfileReceived reads it, so it
     * must still hold the matching secret when the profile arrives; it starts empty.
     */
    private String credential = "";
    private CallbackManager callbackManager;

    /**
     * A reference to the activity for the Facebook callbacks, where this names the anonymous
     * callback object instead.
     */
    private LoginActivity self = this;

    /**
     * Copied from the launching intent in onCreate and 0 if absent; only 3 and 4 change what
     * onProfileReceived passes to VerifyActivity.
     */
    private int requestCode = 0;

    /**
     * Downloads one avatar image in the background, then on the main thread clips it to the
     * user_mask shape, saves it through SessionPrefs and announces the change by broadcast.
     */
    private class AvatarLoadTask extends AsyncTask<String, Void, Bitmap>{
        Context context;

        public AvatarLoadTask(Context context){
            this.context = context;
        }

        protected Bitmap doInBackground(String... urls){
            Bitmap image = null;
            // Only urls[0] is used; any failure while opening or decoding leaves image null, which
            // onPostExecute turns into the default icon.
            try(InputStream inputStream = new URL(urls[0]).openStream()){   // Download Image from URL
                image = BitmapFactory.decodeStream(inputStream);
            } catch(Exception e){
            }
            return image;
        }

        protected void onPostExecute(Bitmap result){
            Bitmap maskedResult;
            if(context == null){
                return;
            }
            if(result == null){
                maskedResult = BitmapFactory.decodeResource(LoginActivity.this.getResources(), R.drawable.user_dark_icon);
            } else{
                Bitmap mask = BitmapFactory.decodeResource(LoginActivity.this.getResources(), R.drawable.user_mask);
                // The photo is stretched to exactly the mask's size, ignoring aspect ratio, so the
                // two bitmaps line up when both are drawn at 0,0.
                result = Bitmap.createScaledBitmap(result, mask.getWidth(), mask.getHeight(), false);

                maskedResult = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(maskedResult);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // DST_IN keeps the already drawn photo only where the mask is opaque, scaled by
                // the mask's alpha, so pixels outside the mask shape become transparent.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

                canvas.drawBitmap(result, 0, 0, null);
                // The mask has to be drawn second; drawn first, it would leave no photo pixels for
                // DST_IN to keep.
                canvas.drawBitmap(mask, 0, 0, paint);
                paint.setXfermode(null);
            }
            // Both the masked photo and the fallback icon reach this save, so a failed download
            // still stores the default icon as the login image.
            SessionPrefs.saveLoginImage(context, maskedResult);

            Intent i = new Intent();
            i.setAction("USER_IMAGE_CHANGED");
            LoginActivity.this.sendBroadcast(i);
        }
    }

    public void setLoading(boolean isLoading){
        Button btnSignIn = findViewById(R.id.btnLogin);
        btnSignIn.setVisibility(isLoading ? View.GONE : View.VISIBLE);

        ProgressBar prgSignIn = findViewById(R.id.prgUpdate);
        prgSignIn.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        Button btnGoogle = findViewById(R.id.btnGoogle);
        // The social buttons are null-checked so a layout without them still works; while loading
        // they are disabled and greyed out.
        if(btnGoogle != null){
            btnGoogle.setEnabled(!isLoading);
            btnGoogle.setTextColor(isLoading ? ContextCompat.getColor(this, R.color.filter_light_grey) : Color.WHITE);
        }
        Button btnFacebook = findViewById(R.id.btnFacebook);
        if(btnFacebook != null){
            btnFacebook.setEnabled(!isLoading);
            btnFacebook.setTextColor(isLoading ? ContextCompat.getColor(this, R.color.filter_light_grey) : Color.WHITE);
        }
    }

    public void facebookLogin(View v){
        setLoading(true);
        // Only the email read permission is requested; the result comes back through
        // onActivityResult to the CallbackManager registered in onCreate.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
    }

    public void googleLogin(View v){
        setLoading(true);
        // The Google client is built once and kept in the static SessionPrefs.googleApiClient for
        // reuse; it asks for the email and an ID token for the google_signin_key client ID.
        if(SessionPrefs.googleApiClient == null){
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(getString(R.string.google_signin_key))
                    .build();

            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            // Auto-manage ties the client's connection to this activity and reports failures to
            // onConnectionFailed; onPause releases it with stopAutoManage.
            builder.enableAutoManage(this, this);
            builder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
            SessionPrefs.googleApiClient = builder.build();
        }

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(SessionPrefs.googleApiClient);
        // Request code 1 is the value onActivityResult matches to handle the Google result.
        startActivityForResult(signInIntent, 1);
    }

    public void login(View v){
        final EditText edtEmail = findViewById(R.id.txtEmail);
        final EditText edtPassword = findViewById(R.id.txtPassword);
        // Both fields must be non-empty before anything is sent; each failure goes through
        // showError, which also calls SessionPrefs.logout.
        if(edtEmail.getText().toString().isEmpty()){
            showError(getString(R.string.missing_email));
            return;
        }
        if(edtPassword.getText().toString().isEmpty()){
            showError(getString(R.string.missing_password));
            return;
        }
        credential = edtPassword.getText().toString();
        setLoading(true);
        new ApiClient().authenticateUser(this, getString(R.string.login_provider_email), edtEmail.getText().toString(), edtPassword.getText().toString());
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case 1:
                // Result returned from launching the Google sign-in intent
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if(result.isSuccess()){
                    // Signed in successfully.
                    GoogleSignInAccount acct = result.getSignInAccount();
                    if(acct == null){
                        break;
                    }
                    // The photo URL is optional; without one no avatar is fetched and only the
                    // server registration runs.
                    String imgUrl = "";
                    credential = acct.getIdToken();

                    if(acct.getPhotoUrl() != null){
                        imgUrl = acct.getPhotoUrl().toString();
                    }
                    if(!imgUrl.isEmpty()){
                        SessionPrefs.saveLoginImageUrl(this, imgUrl);
                        new AvatarLoadTask(getApplicationContext()).execute(new String[]{imgUrl});
                    }

                    // The Google account ID and the ID token held in credential go to registerUser
                    // along with the email and the given and family names.
                    new ApiClient().registerUser(this, getString(R.string.login_provider_google), acct.getId(), acct.getEmail(), credential, acct.getGivenName(), acct.getFamilyName());
                } else{
                    // Sign-in failed.
                    Log.e(getLocalClassName(), result.getStatus().toString());
                    showError(String.format(getString(R.string.error_sign_in_failed), getString(R.string.google)));
                    setLoading(false);
                }
                break;
            // Results under this code go to the Facebook CallbackManager, which then calls the
            // FacebookCallback registered in onCreate.
            case 64206:
                callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private String facebookUserId;

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The SDK is initialised with the application context before the callback manager is
        // created and the login callback registered.
        com.facebook.FacebookSdk.sdkInitialize(this.getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>(){
            @Override public void onSuccess(LoginResult loginResult){
                credential = loginResult.getAccessToken().getToken();
                facebookUserId = loginResult.getAccessToken().getUserId();
                // After login, a Graph me request asks for id, names, email and picture;
                // registration happens only in its completion callback, once those fields are
                // known.
                GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback(){
                    @Override public void onCompleted(JSONObject object, GraphResponse response){
                        JSONObject facebookUserDetails = response
                                .getJSONObject();
                        String facebookEmail = "";
                        String facebookFirstName = "";
                        String facebookLastName = "";
                        String facebookImage = "";
                        if(facebookUserDetails != null){
                            // The fields are read in order and a missing one throws, leaving it
                            // and every later field empty: with no email granted, the email, both
                            // names and the image all stay empty and no avatar is fetched, yet
                            // registerUser still runs.
                            try{
                                facebookEmail = facebookUserDetails.getString("email");
                                facebookFirstName = facebookUserDetails.getString("first_name");
                                facebookLastName = facebookUserDetails.getString("last_name");
                                facebookImage = facebookUserDetails
                                        .getJSONObject("picture")
                                        .getJSONObject("data")
                                        .getString("url");
                            } catch(JSONException e){
                                Log.e("slick", e.getMessage());
                            }
                        }
                        if(!facebookImage.isEmpty()){
                            Context context = getApplicationContext();
                            SessionPrefs.saveLoginImageUrl(context, facebookImage);
                            new AvatarLoadTask(context).execute(new String[]{facebookImage});
                        }
                        // self is passed because this here would be the Graph callback; credential
                        // and facebookUserId were set in onSuccess before the request began.
                        new ApiClient().registerUser(self, getString(R.string.login_provider_facebook), facebookUserId, facebookEmail, credential, facebookFirstName, facebookLastName);
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,first_name,last_name,email,picture");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override public void onCancel(){
                // Cancelling only restores the buttons; unlike onError it shows no message and
                // does not log out.
                setLoading(false);
            }

            @Override public void onError(FacebookException exception){
                Log.e("slick", exception.getMessage());
                showError(String.format(getString(R.string.error_sign_in_failed), getString(R.string.facebook)));
            }
        });

        setContentView(R.layout.login);

        this.requestCode = getIntent().getIntExtra("requestCode", 0);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.hide();
        }

        ImageView btnBack = this.findViewById(R.id.imgCloseIcon);
        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View view){
                LoginActivity.this.setResult(RESULT_CANCELED);
                LoginActivity.this.finish();
            }
        });

        Button btnSignUp = this.findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View view){
                Intent newIntent = new Intent(view.getContext(), SignupActivity.class);
                LoginActivity.this.startActivity(newIntent);
            }
        });

        Button btnForgotPassword = this.findViewById(R.id.btnForgotPassword);
        btnForgotPassword.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View view){
                Intent newIntent = new Intent(view.getContext(), ForgotPasswordActivity.class);
                LoginActivity.this.startActivity(newIntent);
            }
        });
    }

    @Override public void onPause(){
        super.onPause();
        // The shared client lives in SessionPrefs beyond this activity, so its auto-manage link to
        // this activity is released on pause.
        if(SessionPrefs.googleApiClient != null){
            SessionPrefs.googleApiClient.stopAutoManage(this);
        }
    }

    @Override public void onConnectionFailed(ConnectionResult connectionResult){
        showError(getString(R.string.connection_failed));
    }

    public void showError(String errorMessage){
        Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
        setLoading(false);
        // Every error also calls SessionPrefs.logout, including the empty-field checks and
        // connection failures, not only failed sign-ins.
        SessionPrefs.logout(this);
    }

    public void onProfileReceived(JSONObject profile){
        // Saves the profile with the credential of whichever sign-in path ran, then reads it back
        // as the logged-in user.
        SessionPrefs.saveLoginFromJson(this, profile, credential);
        UserAccount user = SessionPrefs.getLoggedInUser(this);
        Customer customer = new Customer(profile);

        // An unverified mobile is flagged as waiting for confirmation even when the profile
        // screen, not verification, is opened next.
        if(!customer.mobileVerified){
            SessionPrefs.saveUserWaitingConfirm(this, true);
        }

        // A missing mobile number or an unagreed privacy policy wins: the profile screen opens
        // with the privacy prompt and verification is not started here.
        if(user.mobile.isEmpty() || !SessionPrefs.isPrivacyAgreed(this, user)){
            Intent newIntent = new Intent(LoginActivity.this, ProfileActivity.class);
            newIntent.putExtra("showPrivacyPrompt", true);
            LoginActivity.this.startActivity(newIntent);
        } else if(!customer.mobileVerified){
            Intent oldIntent = getIntent();

            Intent newIntent = new Intent(LoginActivity.this, VerifyActivity.class);
            // CLEAR_TASK with NEW_TASK leaves VerifyActivity as the only activity in its task.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
            // For requestCode 3 the appointment option, title, ID and location are forwarded; for
            // 4 the ID always, and title and location only when the title is non-empty; other
            // codes forward only the type.
            if(requestCode == 3){
                newIntent.putExtra("requestCode", requestCode);
                newIntent.putExtra("apptOpt", (Parcelable)oldIntent.getParcelableExtra("apptOpt"));
                newIntent.putExtra("Title", oldIntent.getStringExtra("Title"));
                newIntent.putExtra("ID", oldIntent.getIntExtra("ID", 0));
                newIntent.putExtra("location", (Parcelable)oldIntent.getParcelableExtra("location"));
            } else if(requestCode == 4){
                newIntent.putExtra("requestCode", requestCode);
                String title = oldIntent.getStringExtra("Title");
                if(title != null && !title.isEmpty()){
                    newIntent.putExtra("Title", title);
                    newIntent.putExtra("location", (Parcelable)oldIntent.getParcelableExtra("location"));
                }
                newIntent.putExtra("ID", oldIntent.getIntExtra("ID", 0));
            }
            newIntent.putExtra("type", "mobile");
            LoginActivity.this.startActivity(newIntent);
        }
        // Whichever branch ran, this screen reports RESULT_OK, closes itself and broadcasts
        // USER_AUTH_STATUS_CHANGED.
        LoginActivity.this.setResult(RESULT_OK);
        LoginActivity.this.finish();
        Intent authStatus = new Intent();
        authStatus.setAction("USER_AUTH_STATUS_CHANGED");
        LoginActivity.this.sendBroadcast(authStatus);
    }

}
