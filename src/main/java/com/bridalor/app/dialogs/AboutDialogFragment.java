/*
 * Inflates the about dialog, fills its version line from the installed package info and wires the
 * close button to dismiss. It uses the framework DialogFragment, so getActivity returns a
 * framework Activity.
 */
package com.bridalor.app.dialogs;

import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridalor.app.R;

/**
 * Shows the app name and the installed version name.
 */
public class AboutDialogFragment extends DialogFragment {

    public static AboutDialogFragment newInstance() {
        return new AboutDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_about, container, false);
        TextView versionText = (TextView) view.findViewById(R.id.txtAboutVersion);
        try {
            // Flag 0 asks for the basic package info, which is enough to read versionName.
            String versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // The version name is put into the about_version_format string resource.
            versionText.setText(getString(R.string.about_version_format, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // After this exception the version line keeps whatever text the layout gives it, and
            // only a log entry is written.
            Log.e("AboutDialogFragment", "Own package not found", e);
        }
        view.findViewById(R.id.btnDialogClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
