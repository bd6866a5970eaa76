/*
 * Base for ticket screens: onAttach creates a StorageDir from the activity's base context,
 * onViewCreated reads the Ticket stored in the arguments under "DATA", and a back press finishes
 * the host activity with RESULT_CANCELED. onCreateView returns null, so subclasses provide the
 * view.
 */
package com.miravex.cumo.basislib.ticketview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.navigation.FragmentEvent;
import app.support.StorageDir;
import app.database.Ticket;

import com.miravex.cumo.basislib.app.FragmentFrameActivity;
import com.miravex.cumo.basislib.fragments.BasisFragment;

public class AbstractTicketActivityFragment extends BasisFragment {
    public Ticket ticketData;
    public StorageDir ticketHelper;

    @Override
    public void onEvent(FragmentEvent evt) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ticketHelper = new StorageDir(activity.getBaseContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Subclasses that override onViewCreated must call super, or ticketData stays null.
        ticketData = (Ticket) getArguments().getSerializable("DATA");
    }

    @Override
    public boolean onBackPressed() {
        FragmentFrameActivity activity = (FragmentFrameActivity) getActivity();
        final Intent result = new Intent();
        // The result is set before finish so the caller receives RESULT_CANCELED with an empty
        // Intent.
        getActivity().setResult(Activity.RESULT_CANCELED, result);
        getActivity().finish();
        return true;
    }
}
