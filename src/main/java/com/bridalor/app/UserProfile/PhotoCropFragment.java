package com.bridalor.app.UserProfile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.o;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.isseiaoki.simplecropview.CropImageView;
import com.bridalor.app.R;

import java.io.File;

/**
 * Crops the image named by the "retrieveUri" argument. After a successful save, it passes the
 * saved file's URI back under extra "outputUri" with RESULT_OK.
 */
public class PhotoCropFragment extends o {
    ProgressBar progressBar;
    TextView doneButton;
    ImageView closeButton;
    Uri sourceUri;

    private CropImageView cropImageView;

    /**
     * The key "retrieveUri" must match the one read back in a(Bundle).
     */
    public static PhotoCropFragment newInstance(Parcelable uri) {

        PhotoCropFragment fragment = new PhotoCropFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("retrieveUri", uri);
        fragment.g(bundle);

        return fragment;
    }

    public PhotoCropFragment() {
        // Required empty public constructor
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.userprofile_photocrop, container, false);

        closeButton = (ImageView)view.findViewById(R.id.imgClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing sends no result; only a successful save does.
                o().b();
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        cropImageView = (CropImageView) view.findViewById(R.id.cropImageView);
        doneButton = (TextView)view.findViewById(R.id.buttonDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {saveCroppedImage();}
        });

        // The spinner stays visible until loadCallback hides it on success or failure.
        progressBar.setVisibility(View.VISIBLE);

        // sourceUri is null if no arguments were supplied.
        cropImageView.a(sourceUri, loadCallback);

        return view;
    }

    public void saveCroppedImage() {
        // saveCallback hides the spinner on either outcome; cropCallback leaves it alone.
        progressBar.setVisibility(View.VISIBLE);
        cropImageView.a(createCacheUri(), cropCallback, saveCallback);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        d(true);

        if (i() != null) {
            // Same key as newInstance.
            sourceUri = i().getParcelable("retrieveUri");
        }

    } // End OnCreate

    public Uri createCacheUri() {
        // The nanoTime suffix gives each save a distinct cache file name, so repeated crops do not
        // share a path.
        return Uri.fromFile(new File(m().getCacheDir(), "cropped" + System.nanoTime()));
    }

    private final com.isseiaoki.simplecropview.b.c loadCallback = new com.isseiaoki.simplecropview.b.c() {
        @Override public void a() {
            Toast.makeText(l(), "Load Failed", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.INVISIBLE);
        }


        @Override public void b() {
            Toast.makeText(l(), "Load Success", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Only shows toasts. The result is delivered through saveCallback.
     */
    private final com.isseiaoki.simplecropview.b.b cropCallback = new com.isseiaoki.simplecropview.b.b() {
        @Override public void a() {
            Toast.makeText(l(), "Crop Failed", Toast.LENGTH_LONG).show();
        }

        @Override public void a(Bitmap cropped) {
            Toast.makeText(l(), "Crop Success", Toast.LENGTH_LONG).show();
        }
    };

    private final com.isseiaoki.simplecropview.b.d saveCallback = new com.isseiaoki.simplecropview.b.d() {
        // Nothing is sent back on failure, and the fragment stays open.
        @Override public void a() {
            Toast.makeText(l(), "Save Failed", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.INVISIBLE);
        }

        // Hides the spinner, hands back the saved URI with RESULT_OK, then makes the same o().b()
        // call as the close button.
        @Override public void a(Uri outputUri) {
            Toast.makeText(l(), "Save Success", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.INVISIBLE);
            Intent data = new Intent();
            data.putExtra("outputUri", outputUri);
            j().a(k(), Activity.RESULT_OK, data);
            o().b();
        }
    };
}
