/*
 * Abstract base for ticket page fragments whose onViewCreated does nothing, leaving all view setup
 * to subclasses.
 */
package com.miravex.cumo.basislib.ticketview;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Fragment for ticket page
 */
abstract public class TicketContentFragment extends Fragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	}
}
