/*
 * Dialog that shows one remote image given as a URL string. newInstance stores the string under
 * "retrieveUri", onCreate reads it back, and onCreateView hands it to a NetworkImageView through
 * the shared Volley ImageLoader. A tap anywhere on the layout closes the dialog.
 */
package com.bridalor.app.UserProfile;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.bridalor.app.R;

public class ImageFullScreenFragment extends DialogFragment {
    String imageUri;
    NetworkImageView imageView;
    ImageLoader imageLoader;
    RelativeLayout fullScreenLayout;

    /**
     * The empty public constructor lets the framework recreate the fragment; the URL goes in
     * through newInstance's arguments instead.
     */
    public ImageFullScreenFragment() {
    }

    public static ImageFullScreenFragment newInstance(String uri) {
        ImageFullScreenFragment imageFullScreenFragment = new ImageFullScreenFragment();
        Bundle bundle = new Bundle();
        bundle.putString("retrieveUri", uri);
        imageFullScreenFragment.setArguments(bundle);
        return imageFullScreenFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.userprofile_image_fullscreen, container, false);
        imageLoader = VolleyManager.getInstance(getActivity()).getImageLoader();
        imageView = (NetworkImageView) view.findViewById(R.id.imgFullScreen);
        // The image is cleared to transparent first, so nothing from the layout shows while it
        // loads.
        imageView.setImageResource(android.R.color.transparent);
        imageView.setImageUrl(imageUri, imageLoader);
        fullScreenLayout = (RelativeLayout) view.findViewById(R.id.fullScreen);
        fullScreenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageFullScreenFragment.this.dismiss();
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, imageUri stays null and the view is given a null URL.
            imageUri = getArguments().getString("retrieveUri");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Unlike the profile dialogs, a tap outside closes this one; both window features are
        // requested here, before the dialog's content is set.
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.requestWindowFeature(Window.FEATURE_SWIPE_TO_DISMISS);
        return dialog;
    }
}
