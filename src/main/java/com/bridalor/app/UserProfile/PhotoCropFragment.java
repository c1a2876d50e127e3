/*
 * Shows a picture in a crop view and lets the user crop it. The crop is saved to a new file in the
 * app cache, and that file's URI goes back to the target fragment. The source URI goes in through
 * the arguments in newInstance, is read in onCreate and loaded in onCreateView. The Done button
 * runs saveCroppedImage, whose save callback returns the result and pops the fragment. One
 * progress bar is shown before each load or crop and hidden by the load and save callbacks.
 */
package com.bridalor.app.UserProfile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.bridalor.app.R;

import java.io.File;

public class PhotoCropFragment extends Fragment {
    ProgressBar progressBar;
    TextView doneButton;
    ImageView closeButton;
    /**
     * Set from the arguments in onCreate, which runs before onCreateView loads it; stays null when
     * no arguments were given.
     */
    Uri sourceUri;

    private CropImageView cropImageView;

    /**
     * The key "retrieveUri" must match the one read back in onCreate.
     */
    public static PhotoCropFragment newInstance(Parcelable uri) {

        PhotoCropFragment fragment = new PhotoCropFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("retrieveUri", uri);
        fragment.setArguments(bundle);

        return fragment;
    }

    public PhotoCropFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.userprofile_photocrop, container, false);

        closeButton = (ImageView)view.findViewById(R.id.imgClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without sending any result back.
                getFragmentManager().popBackStack();
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        cropImageView = (CropImageView) view.findViewById(R.id.cropImageView);
        doneButton = (TextView)view.findViewById(R.id.buttonDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {saveCroppedImage();}
        });

        // Stays visible until loadCallback reports success or failure.
        progressBar.setVisibility(View.VISIBLE);

        cropImageView.startLoad(sourceUri, loadCallback);

        return view;
    }

    public void saveCroppedImage() {
        progressBar.setVisibility(View.VISIBLE);
        // The crop callback only shows a toast, so the spinner stays up until saveCallback hides
        // it.
        cropImageView.startCrop(createCacheUri(), cropCallback, saveCallback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields, such as sourceUri, across configuration changes
        // instead of recreating the fragment.
        setRetainInstance(true);

        if (getArguments() != null) {
            sourceUri = getArguments().getParcelable("retrieveUri");
        }

    } // End OnCreate

    public Uri createCacheUri() {
        // System.nanoTime gives each crop its own file name in the cache directory, so earlier
        // saves are not overwritten.
        return Uri.fromFile(new File(getActivity().getCacheDir(), "cropped" + System.nanoTime()));
    }

    /**
     * These callbacks are built with the fragment but touch getContext() and progressBar only when
     * fired, after onCreateView has set the views.
     */
    private final LoadCallback loadCallback = new LoadCallback() {
        @Override public void onError() {
            Toast.makeText(getContext(), "Load Failed", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.INVISIBLE);
        }


        @Override public void onSuccess() {
            Toast.makeText(getContext(), "Load Success", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

    private final CropCallback cropCallback = new CropCallback() {
        @Override public void onError() {
            Toast.makeText(getContext(), "Crop Failed", Toast.LENGTH_LONG).show();
        }

        @Override public void onSuccess(Bitmap cropped) {
            Toast.makeText(getContext(), "Crop Success", Toast.LENGTH_LONG).show();
        }
    };

    private final SaveCallback saveCallback = new SaveCallback() {
        @Override public void onError() {
            Toast.makeText(getContext(), "Save Failed", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.INVISIBLE);
        }

        // Hides the spinner, hands back the saved URI with RESULT_OK, then makes the same popBackStack()
        // call as the close button.
        @Override public void onSuccess(Uri outputUri) {
            Toast.makeText(getContext(), "Save Success", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.INVISIBLE);
            Intent data = new Intent();
            data.putExtra("outputUri", outputUri);
            // Needs a target fragment set by the caller; that fragment receives its own request
            // code and reads the saved URI from the "outputUri" extra.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            getFragmentManager().popBackStack();
        }
    };
}
