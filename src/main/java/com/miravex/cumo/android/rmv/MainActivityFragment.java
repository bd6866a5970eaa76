/*
 * Supplies the fragment's view by inflating the fragment_main layout, with no further setup.
 */
package com.miravex.cumo.android.rmv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A placeholder fragment containing a simple view.
 */
public class MainActivityFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment framework, which adds the
        // returned view to the container itself.
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        return rootView;
    }
}
