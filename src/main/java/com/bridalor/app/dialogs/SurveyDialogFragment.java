/*
 * Inflates the survey dialog and wires two buttons: one opens the survey_link string resource with
 * an ACTION_VIEW intent, and the other dismisses the dialog.
 */
package com.bridalor.app.dialogs;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridalor.app.R;

/**
 * Asks the user to take the survey; the button opens the survey link in a browser.
 */
public class SurveyDialogFragment extends DialogFragment {

    public static SurveyDialogFragment newInstance() {
        return new SurveyDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_survey, container, false);
        view.findViewById(R.id.btnOpenSurvey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the link leaves the dialog showing. startActivity throws
                // ActivityNotFoundException if no app can handle the link.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.survey_link))));
            }
        });
        view.findViewById(R.id.btnDialogClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
