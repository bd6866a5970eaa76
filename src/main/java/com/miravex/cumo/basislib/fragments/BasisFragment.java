package com.miravex.cumo.basislib.fragments;

import androidx.fragment.app.DialogFragment;

import app.navigation.FragmentEvent;

/**
 * Base of every screen of the app: a DialogFragment, so a factory's screen can be shown embedded
 * or as a dialog. It gets the navigation event that shows it and takes part in back handling.
 */
public class BasisFragment extends DialogFragment {

    /** The navigation event that showed this screen last. */
    public FragmentEvent event;

    /** Set by callers whose screen closes itself on back. */
    public boolean closeOnBack;

    /** Called with the navigation event that shows this screen. */
    public void onEvent(FragmentEvent event) {
        this.event = event;
    }

    /** True once the screen's view exists. */
    public boolean isReady() {
        return isAdded() && getView() != null;
    }

    /** Called by a host before it adds the screen. */
    public void prepare() {
    }

    /** The host's back press: true when the screen handled it. */
    public boolean handleBackPress() {
        return onBackPressed();
    }

    /** The screen's own back behaviour: true when handled. */
    public boolean onBackPressed() {
        return false;
    }
}
