/*
 * Runs the login screen, offering email and password login against the app's account API, and
 * Facebook login followed by a server exchange. Both paths end the same way: a returned token is
 * saved, a login event is logged to the analytics instance fetched from LoginActivity, and
 * restartApp marks the user logged in and relaunches the app. The forgot password and sign up
 * links replace this fragment in the container and add to the back stack. In the Facebook flow,
 * the click registers the callback, the result returns through onActivityResult, and a Graph
 * profile request leads to registerWithFacebook.
 */
package com.bridalor.app.Login;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.bridalor.app.AppPreferences;
import com.bridalor.app.FirebaseServices.BridalorAnalyticsEvents;
import com.bridalor.app.Model.RegistrationModel.AuthToken;
import com.bridalor.app.R;
import com.bridalor.app.Utils.AppUtils;
import com.bridalor.app.api.ErrorHandler;
import com.bridalor.app.api.GsonRequest;
import com.bridalor.app.api.RequestHolder;
import com.bridalor.app.api.WebApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
    TextInputLayout emailLayout;
    TextInputLayout passwordLayout;
    TextView forgotPasswordText;
    AppCompatButton loginButton;
    TextView signUpText;
    EditText emailInput;
    EditText passwordInput;
    /**
     * Typed values are re-read from the inputs on each login click and validation, so the values
     * captured in onCreateView are only a starting point.
     */
    String typedEmail;
    String typedPassword;
    CallbackManager callbackManager;
    LoginButton facebookButton;
    FragmentManager fragmentManager;
    ProgressBar progressBar;

    /**
     * Filled from the Graph profile response; email, gender and the name fields are shared with
     * registerWithFacebook.
     */
    String facebookId;
    String facebookToken;
    String email, fullName, lastName, firstName, gender;


    FirebaseAnalytics firebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be LoginActivity, because the end of this method casts it to
        // fetch the analytics instance.
        View view = inflater.inflate(R.layout.login, container, false);
        emailLayout = (TextInputLayout) view.findViewById(R.id.tiEmail);
        passwordLayout = (TextInputLayout) view.findViewById(R.id.tiPswrd);
        forgotPasswordText = (TextView) view.findViewById(R.id.txtForgot);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPassword();
            }
        });

        emailInput = (EditText) view.findViewById(R.id.edUsrName);
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Checks only when the keyboard's next action is used; returning false lets the
                // keyboard still move focus as usual.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    typedEmail = emailInput.getText().toString();
                    if (typedEmail.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(typedEmail).matches()) {
                        emailLayout.setError("Enter a valid email address");
                    } else {
                        emailLayout.setError(null);
                    }

                }
                return false;
            }
        });

        passwordInput = (EditText) view.findViewById(R.id.edPswrd);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // Same rule as validatePassword, but with a shorter message.
                    if (passwordInput.getText().toString().isEmpty()) {
                        passwordLayout.setError("Cannot be empty");
                    } else {
                        passwordLayout.setError(null);
                    }
                }
                return false;
            }
        });

        typedEmail = emailInput.getText().toString();
        typedPassword = passwordInput.getText().toString();

        loginButton = (AppCompatButton) view.findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typedEmail = emailInput.getText().toString();
                typedPassword = passwordInput.getText().toString();
                // Without a network the toast is shown and nothing is validated. With a network,
                // email is checked before password, and because of && a bad email leaves any old
                // password error in place.
                if (AppUtils.isNetworkConnected(getActivity())){
                    if (validateLoginEmail() && validatePassword()){
                        loginWithEmail(typedPassword, typedEmail);
                    }
                }else {
                    AppUtils.showNoNetworkToast(getActivity());
                }


            }
        });

        signUpText = (TextView) view.findViewById(R.id.txtSignUp);
        signUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignUp();
            }
        });

        //create faceboook log in button
        facebookButton = (LoginButton) view.findViewById(R.id.f_sign_in_button);
        setupFacebookButton();
        facebookButton.setReadPermissions(Arrays.asList("email", "public_profile"));
        callbackManager = CallbackManager.Factory.create();
        // setFragment makes the SDK start its login activity from this fragment, so the result
        // comes back to onActivityResult here.
        facebookButton.setFragment(this);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is registered on each click, before the SDK login flow returns its
                // result.
                facebookButton.registerCallback(callbackManager, facebookCallback);
            }
        });
        //initialize analytics with activity parent
        firebaseAnalytics = ((LoginActivity)getActivity()).getFirebaseAnalytics();

        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The callbackManager is what turns the SDK login result into a call on facebookCallback.
        super.onActivityResult(requestCode, resultCode, data);
        // Pass the activity result back to the Facebook SDK
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public boolean validatePassword() {
        boolean valid = true;

        String password = passwordInput.getText().toString();
        // Only emptiness is checked, so any non-empty password goes on to the server.
        if (password.isEmpty()) {
            passwordLayout.setError("Your password can't be empty");
            valid = false;
        } else {
            passwordLayout.setError(null);
        }

        return valid;
    }

    private boolean showForgotPassword(){
        ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
        fragmentManager = getFragmentManager();
        // The empty back stack name is only a label; adding to the back stack lets back, or
        // ForgotPasswordFragment's pop, return here.
        fragmentManager.beginTransaction().replace(R.id.container, forgotPasswordFragment).addToBackStack("").commit();

        return true;
    }

    private boolean validateLoginEmail(){
        // Starts false and becomes true only on the last branch; empty and malformed addresses get
        // different messages.
        boolean valid = false;

        typedEmail = emailInput.getText().toString();
        if (typedEmail.isEmpty()) {
            emailLayout.setError("Email address can't be empty");
        } else if (!Patterns.EMAIL_ADDRESS.matcher(typedEmail).matches()){
            emailLayout.setError("Enter a valid email address");
        } else {
            emailLayout.setError(null);
            valid = true;
        }

        return valid;
    }

    private void loginWithEmail(String password, final String email){
        // The button stays disabled and the progress bar stays shown until the request ends in
        // onError or onSuccess, which blocks a second submit in the meantime.
        AppUtils.hideKeyboard(getActivity(), getView());
        progressBar.setVisibility(View.VISIBLE);
        // App id and secret come from config data held by AppPreferences and are sent with the
        // password and email.
        String app_id = AppPreferences.getInstance().getConfigData(getContext()).getBridalorAppId();
        String app_secret = AppPreferences.getInstance().getConfigData(getContext()).getBridalorAppSecret();
        loginButton.setEnabled(false);
        // The fragment is passed with the request, and onStop hands the same fragment to
        // cancelRequests.
        WebApiClient.getInstance(getActivity()).getAccountApi().loginWithPassword(password, email, app_id, app_secret, this, new RequestHolder<GsonRequest<AuthToken>, AuthToken>() {
            @Override
            public void onError(VolleyError error, GsonRequest<AuthToken> request) {
                super.onError(error, request);
                ErrorHandler.showErrorDescriptionToast(error, LoginFragment.this.getActivity());
                loginButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
            @Override
            public void onSuccess(AuthToken result, GsonRequest<AuthToken> request) {
                super.onSuccess(result, request);
                String token = result.getAccess_token();
                // With no token nothing is saved and the user stays here; only the button and
                // progress bar are reset.
                if (token != null){
                    // The token is saved before restartApp, so it is already stored when the app
                    // relaunches.
                    AppPreferences.getInstance().saveAppToken(LoginFragment.this.getActivity(), token);
                    BridalorAnalyticsEvents.getInstance().logLocalLogin(firebaseAnalytics, email);
                    restartApp(email);
                }
                loginButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // newMeRequest asks the Graph API for the logged-in user's profile with the new token;
            // the fields to return are set on the request below.
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    // A failed request gives no object.
                    if (object == null) {
                        Toast.makeText(getActivity(), "something went wrong", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Fields from an earlier login are cleared, so none is sent with this account.
                    firstName = lastName = fullName = email = gender = null;
                    try {
                        // If id is missing, getString throws JSONException, which skips the
                        // remaining fields; email then stays null and the user sees the email
                        // permission message.
                        facebookId = object.getString("id");
                        facebookToken = AccessToken.getCurrentAccessToken().getToken();
                        // The has checks keep an absent field null instead of throwing.
                        if (object.has("first_name"))
                            firstName = object.getString("first_name");
                        if (object.has("last_name"))
                            lastName = object.getString("last_name");
                        if (object.has("name"))
                            fullName = object.getString("name");
                        if (object.has("email"))
                            email = object.getString("email");
                        if (object.has("gender"))
                            gender = object.getString("gender");
                    } catch (JSONException ejson) {
                        ejson.printStackTrace();
                    }
                    // Email is required: only when it is present are the Facebook id and token
                    // stored and the server exchange started.
                    if (email != null) {
                        AppPreferences.getInstance().saveFacebookAuth(getActivity(), facebookId, facebookToken);
                        registerWithFacebook(email, lastName, firstName, facebookId, fullName, facebookToken);
                    }else {
                        Toast.makeText(getActivity(), "Email permission is needed to login", Toast.LENGTH_LONG).show();

                    }
                }
            });
            Bundle parameters = new Bundle();
            // Comma-separated field list; it must include email and the name fields read above.
            parameters.putString("fields", "id, first_name, last_name, name, email, gender");
            request.setParameters(parameters);
            request.executeAsync();
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {
            // The SDK's error message is shown as it is.
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
        }
    };

    private void registerWithFacebook(final String email, final String lastName, final String firstName,  final String facebookId, final String fullName, final String accessToken){
        // gender here is the field set in the Graph callback, not a parameter; the other values
        // come from the arguments.
        WebApiClient.getInstance(getActivity()).getAccountApi().loginWithFacebook(email, lastName, firstName, facebookId, gender, fullName, accessToken, this, new
                RequestHolder<GsonRequest<AuthToken>, AuthToken>() {


                    @Override
                    public void onError(VolleyError error, GsonRequest<AuthToken> request) {
                        super.onError(error, request);
                        ErrorHandler.showErrorToast(error, LoginFragment.this.getActivity());
                        //in case of error, revoke facebook permissions
                        revokeFacebookPermissions(LoginFragment.this.facebookId);
                    }

                    @Override
                    public void onSuccess(AuthToken result, GsonRequest<AuthToken> request) {
                        super.onSuccess(result, request);
                        // A response without a token logs the user out of the Facebook session and
                        // shows a toast instead of continuing.
                        String bridalorToken = result.getAccessToken();
                        if (bridalorToken == null) {
                            LoginManager.getInstance().logOut();
                            Toast.makeText(LoginFragment.this.getActivity(),"You aren't getting any token from us", Toast.LENGTH_SHORT).show();
                        }else {
                            // Same ending as email login: store the token, log the event,
                            // relaunch.
                            AppPreferences.getInstance().saveAppToken(LoginFragment.this.getActivity(), bridalorToken);
                            BridalorAnalyticsEvents.getInstance().logFacebookLogin(firebaseAnalytics, facebookId);
                           restartApp(email);
                        }
                    }
                });
    }

    private void setupFacebookButton() {
        // The icon is drawn at 1.5 times its intrinsic size; a 24 by 24 px icon gets bounds 0,0 to
        // 36,36.
        Drawable facebookIcon = ContextCompat.getDrawable(getActivity(), R.drawable.com_facebook_button_icon);
        facebookIcon.setBounds(0, 0, (int) (facebookIcon.getIntrinsicWidth() * 1.5f),
                (int) (facebookIcon.getIntrinsicHeight() * 1.5f));
        // setCompoundDrawables uses the bounds set above, unlike the variant that takes intrinsic
        // sizes.
        facebookButton.setCompoundDrawables(facebookIcon, null, null, null);
        facebookButton.setCompoundDrawablePadding(getActivity().getResources().getDimensionPixelSize(
                R.dimen.fb_drawable_bound));
        // Left padding comes from one dimension and top and bottom padding from another; right
        // padding is 0.
        facebookButton.setPadding(
                getActivity().getResources().getDimensionPixelSize(
                        R.dimen.fb_margin_override_lr),
                getActivity().getResources().getDimensionPixelSize(
                        R.dimen.fb_margin_override_top_bottom),
                0,
                getActivity().getResources().getDimensionPixelSize(
                        R.dimen.fb_margin_override_top_bottom));
    }

    private void revokeFacebookPermissions(String facebookId){
        // A DELETE on the user's permissions edge removes what the app was granted; the callback
        // logs out whatever the outcome.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + facebookId + "/permissions/", null, HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        LoginManager.getInstance().logOut();
                    }
                }).executeAsync();
    }

    private boolean showSignUp(){
        SignUpFragment signUpFragment = SignUpFragment.newInstance();
        fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container,signUpFragment).addToBackStack("").commit();
        return true;
    }


    public void restartApp(String userEmail){
        // Storing "1" is what makes LoginActivity skip the login screen on the relaunch.
        AppPreferences.getInstance().saveLoginStatus(getActivity(), "1");
        // The launch intent with new-task and clear-task flags replaces the whole task, and the
        // new-task flag is needed to start an activity from the application context.
        Intent mStartActivity = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The email travels as the "email" extra of the launch intent.
        mStartActivity.putExtra("email", userEmail);
        getActivity().getApplicationContext().startActivity(mStartActivity);
    }

    @Override
    public void onStop() {
        //Cancel the requests started by this fragment
        WebApiClient.getInstance(getActivity()).cancelRequests(this);
        super.onStop();
    }

}
