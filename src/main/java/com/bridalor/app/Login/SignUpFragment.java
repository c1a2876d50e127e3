/*
 * Collects an email, password and confirmation, checks them in order when the sign-up button is
 * pressed, and registers a local account through the account API. onCreateView binds the views
 * that the validators and signUp later read, so it must run before any click. signUp disables the
 * button and shows the progress bar. The error callback undoes both, while the success callback
 * logs the sign-up, shows a toast and pops this fragment off the back stack. onStop cancels every
 * request tagged with this fragment.
 */
package com.bridalor.app.Login;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bridalor.app.FirebaseServices.BridalorAnalyticsEvents;
import com.bridalor.app.R;
import com.bridalor.app.Utils.AppUtils;
import com.bridalor.app.api.ErrorHandler;
import com.bridalor.app.api.GsonRequest;
import com.bridalor.app.api.RequestHolder;
import com.bridalor.app.api.WebApiClient;

/**
 * Email sign-up. The new account is registered with the backend, then the user goes back to the
 * login form to log in with it.
 */
public class SignUpFragment extends Fragment {

    /**
     * Which kind of account register creates; this form always sends LOCAL.
     */
    public enum AuthType { LOCAL, FACEBOOK, GOOGLE }

    /**
     * These fields are null until onCreateView fills them; the validators and signUp read them
     * afterwards.
     */
    TextInputLayout emailLayout;
    TextInputLayout passwordLayout;
    TextInputLayout confirmPasswordLayout;
    EditText emailInput;
    EditText passwordInput;
    EditText confirmPasswordInput;
    AppCompatButton signUpButton;
    ProgressBar progressBar;

    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, because the fragment manager adds the returned
        // view itself.
        View view = inflater.inflate(R.layout.login_signup, container, false);
        emailLayout = (TextInputLayout) view.findViewById(R.id.tiEmail);
        passwordLayout = (TextInputLayout) view.findViewById(R.id.tiPswrd);
        confirmPasswordLayout = (TextInputLayout) view.findViewById(R.id.tiCnfrmPswrd);
        emailInput = (EditText) view.findViewById(R.id.edEmail);
        passwordInput = (EditText) view.findViewById(R.id.edPswrd);
        confirmPasswordInput = (EditText) view.findViewById(R.id.edCnfrmPswrd);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

        signUpButton = (AppCompatButton) view.findViewById(R.id.btnSignUp);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As on the login form, nothing is validated without a network.
                if (AppUtils.isNetworkConnected(getActivity())) {
                    // && stops at the first failure, so only that field's error is updated. A
                    // later field keeps whatever error it showed before: a bad email leaves an old
                    // mismatch message on the confirm field.
                    if (validateEmail() && validatePassword() && validateConfirmPassword()) {
                        // The password is sent exactly as typed, including any spaces.
                        signUp(emailInput.getText().toString(), passwordInput.getText().toString());
                    }
                } else {
                    AppUtils.showNoNetworkToast(getActivity());
                }
            }
        });
        return view;
    }

    private boolean validateEmail() {
        String email = emailInput.getText().toString();
        if (email.isEmpty()) {
            emailLayout.setError("Email address can't be empty");
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailLayout.setError("Enter a valid email address");
            return false;
        }
        // Clearing the error on success removes a message left by an earlier failed click.
        emailLayout.setError(null);
        return true;
    }

    private boolean validatePassword() {
        // Only emptiness is checked, so any non-empty password passes, even a single character.
        if (passwordInput.getText().toString().isEmpty()) {
            passwordLayout.setError("Your password can't be empty");
            return false;
        }
        passwordLayout.setError(null);
        return true;
    }

    private boolean validateConfirmPassword() {
        // Compares the exact text, so two empty fields match; validatePassword runs earlier in the
        // click chain and rejects an empty password first.
        if (!passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
            confirmPasswordLayout.setError("Your password doesn't match");
            return false;
        }
        confirmPasswordLayout.setError(null);
        return true;
    }

    /**
     * email is final because the success callback reads it for analytics; password is only passed
     * on.
     */
    private void signUp(final String email, String password) {
        AppUtils.hideKeyboard(getActivity(), getView());
        progressBar.setVisibility(View.VISIBLE);
        // The button stays disabled until one of the callbacks runs.
        signUpButton.setEnabled(false);
        // this is the tag that onStop later cancels requests by.
        WebApiClient.getInstance(getActivity()).getAccountApi().register(AuthType.LOCAL, null, email, password, this,
                new RequestHolder<GsonRequest<Void>, Void>() {
                    @Override
                    public void onError(VolleyError error, GsonRequest<Void> request) {
                        super.onError(error, request);
                        ErrorHandler.showErrorDescriptionToast(error, getActivity());
                        // Re-enabling the button lets the user retry after a failure.
                        signUpButton.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(Void result, GsonRequest<Void> request) {
                        super.onSuccess(result, request);
                        // The cast requires the hosting activity to be LoginActivity; any other
                        // host throws ClassCastException here.
                        BridalorAnalyticsEvents.getInstance().logSignUp(((LoginActivity) getActivity()).getFirebaseAnalytics(), email);
                        Toast.makeText(getActivity(), "Your account is created. Log in with it now.", Toast.LENGTH_LONG).show();
                        // The button is not re-enabled on success, because popping the back stack
                        // takes this form off the screen.
                        getFragmentManager().popBackStack();
                    }
                });
    }

    @Override
    public void onStop() {
        //Cancel the requests started by this fragment
        WebApiClient.getInstance(getActivity()).cancelRequests(this);
        super.onStop();
    }
}
