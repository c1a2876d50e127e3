/*
 * Dialog that edits the signed-in user's profile. onCreate copies the stored UserProfileModel and
 * the token from AppPreferences into fields, and onCreateView pushes them into the widgets and
 * wires up the gender picker, photo, change-password and save actions. A save tap reads the
 * widgets back, reports the values to the target fragment through resultIntent, builds a new
 * UserProfileModel and, when online, sends it through updateProfile, which stores the model and
 * closes the dialog on success. Photos go from the camera or gallery through onActivityResult to
 * PhotoCropFragment and come back under request code 1. onStop cancels requests and onDestroyView
 * stops the bitmap executor.
 */
package com.bridalor.app.UserProfile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.bridalor.app.Model.RegistrationModel.Email;
import com.bridalor.app.Model.RegistrationModel.Name;
import com.bridalor.app.Model.RegistrationModel.UserProfileModel;
import com.bridalor.app.AppPreferences;
import com.bridalor.app.FirebaseServices.BridalorAnalyticsEvents;
import com.bridalor.app.R;
import com.bridalor.app.Utils.AppUtils;
import com.bridalor.app.api.ErrorHandler;
import com.bridalor.app.api.GsonRequest;
import com.bridalor.app.api.RequestHolder;
import com.bridalor.app.api.WebApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Dialog-style screen that edits the stored user profile. Fields are loaded from AppPreferences in
 * onCreate and written back into the widgets when the view is built.
 */
public class EditProfileFragment extends DialogFragment {
    /**
     * These fields hold copies of the stored profile, set in onCreate and overwritten from the
     * widgets on each save tap; gender is also set by the gender dialog. They stay null when no
     * profile is stored.
     */
    private String firstName, lastName, contactNo, gender, email, username;
    private String photoUrl, accessToken;
    private NetworkImageView userImageView;
    private ImageView photoEditButton, closeButton;
    private TextView genderView, saveButton, changePasswordView;
    /**
     * Decides whether the change-password link is shown, and is carried into every model built on
     * save.
     */
    private boolean localUser;
    private EditText firstNameEdit, lastNameEdit, emailEdit, contactEdit;
    private ImageLoader imageLoader;
    private ExecutorService executor;

    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    /**
     * Built on each save tap and written to AppPreferences only when updateProfile succeeds.
     */
    private UserProfileModel profileModel;
    /**
     * Set from the crop result. Once set, it wins over photoUrl for display, for the result extras
     * and for the saved model.
     */
    Uri selectedPhotoUri;
    InputMethodManager inputMethodManager;

    {
        // The initializer block runs once per fragment instance, so one Intent serves every save
        // tap and later taps overwrite the same extra keys.
        resultIntent = new Intent();
    }

    /**
     * Wraps loadImageIntoView so it can be handed to the executor. run() uses only the uri and the
     * view, loads nothing without a picked photo, and sets the view on the view's own thread.
     */
    public static class BitmapLoadTask implements Runnable {
        Context context;
        Uri uri;
        NetworkImageView imageView;

        public BitmapLoadTask(Context context, Uri uri, NetworkImageView imageView) {
            this.context = context;
            this.uri = uri;
            this.imageView = imageView;
        }

        @Override
        public void run() {
            if (uri != null) {
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadImageIntoView(uri, imageView);
                    }
                });
            }
        }
    }

    Intent resultIntent;

    private FirebaseAnalytics firebaseTracker;

    private void showGenderDialog() {
        final CharSequence[] options = {"Female", "Male"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Index 0 is Female. Only a stored gender equal to "male" in any case, such as "MALE",
        // preselects 1, so null or any other text shows Female checked.
        int selectedItem = 0;

        if (gender != null && gender.equalsIgnoreCase("male")) {
            selectedItem = 1;
        }
        builder.setTitle("Choose Your Gender");
        builder.setSingleChoiceItems(options, selectedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking an option updates both the label and the gender field right away, then
                // closes the list.
                genderView.setText(options[which]);
                gender = options[which].toString();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showPhotoDialog() {
        final CharSequence[] options = {"Take Photo", "Choose from Gallery", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Add Photo!");
        builder.setCancelable(true);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Options are matched by their label text, so changing a label here also changes
                // which branch runs.
                if (options[item].equals("Take Photo")) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Camera and gallery share request code 10012. onActivityResult sends
                    // either one to the crop step.
                    startActivityForResult(intent, 10012);
                } else if (options[item].equals("Choose from Gallery")) {
                    Intent intent = new Intent(
                            Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), 10012);
                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    public static void loadImageIntoView(Uri imageUri, ImageView imageView) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap;
        // With inJustDecodeBounds set, this first decode returns no bitmap and only fills
        // outHeight and outWidth from the file header.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 4;

        BitmapFactory.decodeFile(new File(imageUri.getPath()).getAbsolutePath(), options);
        int imageHeight = options.outHeight;
        // Both decodes use the path part of the Uri as a file path.
        String imagePath = imageUri.getPath();
        // Taller than 700 px: decoded at full size, then scaled to exactly 100x100 with no aspect
        // kept, so a 3000x2000 photo ends up 100x100. Otherwise BitmapDecoder decodes with a 128x128
        // target.
        if (imageHeight > 700) {
            bitmap = BitmapFactory.decodeFile(imagePath);
            bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageBitmap(BitmapDecoder.decodeSampledBitmap(imageUri, 128, 128));
        }
    }

    private void updateProfile(String firstName, String lastName, final String username, String gender, String email) {
        // The button stays disabled while the request is in flight; only onError turns it back on,
        // because success closes the dialog.
        saveButton.setEnabled(false);
        // The request is registered with this fragment, which lets the cancelRequests(this) call
        // in onStop() cancel it.
        WebApiClient.getInstance(getActivity()).getAccountApi().updateProfile(firstName, lastName, username, email, gender, accessToken,
                this, new RequestHolder<GsonRequest<JSONObject>, JSONObject>() {
                    @Override
                    public void onError(VolleyError error, GsonRequest<JSONObject> request) {
                        super.onError(error, request);
                        ErrorHandler.showErrorToast(error, getActivity());
                        saveButton.setEnabled(true);
                    }

                    @Override
                    public void onSuccess(JSONObject response, GsonRequest<JSONObject> request) {
                        super.onSuccess(response, request);
                        BridalorAnalyticsEvents.getInstance().logSaveProfile(firebaseTracker, username);
                        // Stores the model that the save tap built just before this call, so the
                        // stored profile changes only once the request succeeds.
                        AppPreferences.getInstance().saveUserProfile(getActivity(), profileModel);
                        Toast.makeText(getActivity(), "Update successfully!", Toast.LENGTH_SHORT).show();
                        EditProfileFragment.this.dismiss();
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.userprofile_editprofile, container, false);
        // Kept for the crop transaction started in onActivityResult.
        fragmentManager = getActivity().getSupportFragmentManager();
        firstNameEdit = (EditText) view.findViewById(R.id.edFirstName);
        firstNameEdit.setText(firstName);
        photoEditButton = (ImageView) view.findViewById(R.id.btn_photo_edit);
        lastNameEdit = (EditText) view.findViewById(R.id.edLastName);
        lastNameEdit.setText(lastName);
        emailEdit = (EditText) view.findViewById(R.id.edEmail);
        emailEdit.setText(email);
        contactEdit = (EditText) view.findViewById(R.id.edContact);
        contactEdit.setText(contactNo);
        genderView = (TextView) view.findViewById(R.id.edGender);
        genderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGenderDialog();
            }
        });
        genderView.setText(gender);
        changePasswordView = (TextView) view.findViewById(R.id.edChgePswrd);
        // Only local users see the change-password link; for others it is GONE and takes no space.
        if (localUser) {
            changePasswordView.setVisibility(View.VISIBLE);
        } else {
            changePasswordView.setVisibility(View.GONE);
        }
        changePasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened with the username loaded in onCreate, which the password dialog reads
                // back from its arguments.
                ChangePasswordFragment changePasswordFragment = ChangePasswordFragment.newInstance(EditProfileFragment.this.username);
                changePasswordFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
                changePasswordFragment.show(getActivity().getSupportFragmentManager(), "UserPasswordFragment");
            }
        });

        closeButton = (ImageView) view.findViewById(R.id.imgClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileFragment.this.dismiss();
            }
        });
        userImageView = (NetworkImageView) view.findViewById(R.id.imageUser);
        imageLoader = VolleyManager.getInstance(getActivity()).getImageLoader();
        // The edit badge is hidden and the image disabled on every path below. A disabled view
        // does not deliver clicks, so the listener set further down does not open the photo dialog
        // while the image stays disabled.
        photoEditButton.setVisibility(View.GONE);
        userImageView.setEnabled(false);
        // A photo picked earlier and still held when the view is rebuilt is decoded from the
        // device. Otherwise the stored URL is loaded, or the default image is used when the URL is
        // null or empty.
        if (selectedPhotoUri != null) {
            userImageView.setImageBitmap(BitmapDecoder.decodeSampledBitmap(selectedPhotoUri, 128, 128));
        } else {
            if (photoUrl == null || photoUrl.isEmpty()) {
                userImageView.setDefaultImageResId(R.drawable.ic_default_user);
            } else {
                userImageView.setImageUrl(photoUrl, imageLoader);
                userImageView.setErrorImageResId(R.drawable.ic_default_user_error);
                photoEditButton.setVisibility(View.GONE);
                userImageView.setEnabled(false);
            }
        }
        // Single background thread for the bitmap task, shut down with the view.
        executor = Executors.newSingleThreadExecutor();
        // When selectedPhotoUri is null at this point, the submitted task does nothing.
        executor.submit(new BitmapLoadTask(getContext(), selectedPhotoUri, userImageView));
        userImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoDialog();
            }
        });

        saveButton = (TextView) view.findViewById(R.id.imgSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Widget text is read back into the fields first, so the extras, the model and the
                // request all carry what is on screen at the time of the tap.
                firstName = firstNameEdit.getText().toString();
                lastName = lastNameEdit.getText().toString();
                email = emailEdit.getText().toString();
                contactNo = contactEdit.getText().toString();
                gender = genderView.getText().toString();

                resultIntent.putExtra("firstName", firstName);
                resultIntent.putExtra("secondName", lastName);
                resultIntent.putExtra("email", email);
                resultIntent.putExtra("contact", contactNo);
                resultIntent.putExtra("gender", gender);
                // With neither a stored URL nor a picked photo, "photo" is an empty string. A
                // picked photo goes in as a Uri and beats a stored URL, which goes in as a String,
                // so the receiver sees either type under this key.
                if (photoUrl == null && selectedPhotoUri == null && !Uri.EMPTY.equals(selectedPhotoUri)) {
                    resultIntent.putExtra("photo", "");
                } else {
                    if (selectedPhotoUri != null) {
                        resultIntent.putExtra("photo", selectedPhotoUri);
                    } else if (photoUrl != null) {
                        resultIntent.putExtra("photo", photoUrl);
                    }
                }
                // The target fragment receives the new values here, before the network check, so
                // it gets them even when no update is sent. The code that shows this dialog must
                // set a target fragment first.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, resultIntent);
                Email emailModel = new Email();
                emailModel.setEmail(email);
                Name name = new Name();
                name.setGivenName(firstName);
                name.setFamilyName(lastName);
                // The stored model uses the same order: the picked photo as a string, then the
                // stored URL, otherwise the constructor without a photo.
                if (selectedPhotoUri != null) {
                    profileModel = new UserProfileModel(emailModel, name, contactNo, gender, selectedPhotoUri.toString(), username, localUser);
                } else if (photoUrl != null) {
                    profileModel = new UserProfileModel(emailModel, name, contactNo, gender, photoUrl, username, localUser);
                } else {
                    profileModel = new UserProfileModel(emailModel, name, contactNo, gender, username, localUser);
                }

                // When offline, nothing is sent and profileModel is not stored, but the dialog
                // stays open with the typed values.
                if (AppUtils.isNetworkConnected(getActivity())) {
                    updateProfile(firstName, lastName, username, gender, email);
                } else {
                    AppUtils.showNoNetworkToast(getActivity());
                }
                // The keyboard is hidden after every tap, whichever branch ran.
                inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
        // The host activity must be a UserProfileActivity, or this cast fails while the view is
        // built.
        firebaseTracker = ((UserProfileActivity) getActivity()).getFirebaseAnalytics();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two results arrive here: 10012 from the camera or gallery, and 1 from PhotoCropFragment,
        // whose target was set to this fragment with that code.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // The cropped image comes back as a Uri in the "outputUri" extra; with
                    // RESULT_OK, the data Intent is read without a null check.
                    selectedPhotoUri = bundle.getParcelable("outputUri");
                    userImageView.setImageBitmap(BitmapDecoder.decodeSampledBitmap(selectedPhotoUri, 128, 128));
                }
                break;
            case 10012:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    PhotoCropFragment cropFragment = PhotoCropFragment.newInstance(uri);
                    cropFragment.setTargetFragment(this, 1);
                    fragmentTransaction = fragmentManager.beginTransaction();
                    // The crop screen replaces the activity's whole content view and goes on the
                    // back stack, so the back key returns from it.
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(
                            android.R.id.content, cropFragment).addToBackStack("").commit();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no stored profile, every field stays null and localUser stays false; the token is
        // read either way.
        UserProfileModel userProfileModel = AppPreferences.getInstance().getUserProfile(getActivity());
        if (userProfileModel != null) {
            firstName = userProfileModel.getName().getGivenName();
            lastName = userProfileModel.getName().getFamilyName();
            username = userProfileModel.getUsername();
            email = userProfileModel.getEmail().getEmail();
            gender = userProfileModel.getGender();
            contactNo = userProfileModel.getUsrContactNo();
            photoUrl = userProfileModel.getPhoto();
            localUser = userProfileModel.isLocalUser();
        }
        accessToken = AppPreferences.getInstance().getAppToken(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Taps outside do not close this dialog; the close button, the back key or a successful
        // save do.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStop() {
        // This runs on every stop, so an update still in flight when the dialog leaves the screen
        // is cancelled.
        WebApiClient.getInstance(getActivity()).cancelRequests(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Each view gets its own executor, so the view's executor ends with it.
        executor.shutdown();
        super.onDestroyView();
    }
}
