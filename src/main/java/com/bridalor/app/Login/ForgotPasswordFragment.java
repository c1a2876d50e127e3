/*
 * Shows the password reset screen. The button validates the typed email and, if it is valid, shows
 * a long snackbar whose dismissal pops the back stack to leave this screen. validateEmail either
 * marks the input layout with an error or clears it. The reset listener is attached before the
 * email fields are looked up, which works because it only reads them when clicked.
 */
package com.bridalor.app.Login;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bridalor.app.R;

public class ForgotPasswordFragment extends Fragment{
    EditText emailField;
    Button resetButton;
    TextInputLayout emailLayout;
    CoordinatorLayout coordinatorLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_forgot, container, false);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinator_layout);

        //Configure reset password button push
        resetButton = (Button) view.findViewById(R.id.btnReset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid address leaves only the error on the field and shows no snackbar.
                if (validateEmail()) {
                    final Snackbar snackbar = Snackbar.make(coordinatorLayout,
                            "We already send you an email with the instructions on how to reset your password.",
                            Snackbar.LENGTH_LONG);

                    //back to login on snackbar dismissed
                    snackbar.addCallback(new Snackbar.Callback() {
                        // The screen leaves once the snackbar goes, by swipe or timeout, but not when
                        // a second reset replaces it or the screen has already gone.
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            if (event != DISMISS_EVENT_CONSECUTIVE && isAdded())
                                ForgotPasswordFragment.this.getFragmentManager().popBackStack();
                        }
                    });
                    snackbar.show();
                }
            }
        });

        emailField = (EditText) view.findViewById(R.id.edEmail);
        emailLayout = (TextInputLayout) view.findViewById(R.id.tiEmail);
        return view;
    }

    /**
     * Validate typed email
     */
    public boolean validateEmail(){
        boolean valid = true;

        // The text is read fresh on each call, so edits made after a failed check are picked up.
        String email = emailField.getText().toString();

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailLayout.setError("Enter a valid email address");
            valid = false;
        } else {
            // Clearing the error removes any message left by an earlier failed attempt.
            emailLayout.setError(null);
        }
        return valid;
    }
}
