/*
 * Dialog for changing the account password. onCreate reads the username from the arguments and the
 * auth token from AppPreferences, and onCreateView wires up the fields and buttons. A save tap
 * checks the network, validates the old-password and confirmation fields, then calls
 * changePassword. changePassword sends the old and new passwords with the username and token
 * through the account API and shows a snackbar whether the request fails or succeeds. On success
 * the dialog closes itself once that snackbar goes away, and onStop cancels requests made with
 * this fragment.
 */
package com.bridalor.app.UserProfile;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bridalor.app.AppPreferences;
import com.bridalor.app.R;
import com.bridalor.app.Utils.AppUtils;
import com.bridalor.app.api.ErrorHandler;
import com.bridalor.app.api.GsonRequest;
import com.bridalor.app.api.RequestHolder;
import com.bridalor.app.api.WebApiClient;

import org.json.JSONObject;

public class ChangePasswordFragment extends DialogFragment {
    TextInputLayout oldPasswordLayout, newPasswordLayout, confirmPasswordLayout;
    AppCompatButton saveButton;
    EditText oldPasswordEdit, newPasswordEdit, confirmPasswordEdit;
    ImageView closeButton;
    CoordinatorLayout rootLayout;
    /**
     * newPassword and confirmPassword are filled from the widgets in onCreateView, and
     * confirmPassword is read again on each save tap; username and authToken are set once in
     * onCreate.
     */
    String newPassword, confirmPassword, username, authToken;

    private void changePassword(String oldPassword, String newPassword, String username) {
        // The button stays disabled until a callback fires, so a second tap cannot start a
        // parallel request; both onError and onSuccess turn it back on.
        saveButton.setEnabled(false);
        // The fragment itself is passed with the request, and onStop hands the same object to
        // cancelRequests, which ties the request to this dialog.
        WebApiClient.getInstance(getActivity()).getAccountApi().changePassword(oldPassword, newPassword, username, authToken, this,
                new RequestHolder<GsonRequest<JSONObject>, JSONObject>() {
                    @Override
                    public void onError(VolleyError error, GsonRequest<JSONObject> request) {
                        super.onError(error, request);
                        ErrorHandler.showErrorSnackbar(error, rootLayout);
                        saveButton.setEnabled(true);
                    }

                    @Override
                    public void onSuccess(JSONObject response, GsonRequest<JSONObject> request) {
                        super.onSuccess(response, request);
                        if (response.toString() != null) {
                            Snackbar snackbar = Snackbar.make(rootLayout, "Password Updated", Snackbar.LENGTH_LONG);
                            // Closing waits for the snackbar: the callback fires only when the
                            // snackbar is dismissed, and only then does the dialog close.
                            snackbar.addCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar transientBottomBar, int event) {
                                    super.onDismissed(transientBottomBar, event);
                                    ChangePasswordFragment.this.dismiss();
                                }
                            });
                            snackbar.show();
                        }
                        // This runs right after show(), so the button is usable again while the
                        // success snackbar is still on screen.
                        saveButton.setEnabled(true);
                    }
                });
    }

    /**
     * The username travels in the arguments Bundle under the key "username", which onCreate reads
     * back, so both keys must stay the same.
     */
    public static ChangePasswordFragment newInstance(String username) {
        Bundle bundle = new Bundle();
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        bundle.putString("username", username);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Only checks that the field is not empty; nothing here compares it with a stored password. A
     * non-empty value also clears an error left by an earlier failed check.
     */
    public boolean validateOldPassword() {
        if (oldPasswordEdit.getText().toString().isEmpty()) {
            oldPasswordLayout.setError("Your password can't be empty");
            return false;
        } else {
            oldPasswordLayout.setError(null);
        }
        return true;
    }

    /**
     * Returns true only for a non-empty confirmation that matches the new password, and then
     * clears the error. An empty or differing confirmation sets the error and returns false.
     */
    public boolean validateConfirmPassword() {
        // Both values are read fresh from the widgets; these locals shadow the fields of the same
        // names. An empty confirmation fails first, and a pass needs equal strings, so true also
        // means the new password is non-empty: "" and "" fails, "abc" and "abd" fails, "abc" and
        // "abc" passes.
        String newPassword = newPasswordEdit.getText().toString();
        String confirmPassword = confirmPasswordEdit.getText().toString();
        if (confirmPassword.isEmpty()) {
            confirmPasswordLayout.setError("Your password can't be empty");
        } else if (newPassword.equals(confirmPassword)) {
            confirmPasswordLayout.setError(null);
            return true;
        } else {
            confirmPasswordLayout.setError("Your password doesn't match");
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.userprofile_changepassword, container, false);
        oldPasswordLayout = (TextInputLayout) view.findViewById(R.id.tiOldPswrd);
        confirmPasswordLayout = (TextInputLayout) view.findViewById(R.id.tiCnfrmPswrd);
        newPasswordLayout = (TextInputLayout) view.findViewById(R.id.tiNewPswrd);
        rootLayout = (CoordinatorLayout) view.findViewById(R.id.change_password);
        oldPasswordEdit = (EditText) view.findViewById(R.id.edOldPswrd);
        oldPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Validates when the keyboard's Next action leaves this field; returning false
                // leaves the action unconsumed, so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    validateOldPassword();
                }
                return false;
            }
        });
        newPasswordEdit = (EditText) view.findViewById(R.id.edNewPswrd);

        confirmPasswordEdit = (EditText) view.findViewById(R.id.edCnfrmPswrd);
        confirmPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same pattern for Done on the confirmation field; returning false lets the
                // keyboard handle Done as usual.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateConfirmPassword();
                }
                return false;
            }
        });
        closeButton = (ImageView) view.findViewById(R.id.imgClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        newPassword = newPasswordEdit.getText().toString();
        confirmPassword = confirmPasswordEdit.getText().toString();
        saveButton = (AppCompatButton) view.findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation field's text, once it matches the new password, is what gets sent.
                confirmPassword = confirmPasswordEdit.getText().toString();
                // The network check comes first, so an offline tap only shows the toast and leaves
                // any field errors as they were.
                if (AppUtils.isNetworkConnected(getActivity())) {
                    // && stops at the first failure, so with an empty old password the
                    // confirmation error is not refreshed until the old field is filled.
                    if (validateOldPassword() && validateConfirmPassword()) {
                        changePassword(oldPasswordEdit.getText().toString(), confirmPassword, username);
                    }
                } else {
                    AppUtils.showNoNetworkToast(getActivity());
                }
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, username stays null and is passed to changePassword as null.
        if (getArguments() != null) {
            username = getArguments().getString("username");
        }
        // The token is read once here and reused for every request this dialog sends.
        authToken = AppPreferences.getInstance().getAppToken(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Taps outside do not close the dialog; the title feature is requested here, before the
        // dialog's content is set.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStop() {
        // This runs on every stop, so a request still in flight when the dialog leaves the screen
        // is cancelled through WebApiClient.
        WebApiClient.getInstance(getActivity()).cancelRequests(this);
        super.onStop();
    }
}
