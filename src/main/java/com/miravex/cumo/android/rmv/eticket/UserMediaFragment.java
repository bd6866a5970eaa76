/*
 * Shows a chip card held in userMedia as a header, a ticket list and a footer. The header carries
 * the card number and either its validity or its blocked state, and the footer holds an
 * online-update button. onResume rebuilds the header and the adapter each time it runs, but the
 * footer is added only once. Tapping a ticket opens a TicketFragment in the host's container and
 * passes along the card expiry. The update button starts a card update over a websocket, using the
 * NFC tag the host holds.
 */
package com.miravex.cumo.android.rmv.eticket;

import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miravex.cumo.android.rmv.R;

import app.database.AppSession;
import eticket.model.CancellableListener;
import eticket.model.ConnectionStatus;
import eticket.model.EticketSocketClient;
import eticket.model.Ticket;
import eticket.model.TicketAdapter;
import eticket.model.TicketData;
import eticket.model.TicketFormatter;
import eticket.model.TicketStatus;
import eticket.model.TransportAssociation;
import app.nfc.smartcard.SmartCardReader;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment for displaying information from the user media.
 */
public class UserMediaFragment extends AbstractNfcEticketFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	public ListView ticketList;
	public TicketFormatter formatter;
	/**
	 * Taken in onCreateView and used by onResume to inflate the header and footer.
	 */
	public LayoutInflater inflater;
	/**
	 * Kept so the next onResume can remove the old header before adding a fresh one.
	 */
	public View headerView;
	public Button onlineUpdateButton;
	public View footerView;
	/**
	 * Must be assigned before onResume, which dereferences it without a check.
	 */
	public TicketData userMedia;

	@Override
	public void onResume() {
		super.onResume();

		// Alias for the blocked status, compared against the card's issuerInfo.
		TicketStatus tStatus = TicketStatus.BLOCKED;

		TicketData userMedia = this.userMedia;

		// Header
		this.ticketList.removeHeaderView(this.headerView);
		View header = this.inflater.inflate(R.layout.etitem_header, null);
		TextView cardNo = (TextView) header.findViewById(R.id.ETicketSerialNumberTextView);
		// the number after the first '-' is shown with digit grouping
		String cardNumber = userMedia.ticketId;
		// For "AB-1234567", numberStart is 3 and the text becomes "AB-1,234,567" in an English
		// locale. Without a '-', indexOf gives -1, so the whole string is parsed, and a tail that
		// is not an int throws NumberFormatException.
		int numberStart = cardNumber.indexOf('-') + 1;
		int number = Integer.valueOf(cardNumber.substring(numberStart));
		// DecimalFormat without a pattern follows the default locale, so the grouping separator
		// varies, for example a dot in German.
		String formattedNumber = new DecimalFormat().format(number);
		String formattedCardNo = new StringBuffer().append(cardNumber.substring(0, numberStart)).append(formattedNumber).toString();
		cardNo.setText(this.formatter.chipCardNumberLabel + ": " + formattedCardNo + " ");

		TextView cardValidity = (TextView) header.findViewById(R.id.ETicketValidityTextView);
		TextView cardStatus = (TextView) header.findViewById(R.id.ETicketStatusTextView);

		if (userMedia.issuerInfo != tStatus) {
			StringBuffer buffer = new StringBuffer(this.getString(R.string.eticket_chipcard)).append(" ").append(
					new StringBuffer().append(this.formatter.fromLabel).append(" ")
							.append(this.formatter.dateFormat.format(userMedia.issueDate)).append(" ")
							.append(this.formatter.untilLabel).append(" ")
							.append(this.formatter.dateFormat.format(userMedia.expiryDate)).toString());
			cardValidity.setText(buffer.toString());
			Date now = new Date();
			// The card counts as valid from issue to expiry inclusive, so a current time equal to
			// either date still gets the valid color.
			cardValidity.setTextColor(!now.before(userMedia.issueDate) && !now.after(userMedia.expiryDate)
					? this.formatter.validTextColor : this.formatter.chipCardInvalidColor);
		} else {
			StringBuffer buffer = new StringBuffer(this.getString(R.string.eticket_chipcard)).append(" ").append(
					this.getString(R.string.eticket_code_blocked));
			cardValidity.setText(buffer);
			// The validity line is colored for the blocked status and the status line for
			// issuerInfo, which equals it on this branch.
			cardValidity.setTextColor(this.formatter.colorFor(tStatus));
			cardStatus.setText(R.string.eticket_blocked_info);
			cardStatus.setTextColor(this.formatter.colorFor(userMedia.issuerInfo));
		}

		this.headerView = header;
		// Added as not selectable with null data, so a tap on it yields a null item and
		// onItemClick returns early.
		this.ticketList.addHeaderView(header, null, false);
		this.ticketList.setDividerHeight(0);

		// Footer
		if (this.ticketList.getFooterViewsCount() == 0) {
			View footer = this.inflater.inflate(R.layout.etitem_footer, null);
			this.onlineUpdateButton = (Button) footer.findViewById(R.id.EticketOnlineUpdateButton);
			this.onlineUpdateButton.setOnClickListener(this);
			this.footerView = footer;
			this.ticketList.addFooterView(footer);
		}

		// Add every ticket, none for a blocked card
		List<Ticket> allItems = userMedia.records;
		List<Ticket> items;
		if (userMedia.issuerInfo == tStatus) {
			items = new ArrayList<Ticket>(0);
		} else {
			items = allItems;
		}
		// The adapter receives the card's expiry along with the tickets.
		TicketAdapter adapter = new TicketAdapter(getActivity(), items, userMedia.expiryDate);
		this.ticketList.setAdapter(adapter);
		this.ticketList.invalidate();
		this.ticketList.invalidateViews();

		// set visibility of online-update button
		boolean onlineUpdateIsAvailable;
		TransportAssociation association = TransportAssociation.fromId(userMedia.serialNumber);
		// Only cards whose serial number maps to RMV or RMV_TEST show the button; every other
		// association hides it.
		onlineUpdateIsAvailable = (association == TransportAssociation.RMV || association == TransportAssociation.RMV_TEST);
		this.onlineUpdateButton.setVisibility(onlineUpdateIsAvailable ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View view) {
		final RMVNfcEticketFragment eticketFragment = (RMVNfcEticketFragment) this.getTargetFragment();
		// Nothing happens unless a fragment tagged "usermedia" is registered with the activity and
		// the host holds an NFC tag.
		if ((AbstractNfcEticketFragment) eticketFragment.getActivity().getSupportFragmentManager().findFragmentByTag("usermedia") != null &&
				eticketFragment.getNfcTag() != null) {
			// message 4 to the host fragment's handler
			Handler handler = eticketFragment.eticketHandler;
			handler.sendMessage(handler.obtainMessage(4, 0, 0));

			Tag tag = eticketFragment.getNfcTag();
			// The endpoint override flag selects the test server over the production one. Both
			// share the same port and path.
			final String url = AppSession.instance.isEndpointOverrideEnabled()
					? "ws://test.ticketing.example:8084/vpos/websocket/fareCardServiceStream"
					: "ws://ticketing.example:8084/vpos/websocket/fareCardServiceStream";
			CancellableListener listener = new CancellableListener(tag, eticketFragment, url);
			// Stored on the host as its write task, so the host can reach the running update.
			eticketFragment.writeTask = listener;

			// connect to the update service on its own thread
			try {
				listener.reader = new SmartCardReader(listener.tag);
				URI uri = new URI(listener.label);
				EticketSocketClient client = new EticketSocketClient(uri, listener, listener.reader);
				listener.socket = client;
				client.connect();
			} catch (URISyntaxException e) {
				// A cancelled listener gets no callback. Otherwise the delegate receives a failure
				// with code -1 and ILLEGAL_URL.
				if (!listener.cancelled) {
					listener.delegate.onCardResult(false, -1, ConnectionStatus.ILLEGAL_URL, null);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
		// The position counts the header, and the wrapping adapter returns the null data for
		// header and footer rows, which the check below skips.
		Ticket eticket = (Ticket) this.ticketList.getAdapter().getItem(which);
		if (eticket == null) {
			return;
		}
		RMVNfcEticketFragment eticketFragment = (RMVNfcEticketFragment) this.getTargetFragment();
		TicketData userMedia = this.userMedia;
		// The target is set to the host so that TicketFragment can reach it through
		// getTargetFragment.
		eticketFragment.contentFragment = new TicketFragment();
		eticketFragment.contentFragment.setTargetFragment(eticketFragment, 0);
		Bundle args = new Bundle();
		args.putSerializable("ETICKET", eticket);
		// TicketFragment compares the ticket's end date with this value to decide whether to show
		// the until row.
		args.putSerializable("USER_MEDIA_VALID_UNTIL", userMedia.expiryDate);
		eticketFragment.contentFragment.setArguments(args);
		FragmentManager fragmentManager = eticketFragment.getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.eticketContainer, eticketFragment.contentFragment, null);
		// The back-stack entry makes Back return to the card list, where onResume rebuilds the
		// header.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.formatter = new TicketFormatter(getActivity());
		// The fragment's own inflater is kept for the header and footer, while the root view uses
		// the inflater passed in, with no parent.
		this.inflater = this.getLayoutInflater();
		return inflater.inflate(R.layout.eticket_usermedia_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The list and its click listener are set here, before onResume first uses ticketList.
		this.ticketList = (ListView) view.findViewById(R.id.TicketsListView);
		this.ticketList.setOnItemClickListener(this);
	}
}
