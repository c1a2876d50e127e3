/*
 * Shows the signed-in user's stored profile and handles sign-out, closing, and opening the edit
 * and full-screen photo screens. onCreate reads the stored profile, the app token and any Facebook
 * token and id from AppPreferences into fields. onCreateView, which the fragment lifecycle runs
 * afterwards, binds those fields to the layout and wires the click handlers. Edits come back
 * through onActivityResult, because the edit fragment is added with this fragment as its target
 * and request code 0. Sign-out clears the stored credentials and profile, ends the activity and
 * restarts MainActivity in a fresh task.
 */
package com.bridalor.app.UserProfile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.bridalor.app.AppPreferences;
import com.bridalor.app.FirebaseServices.BridalorAnalyticsEvents;
import com.bridalor.app.MainActivity;
import com.bridalor.app.Model.RegistrationModel.UserProfileModel;
import com.bridalor.app.R;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Must be hosted by a UserProfileActivity, since onCreate casts getActivity() to it to get the
 * analytics instance.
 */
public class ViewProfileFragment extends Fragment {
    /**
     * User profile information
     */
    NetworkImageView userImage;
    TextView headerNameText,fullNameText,emailText,genderText,contactText;

    /**
     * Header button layout
     */
    ImageView closeButton,editButton;

    /**
     * Log out layout
     */
    RelativeLayout signOutLayout;

    /**
     * Fragment transaction
     */
    FragmentManager fragmentManager;
    /**
     * Shared by the click handlers below; each one starts a new transaction and commits it, so
     * this only holds the most recent one.
     */
    FragmentTransaction fragmentTransaction;

    /**
     * User information
     */
    String firstName;
    String lastName;
    String email;
    String contactNumber;
    String gender;
    Uri photoUri;
    /**
     * facebookToken stays null unless a Facebook auth bundle was stored; it decides whether the
     * photo is loaded from the network and whether sign-out also logs out of Facebook.
     */
    String photoUrl,sessionId,facebookToken;

    /**
     * Progress bar
     */
    ProgressBar progressBar;
    FrameLayout profileContainer;

    /**
     * Image loader
     */
    ImageLoader imageLoader;

    /**
     * Facebook user id & firebase instance
     */
    private String facebookId;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view= inflater.inflate(R.layout.userprofile_viewprofile, container, false);
        /**
         * Assign Fragment manager
         */
        fragmentManager= getActivity().getSupportFragmentManager();

        /**
         * Assign progressbar & view container
         */
        progressBar=(ProgressBar)view.findViewById(R.id.progressbar);
        profileContainer=(FrameLayout)view.findViewById(R.id.viewprofile);

        /**
         * Assign views
         */
        headerNameText=(TextView)view.findViewById(R.id.txtHeaderFullName);
        fullNameText=(TextView)view.findViewById(R.id.txtFullName);
        emailText=(TextView)view.findViewById(R.id.txtUsrEmail);
        genderText=(TextView)view.findViewById(R.id.txtUsrGender);
        contactText=(TextView)view.findViewById(R.id.txtUsrContact);

        /**
         * Set user contact information
         */
        genderText.setText(gender);
        // These fields were filled in onCreate; if no profile was stored they are null and
        // TextView shows empty text.
        emailText.setText(email);
        contactText.setText(contactNumber);



        /**
         * Set user full name
         */
        if (firstName!=null && !firstName.isEmpty()){
            // Only firstName is checked before joining; with firstName "A" and lastName "B" both
            // views show "A B".
            headerNameText.setText(firstName + " " + lastName);
            fullNameText.setText(firstName + " " + lastName);
        }
        else{
            // INVISIBLE hides the header but keeps its space, and fullNameText keeps the text from
            // the layout.
            headerNameText.setVisibility(View.INVISIBLE);
        }

        /**
         * Set user image view
         */
        userImage=(NetworkImageView)view.findViewById(R.id.imageUser);

        /**
         * Assign image loader
         */
        imageLoader= VolleyManager.getInstance(getActivity()).getImageLoader();

        /**
         * Set user image
         */
        if ((photoUrl!=null && !photoUrl.isEmpty()) || facebookToken!=null){
            // The network image is used when a photo URL is stored or the user signed in with
            // Facebook; otherwise only the default avatar is set and the image gets no click
            // handler, so it cannot open full screen.
            userImage.setImageUrl(photoUrl,imageLoader);
            userImage.setErrorImageResId(R.drawable.ic_default_user_error);
            userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full-screen fragment replaces the whole activity content and goes on the
                    // back stack, so Back returns to this profile.
                    ImageFullScreenFragment imageFullScreenFragment=ImageFullScreenFragment.newInstance(photoUrl);
                    fragmentTransaction=fragmentManager.beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(android.R.id.content,imageFullScreenFragment)
                            .addToBackStack("")
                            .commit();
                }
            });
        }
        else{
            userImage.setDefaultImageResId(R.drawable.ic_default_user);
        }

        /**
         * Assign log out layout
         */
        signOutLayout=(RelativeLayout)view.findViewById(R.id.imgSignOut);
        // Order matters here: the analytics event still sends the email read in onCreate, and the
        // stored authorization and profile are cleared and the login status set to "0" before
        // MainActivity starts.
        signOutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /**
                 * SIGN OUT FROM FACEBOOK
                 */

                if (facebookToken!=null){
                    // Logs out of the Facebook SDK, then sends the asynchronous permission revoke;
                    // both run only for Facebook sign-ins.
                    LoginManager.getInstance().logOut();
                    revokeFacebookPermissions();
                }

                /**
                 * Send firebase analytic event
                 */
                BridalorAnalyticsEvents.getInstance().logSignOut(firebaseAnalytics,email);

                /**
                 * Clear user credentials & profile
                 */
                AppPreferences.getInstance().clearAuthorization(getActivity());
                AppPreferences.getInstance().saveLoginStatus(getActivity(),"0");
                AppPreferences.getInstance().clearUserProfile(getActivity());

                /**
                 * Finish activity
                 */
                getActivity().finish();

                /**
                 * Start main activity
                 */
                Intent main=new Intent(getActivity(), MainActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every activity of the existing task,
                // so Back from MainActivity cannot reach the profile screens.
                main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(main);
            }
        });

        /**
         * Assign close icon
         */
        closeButton=(ImageView) view.findViewById(R.id.imgClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close only finishes the host activity; stored profile and login state stay as
                // they are.
                getActivity().finish();
            }
        });

        /**
         * Assign edit icon
         */
        editButton=(ImageView)view.findViewById(R.id.imgEdit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * Send firebase analytic event
                 */
                BridalorAnalyticsEvents.getInstance().logViewEditProfile(firebaseAnalytics,email);
                /**
                 * Launch edit profile fragment
                 */
                EditProfileFragment editProfileFragment = new EditProfileFragment();
                // Request code 0 is the case onActivityResult handles; the edit fragment reports
                // back to this fragment through it.
                editProfileFragment.setTargetFragment(ViewProfileFragment.this, 0);
                fragmentTransaction = fragmentManager.beginTransaction();
                // The edit screen is added over the activity content rather than replacing it, so
                // this fragment and its views stay alive to receive the edited values.
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).setCustomAnimations(R.anim.anim_in, R.anim.anim_out)
                        .add(android.R.id.content, editProfileFragment)
                        .addToBackStack("")
                        .commit();
            }
        });


        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 is handled; any other code is ignored.
        switch (requestCode){
            /**
             * Result of Edit Profile
             */
            case 0:
                // Nothing changes unless the edit returned RESULT_OK; the extras are then read by
                // the keys firstName, secondName, email, contact, gender and photo.
                if (resultCode==Activity.RESULT_OK){
                    /**
                     * Get edit data
                     */
                    Bundle editData=data.getExtras();

                    /**
                     * Update user's full name information
                     */
                    String firstName=editData.getString("firstName");
                    // These locals shadow the fields of the same names, so only the views change;
                    // the fields keep the values from onCreate, which the sign-out and edit
                    // analytics events still send.
                    String secondName=editData.getString("secondName");
                    // The header may have been hidden in onCreateView when no first name was
                    // stored.
                    headerNameText.setVisibility(View.VISIBLE);
                    headerNameText.setText(firstName + " " + secondName);
                    fullNameText.setText(firstName + " " + secondName);

                    /**
                     * Update user's email information
                     */
                    String email=editData.getString("email");
                    emailText.setText(email);

                    /**
                     * Update user's contact information
                     */
                    String contact=editData.getString("contact");
                    contactText.setText(contact);

                    /**
                     * Update user's gender information
                     */
                    String gender=editData.getString("gender");
                    genderText.setText(gender);

                    /**
                     * Update user's avatar image
                     */
                    photoUri=editData.getParcelable("photo");
                    // A returned photo Uri is decoded as a bitmap sampled for 128 by 128 and set
                    // on the view directly; its click handler opens full screen with photoUrl.
                    if (photoUri!=null || Uri.EMPTY.equals(photoUri)){
                        userImage.setImageBitmap(BitmapDecoder.decodeSampledBitmap(photoUri,128,128));
                        userImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ImageFullScreenFragment imageFullScreenFragment=ImageFullScreenFragment.newInstance(photoUrl);
                                fragmentTransaction=fragmentManager.beginTransaction();
                                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .replace(android.R.id.content,imageFullScreenFragment)
                                        .addToBackStack("")
                                        .commit();
                            }
                        });
                    }
                    else{
                        // Otherwise the avatar is loaded again from the stored photoUrl, with the
                        // default image set for when none is shown.
                        userImage.setImageUrl(photoUrl,imageLoader);
                        userImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ImageFullScreenFragment imageFullScreenFragment=ImageFullScreenFragment.newInstance(photoUrl);
                                fragmentTransaction=fragmentManager.beginTransaction();
                                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .replace(android.R.id.content,imageFullScreenFragment)
                                        .addToBackStack("")
                                        .commit();
                            }
                        });
                        userImage.setDefaultImageResId(R.drawable.ic_default_user);
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * Initialize Facebook SDK
         */
        FacebookSdk.sdkInitialize(getActivity());

        /**
         * Get user's profile
         */
        UserProfileModel usrProfileResponse= AppPreferences.getInstance().getUserProfile(getActivity());
        // Profile fields are read only when a stored profile exists; otherwise they stay null, and
        // onCreateView shows empty text and hides the header.
        if (usrProfileResponse!=null){
            firstName=usrProfileResponse.getName().getGivenName();
            lastName=usrProfileResponse.getName().getFamilyName();
            email=usrProfileResponse.getEmail().getEmail();
            contactNumber=usrProfileResponse.getUsrContactNo();
            gender=usrProfileResponse.getGender();
            photoUrl=usrProfileResponse.getPhoto();
        }
        sessionId=AppPreferences.getInstance().getAppToken(getActivity());

        /**
         * Get user's facebook token
         */
        Bundle facebookAuthBundle = AppPreferences.getInstance().getFacebookAuthBundle(getActivity());
        if(facebookAuthBundle != null) {
            // Both values come from one stored bundle; when it is missing, facebookToken stays
            // null and sign-out skips the Facebook steps.
            facebookToken = facebookAuthBundle.getString("authUserFacebookToken");
            facebookId = facebookAuthBundle.getString("authUserFacebookId");
        }

        /**
         * Assign firebase instance
         */
        firebaseAnalytics=((UserProfileActivity)(getActivity())).getFirebaseAnalytics();
    }

    /**
     * Sends an asynchronous Graph API DELETE on the user's permissions edge; when it completes,
     * whatever the response, the SDK login is cleared again.
     */
    private void revokeFacebookPermissions(){
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/"+facebookId+"/permissions/",
                null,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        LoginManager.getInstance().logOut();
                    }
                }
        ).executeAsync();
    }
}
