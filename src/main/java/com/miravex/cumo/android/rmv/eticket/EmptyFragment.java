/*
 * Placeholder in the e-ticket container that shows only a loader image; BetaInfoFragment switches
 * to it when continue is pressed. Each resume reads the NFC_ETICKET preference from the app
 * session and shows the loader only when it is true.
 */
package com.miravex.cumo.android.rmv.eticket;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.miravex.cumo.android.rmv.R;

import app.database.AppSession;

/**
 * Fragment for empty images and animation.
 */
public class EmptyFragment extends AbstractNfcEticketFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.eticket_empty_fragment, null);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
    }

    /**
     * Shows the loader image and starts its rotation animation.
     */
    @Override
    public void onResume() {
        super.onResume();
        // getView is non-null here because onCreateView returned the inflated layout.
        final ImageView loader = (ImageView)getView().findViewById(R.id.loader);
        final SharedPreferences preferences = AppSession.instance.storage.prefs;
        if(!preferences.getBoolean("NFC_ETICKET", false)) {
            // INVISIBLE still reserves the loader's space in the layout, unlike GONE; the
            // animation below still starts.
            loader.setVisibility(View.INVISIBLE);
        } else {
            loader.setVisibility(View.VISIBLE);
        }
        // Apply animation to image view
        loader.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.rotate));
    }

}
