/*
 * Shows the favourites dialog layout with a close button that dismisses it. Nothing is loaded or
 * stored, so the dialog shows only the layout's own text.
 */
package com.bridalor.app.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridalor.app.R;

/**
 * Favourite routes. The app stores none, so it tells that no favourite route is saved.
 */
public class FavoriteDialogFragment extends DialogFragment {

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, for example
     * after a configuration change.
     */
    public FavoriteDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_favorite, container, false);
        view.findViewById(R.id.btnDialogClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
