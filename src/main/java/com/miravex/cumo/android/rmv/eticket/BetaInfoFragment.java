/*
 * Shows the NFC e-ticket beta disclaimer with an acceptance checkbox and a continue button. Every
 * checkbox change is written at once to the app session preferences under
 * ETICKET_BETAINFO_ACCEPTED. Continue does not read the checkbox; it replaces the e-ticket
 * container with an EmptyFragment, using the activity of the target fragment. That target must be
 * set to an RMVNfcEticketFragment before the click.
 */
package com.miravex.cumo.android.rmv.eticket;

import androidx.fragment.app.FragmentTransaction;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentManager;

import com.miravex.cumo.android.rmv.R;

import app.database.AppSession;

/**
 * Fragment for initial NFC e-ticket beta disclaimer.
 */
public class BetaInfoFragment extends AbstractNfcEticketFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

    public Button continueButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.eticket_betainfo_fragment, null);
        continueButton = (Button) rootView.findViewById(R.id.ETicketContinueButton);
        // This fragment is the listener; onClick tells the continue button apart by view identity.
        continueButton.setOnClickListener(BetaInfoFragment.this);
        final CheckBox checkbox = (CheckBox) rootView.findViewById(R.id.ETicketBetaInfoAcceptedCheckBox);
        checkbox.setOnCheckedChangeListener(BetaInfoFragment.this);

        return rootView;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        final SharedPreferences preferences = AppSession.instance.storage.prefs;
        final SharedPreferences.Editor preferenceEditor = preferences.edit();

        preferenceEditor.putBoolean("ETICKET_BETAINFO_ACCEPTED", isChecked);
        // commit writes synchronously and returns only once the value is stored, unlike apply.
        preferenceEditor.commit();
    }


    @Override
    public void onClick(final View view) {
        // check if continue button was clicked
        if(view == continueButton) {
            // A target of another type throws ClassCastException here; a missing target fails on
            // the next line.
            final RMVNfcEticketFragment f = (RMVNfcEticketFragment) getTargetFragment();
            // replace the content of the e-ticket container with the empty fragment
            final EmptyFragment emptyFragment = new EmptyFragment();
            final FragmentManager fragmentManager = f.getActivity().getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.eticketContainer, emptyFragment, "empty");
            // Allowed even after the activity has saved its state, at the risk that the swap is
            // lost on restore.
            transaction.commitAllowingStateLoss();
        }
    }

}
