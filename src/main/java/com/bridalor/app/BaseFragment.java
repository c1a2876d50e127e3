/*
 * Base fragment that, on attach, requires its host context to implement the empty
 * OnBaseFragmentListener interface and keeps that reference until detach.
 */
package com.bridalor.app;

import android.content.Context;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public interface OnBaseFragmentListener {

    }

    private OnBaseFragmentListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnBaseFragmentListener) context;
        } catch (ClassCastException cce) {
            // The rethrow adds the host's description to the message so the failing activity is
            // named.
            throw new ClassCastException(context.toString() + " must implement OnBaseFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
