/*
 * Shows a ticket price dialog from its argument bundle, where prices are integer cents under
 * "regular" and "individual". It shows the saving, shows a progress bar while the individual price
 * is zero, and can switch to a notice view. onViewCreated copies the arguments into ticketData
 * before calling updatePrices, and updatePrices and showError both need that field set and the
 * view inflated. The yes button starts disabled with a wait label. Its listener either reveals the
 * notice once or confirms and dismisses.
 */
package com.miravex.cumo.android.rmv.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.res.LayoutIds;
import app.net.PiwikTracker;
import app.navigation.FragmentEvent;

import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.basislib.fragments.AlertDialogFragment;

import java.util.Locale;

public class PriceInfoDialogFragment extends AlertDialogFragment {

	/**
	 * While true, the next yes click shows the notice layout instead of confirming; that click
	 * clears the flag, so the following click confirms.
	 */
	public boolean showingError = false;
	/**
	 * Only gates the call to positiveListener; the dialog is dismissed on confirm either way.
	 */
	public boolean listenerEnabled = true;

	public Bundle ticketData;
	
	public Button yesButton;

	public class YesButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (showingError) {
				showingError = false;
				showError(PriceInfoDialogFragment.this);
			} else {
				if (listenerEnabled && positiveListener != null) {
					PiwikTracker.getInstance(getActivity().getApplicationContext());
					positiveListener.onClick(v);
				}
				PriceInfoDialogFragment.this.dismiss();
			}
		}
	}

	public final void updatePrices() {

		int regularPrice = ticketData.getInt("regular");
		int individualPrice = ticketData.getInt("individual");
		// Example: regular 350 and individual 280 give a saving of 70 cents, which German
		// formatting renders as "0,70 €" with a comma decimal separator.
		int savedPrice = regularPrice - individualPrice;

		TextView savedTextView = (TextView) getView().findViewById(R.id.savedTextView);
		if (savedTextView != null) {
			String savedPriceString = getActivity().getString(R.string.you_saved);
			savedTextView.setText(
					String.format(Locale.GERMAN, "%s %4.02f \u20ac", savedPriceString, (float) (((double) savedPrice) / 100.0)));
			// INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when
			// a saving appears.
			if (savedPrice == 0)
				savedTextView.setVisibility(View.INVISIBLE);
			else
				savedTextView.setVisibility(View.VISIBLE);
		}

		TextView savedTextViewLabel = (TextView) getView().findViewById(R.id.savedTextViewLabel);
		if (savedTextViewLabel != null) {
			if (savedPrice == 0)
				savedTextViewLabel.setVisibility(View.INVISIBLE);
			else
				savedTextViewLabel.setVisibility(View.VISIBLE);
		}

		TextView individualTextView = (TextView) getView().findViewById(R.id.individualTextView);
		if (individualTextView != null) {
			individualTextView
					.setText(String.format(Locale.GERMAN, "%4.02f \u20ac", (float) (((double) individualPrice) / 100.0)));
		}

		View progressBar = getView().findViewById(R.id.progressBar);
		// A zero individual price counts as not yet known, so the spinner stands in for the amount
		// until updatePrices runs again with a real value.
		if (individualPrice == 0) {
			individualTextView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			individualTextView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	public static void showError(PriceInfoDialogFragment that) {

		View priceInfoLayout = that.getView().findViewById(R.id.priceInfoLayout);
		View messageLayout = that.getView().findViewById(R.id.messageLayout);

		priceInfoLayout.setVisibility(View.INVISIBLE);
		messageLayout.setVisibility(View.VISIBLE);

		TextView titleBarText = (TextView) that.getView().findViewById(R.id.titlebar_text);
		titleBarText.setText(that.getString(R.string.please_note));

		// "errmsg" wins over "hinweis"; if neither key is present the message text is set to null.
		String errorMessage = that.ticketData.getString("errmsg", that.ticketData.getString("hinweis"));
		TextView messageText = (TextView) that.getView().findViewById(R.id.messageText);
		messageText.setText(errorMessage);
	}

	@Override
	public boolean handleBackPress() {
		return false;
	}

	@Override
	public void onEvent(FragmentEvent event) {
		/* not implemented */
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// viewIds comes from the base class; without it the shared alert dialog layout is used.
		int layoutId = (viewIds == null) ? LayoutIds.fragment_alert_dialog : viewIds.layoutId;
		View view = inflater.inflate(layoutId, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		TextView titleBarText = (TextView) getView().findViewById(R.id.titlebar_text);
		if (titleBarText != null) {
			titleBarText.setText(getString(R.string.price_information));
		}

		Button okButton = (Button) view.findViewById(R.id.yesButton);
		okButton.setOnClickListener(new YesButtonListener());
		okButton.setEnabled(false);
		okButton.setText(getString(R.string.please_wait));

		// Kept in a public field so code holding the fragment can reach the button without
		// searching the view tree.
		this.yesButton = okButton;

		// Must come before updatePrices, which reads ticketData.
		this.ticketData = getArguments();
		updatePrices();

	}

}
