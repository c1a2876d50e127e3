package com.bridalor.app;

import android.content.Context;
import android.support.v4.app.o;

public class BaseFragment extends o {

    public interface OnBaseFragmentListener {

    }

    private OnBaseFragmentListener listener;

    /**
     * The host context must implement OnBaseFragmentListener. Any other host fails at once with a
     * ClassCastException naming it.
     */
    @Override
    public void a(Context context) {
        super.a(context);
        try {
            listener = (OnBaseFragmentListener) context;
        } catch (ClassCastException cce) {
            throw new ClassCastException(context.toString() + " must implement OnBaseFragmentListener");
        }
    }

    @Override
    public void d() {
        super.d();
        // Drops the host reference so the fragment holds no link to it afterwards.
        listener = null;
    }
}
