/*
 * Shows one e-ticket read from a card. onCreateView builds the formatter and loads the operator
 * store. Then onViewCreated reads the ticket and the card expiry from the arguments, takes the
 * target fragment as its host and fills the layout. Blocked and returned tickets show a status
 * block in place of their validity dates, while other statuses get a table with one row per
 * product field. Pause and resume switch the host's panel between 1 and 2, and the ticket title is
 * also copied to the host's title text.
 */
package com.miravex.cumo.android.rmv.eticket;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.miravex.cumo.android.rmv.R;

import app.device.AppLanguage;
import eticket.model.OperatorStore;
import eticket.model.Product;
import eticket.model.Ticket;
import eticket.model.TicketFormatter;
import eticket.model.TicketStatus;
import eticket.model.TransportAssociation;

import java.util.Date;
import java.util.List;

/**
 * Fragment for displaying an eticket.
 */
public class TicketFragment extends AbstractNfcEticketFragment {

	/**
	 * Host fragment, taken from getTargetFragment in onViewCreated. onPause and onResume both
	 * dereference it, and both run only after view creation.
	 */
	public RMVNfcEticketFragment rmvFragment;
	/**
	 * The formatter and the operator store are created in onCreateView, which runs before
	 * onViewCreated reads them. The store is loaded there, so it is populated before getFields
	 * receives it.
	 */
	public TicketFormatter formatter;
	public OperatorStore eticketSync;

	/**
	 * Expiry of the card itself, not of this ticket. In onViewCreated a local validUntil holds the
	 * ticket's date and shadows this field.
	 */
	public Date validUntil;
	public Ticket eticket;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.rmvFragment.showPanel(1);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.rmvFragment.showPanel(2);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		Bundle args = getArguments();
		// Both keys must match the ones UserMediaFragment.onItemClick writes. A missing argument
		// bundle would throw a NullPointerException here.
		this.validUntil = (Date) args.getSerializable("USER_MEDIA_VALID_UNTIL");
		this.eticket = (Ticket) args.getSerializable("ETICKET");
		this.rmvFragment = (RMVNfcEticketFragment) getTargetFragment();

		// Alias for the returned status, which is tested below alongside BLOCKED.
		TicketStatus tStatus = TicketStatus.RETURNED;

		Date validFrom = eticket.validFrom;
		Date validUntil = eticket.validUntil;
		String title = eticket.name;
		List<Product.Field> fields = eticket.product.getFields(this.eticketSync);

		// set background image depending on current language setting
		String lang = AppLanguage.getLanguageOrDefault();
		View ridLayout = getView().findViewById(R.id.eticket_watermark);
		// Any language other than "de" falls back to the English watermark.
		ridLayout.setBackgroundResource(lang.equals("de") ? R.drawable.eticket_watermark_de : R.drawable.eticket_watermark_en);

		TextView textFieldSummary = (TextView) getView().findViewById(R.id.ETicketTitleTextView);
		textFieldSummary.setText(title);
		// The title also goes to the host's title view, which is why rmvFragment is assigned
		// above.
		this.rmvFragment.titleText.setText(title);

		TextView textFieldOrganization = (TextView) getView().findViewById(R.id.ETicketProductOrgTextView);
		textFieldOrganization.setText(TransportAssociation.fromId(eticket.priceCategory).networkName);

		TextView textFieldFromDate = (TextView) getView().findViewById(R.id.ETicketValidFromTextView);
		textFieldFromDate.setText(this.formatter.formatDate(validFrom));
		// Both dates get one color computed from the whole range, so the from and until texts
		// always match.
		textFieldFromDate.setTextColor(this.formatter.validityColor(validFrom, validUntil));

		TextView textFieldToDate = (TextView) getView().findViewById(R.id.ETicketValidUntilTextView);
		textFieldToDate.setText(this.formatter.formatDate(validUntil));
		textFieldToDate.setTextColor(this.formatter.validityColor(validFrom, validUntil));
		View toLayout = getView().findViewById(R.id.ETicketValidToLayout);
		// Date.equals compares milliseconds, so the until row is hidden only when the ticket ends
		// at exactly the card's expiry. A ticket ending one second earlier keeps the row visible.
		if (validUntil.equals(this.validUntil)) {
			toLayout.setVisibility(View.GONE);
		} else {
			toLayout.setVisibility(View.VISIBLE);
		}

		TextView textFieldNumber = (TextView) getView().findViewById(R.id.ETicketTicketIdTextView);
		textFieldNumber.setText(Long.toString(eticket.ticketId));

		TextView textFieldProductId = (TextView) getView().findViewById(R.id.ETicketProductIdTextView);
		textFieldProductId.setText(eticket.productId);

		// Blocked and returned tickets skip the field table entirely. The fields list was still
		// fetched above but goes unused on this path.
		if (eticket.status == TicketStatus.BLOCKED || eticket.status == tStatus) {
			// For blocked or returned tickets: hide the validities
			View validFromLayout = getView().findViewById(R.id.ETicketValidFromLayout);
			// The null checks let a layout omit any of these views without crashing.
			if (validFromLayout != null) {
				validFromLayout.setVisibility(View.GONE);
			}
			View validToLayout = getView().findViewById(R.id.ETicketValidToLayout);
			if (validToLayout != null) {
				validToLayout.setVisibility(View.GONE);
			}

			// Show the blocked status layout instead
			View statusBlockedLayout = getView().findViewById(R.id.ETicketStatusBlockedLayout);
			if (statusBlockedLayout != null) {
				statusBlockedLayout.setVisibility(View.VISIBLE);
			}

			// Returned tickets: show the status text, clear the second status line
			if (eticket.status == tStatus) {
				TextView textFieldStatus1 = (TextView) getView().findViewById(R.id.ETicketStatus1TextView);
				TextView textFieldStatus2 = (TextView) getView().findViewById(R.id.ETicketStatus2TextView);
				textFieldStatus1.setText(this.formatter.statusText(eticket.status));
				textFieldStatus2.setText("");
			}
		}

		/* "regular" tickets : fill fields. */
		else {
			TableLayout tableLayout = (TableLayout) getView().findViewById(R.id.ETicketDataTableLayout);

			// Tickets which are "new": show hint above the table.
			if (eticket.status == TicketStatus.NEW) {
				TextView changeInfoTextView = (TextView) getView().findViewById(R.id.ProductChangeTextView);
				// NEW and UNBLOCKED share one hint view. A ticket has one status, so at most one
				// of the two texts is set.
				changeInfoTextView.setText(R.string.eticket_code_new);
				changeInfoTextView.setVisibility(View.VISIBLE);
			}

			// Tickets which have been unblocked: show hint above the table.
			if (eticket.status == TicketStatus.UNBLOCKED) {
				TextView changeInfoTextView = (TextView) getView().findViewById(R.id.ProductChangeTextView);
				changeInfoTextView.setText(R.string.eticket_code_unblocked);
				changeInfoTextView.setVisibility(View.VISIBLE);
			}

			// Resolved once, outside the loop, and applied to every label and value cell.
			int defaultTextColor = this.getResources().getColor(R.color.text_blue);
			// Rows are appended in the order getFields returns them, each with a label cell and a
			// value cell. An empty list adds no rows.
			for (Product.Field field : fields) {
				TableRow tableRow = new TableRow(getActivity());
				TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT);
				tableRow.setLayoutParams(tableLayoutParams);

				TextView textView = new TextView(getActivity());
				textView.setTextColor(defaultTextColor);
				textView.setTypeface(Typeface.DEFAULT_BOLD);
				TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
				textView.setLayoutParams(params);
				// A label id of 0 means no label, which gives an empty first cell instead of a
				// resource lookup.
				textView.setText(field.label != 0 ? getString(field.label) : "");
				// setTextSize with one argument uses sp, so 15 scales with the user's font
				// setting.
				textView.setTextSize(15);
				tableRow.addView(textView);

				TextView textView2 = new TextView(getActivity());
				textView2.setTextColor(defaultTextColor);
				textView2.setTypeface(Typeface.DEFAULT_BOLD);
				params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
				// The 20 is in pixels, not dp, and spaces the value from its label.
				params.setMargins(20, 0, 0, 0);
				textView2.setLayoutParams(params);
				// "@m" and "@f" are replaced by the localized gender
				String value = field.value;
				// Any value other than these two markers is shown as it is. A null value would
				// throw here.
				if (value.equals("@m")) {
					value = this.formatter.context.getString(R.string.eticket_prod_gender_m);
				} else if (value.equals("@f")) {
					value = this.formatter.context.getString(R.string.eticket_prod_gender_f);
				}
				textView2.setText(value);
				textView2.setTextSize(15);
				tableRow.addView(textView2);

				tableLayout.addView(tableRow);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.formatter = new TicketFormatter(getActivity());
		// Inflated without a parent, so the XML root's layout params are not resolved against a
		// container.
		View view = inflater.inflate(R.layout.eticket_ticket_fragment, null);
		this.eticketSync = new OperatorStore(requireContext());
		// Loaded before returning, so the operators are ready when onViewCreated calls getFields.
		this.eticketSync.loadOperators();
		return view;
	}
}
