/*
 * Concrete ticket screen that only supplies the fragment_ticket layout; the parent class loads the
 * ticket and handles back.
 */
package com.miravex.cumo.basislib.ticketview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.res.LayoutIds;
import app.navigation.FragmentFactory;

import com.miravex.cumo.basislib.fragments.BasisFragment;

/**
 * Fragment for ticket view
 */
public class TicketActivityFragment extends AbstractTicketActivityFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				  Bundle savedInstanceState) {
		return inflater.inflate(LayoutIds.fragment_ticket, container, false);
	}

	public static class TicketActivityFactory extends FragmentFactory {
		@Override
		public BasisFragment createFragment(String fragmentName, Bundle bundle) {
			// The bundle must hold the Ticket under "DATA" for the parent's onViewCreated;
			// fragmentName is ignored.
			BasisFragment f = new TicketActivityFragment();
			f.setArguments(bundle);
			return f;
		}
	}
}
