package jp.solrevel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.UserInfo;

import java.util.concurrent.TimeUnit;

/**
 * Two-step phone verification: the first tap sends an SMS to the typed number, and the second
 * signs in with the six-digit code. The screen finishes with RESULT_OK on success.
 */
public class SMSActivity extends AppCompatActivity {
    AppController app;
    EditText phoneNumber,code;
    Button postButton;
    ProgressBar progressBar;
    TextView explain;

    private FirebaseAnalytics mFirebaseAnalytics;
    private Tracker mTracker;

    private FirebaseAuth mAuth;
    private String mVerificationId;//verification ID we got from Firebase in onCodeSent
    private PhoneAuthProvider.ForceResendingToken mResendToken; //Token that helps us avoid quota errors on resends
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;


    private TextWatcher changeCode = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Enabled only at exactly six characters; after onCodeSent the button stays disabled
            // until then.
            if( code.getText().toString().length() == 6){
                postButton.setEnabled(true);
            }else{
                postButton.setEnabled(false);
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        app = (AppController) this.getApplication();
        mTracker = app.getDefaultTracker();
        // Logged before the check below, so it is recorded even when the screen closes at once.
        mFirebaseAnalytics.logEvent("SMS認証",null);

        if( app.mainActivity == null){
            finish();
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.SMS認証));

        phoneNumber = (EditText)findViewById(R.id.phoneNumber);
        phoneNumber.setSelection(phoneNumber.getText().length());
        code = (EditText)findViewById(R.id.code);
        code.addTextChangedListener(changeCode);
        postButton = (Button)findViewById(R.id.postButton);
        explain = (TextView)findViewById(R.id.explain);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        mAuth = FirebaseAuth.getInstance();
        // Assumes a signed-in user. When the account already has a phone number, the "phone"
        // provider is unlinked; this runs asynchronously and setup continues without waiting.
        if (! TextUtils.isEmpty( mAuth.getCurrentUser().getPhoneNumber())) {
            for (UserInfo user : mAuth.getCurrentUser().getProviderData()) {
                String providerId = user.getProviderId();
                Log.d("debug","providerId = " + providerId);
                if (providerId.equals("phone")) {
                    mAuth.getCurrentUser().unlink(providerId).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {

                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Unlinking the phone provider succeeded
                                Log.d("debug", "unlink 1 uid = " + mAuth.getCurrentUser().getUid());
                                Log.d("debug", "unlink 2 uid = " + task.getResult().getUser().getUid());

                            } else {
                                Log.w("debug", "linkWithCredential:failure", task.getException());
                            }
                        }
                    });
                }
            }
        }
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases the phone number can be instantly
                //     verified without needing to send or enter a verification code.
                // 2 - Auto-retrieval. On some devices Google Play services can automatically
                //     detect the incoming verification SMS and perform verification without
                //     user action.
                Log.d("debug", "onVerificationCompleted:" + credential);

                // Signs in without the code step, so the code field may never be used.
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // This callback is invoked if an invalid request for verification is made,
                // for instance if the phone number format is not valid.
                Log.d("debug", "onVerificationFailed", e);

                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                    phoneNumber.setError(getString(R.string.無効な電話番号です));
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    Toast.makeText(SMSActivity.this,getString(R.string.制限を越しました), Toast.LENGTH_LONG).show();
                }
                // Every failure re-enables the button and hides the progress bar so the number can
                // be sent again; only the two exception types above show a message.
                postButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
                // The SMS verification code has been sent to the provided phone number, we
                // now need to ask the user to enter the code and then construct a credential
                // by combining the code with a verification ID.
                Log.d("debug", "onCodeSent:" + verificationId);

                // Save verification ID and resending token so we can use them later
                mVerificationId = verificationId;
                mResendToken = token;

                // clickPost picks its step from this visibility. This is the only place the number
                // field is hidden, so mVerificationId is set whenever the code step runs.
                phoneNumber.setVisibility(View.GONE);
                code.setVisibility(View.VISIBLE);
                postButton.setText(getString(R.string.続ける));
                explain.setText( getString(R.string.お送りした６桁のコードを入力して下さい) );
                progressBar.setVisibility(View.GONE);
            }
        };
    }

    @Override
    public boolean onSupportNavigateUp(){
        this.finish();
        return true;
    }

    public void clickPost(View v){
        // Disabled at once to block a second tap while a request runs; every early exit must
        // restore it.
        postButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        if( phoneNumber.getVisibility() == View.VISIBLE ) {
            if( TextUtils.isEmpty(phoneNumber.getText().toString())){
                postButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                return;
            }
            // Up to 60 s is allowed for automatic SMS retrieval; passing the activity ties the
            // callbacks to its lifecycle.
            PhoneAuthProvider.getInstance().verifyPhoneNumber(
                    phoneNumber.getText().toString(),        // Phone number to verify
                    60,                 // Timeout duration
                    TimeUnit.SECONDS,   // Unit of timeout
                    this,               // Activity (for callback binding)
                    mCallbacks);        // OnVerificationStateChangedCallbacks
        }else{
            verifyPhoneNumberWithCode(mVerificationId, code.getText().toString());
        }
    }

    private void verifyPhoneNumberWithCode(String verificationId, String code) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithPhoneAuthCredential(credential);
    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d("debug", "signInWithCredential:success");

                            Log.d("debug", "PhoneNumber uid = " + mAuth.getCurrentUser().getPhoneNumber());

                            // The caller receives RESULT_OK with an empty intent.
                            Intent intent = new Intent();
                            setResult(Activity.RESULT_OK,intent);
                            finish();

                        } else {
                            // Sign in failed, display a message and update the UI
                            Log.w("debug", "signInWithCredential:failure", task.getException());
                            // An invalid code leaves the button disabled; the watcher enables it
                            // again once the code is edited back to six characters.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                code.setError("Invalid code.");
                                postButton.setEnabled(false);
                                progressBar.setVisibility(View.GONE);
                            } else {
                                // Any other failure (no network, for one) lets the user try again.
                                postButton.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                });
    }
}
