/*
 * List adapter that shows tickets with the latest validity end first. Each row is inflated once
 * per position and cached. The rows share a TicketFormatter for labels and colours. The
 * constructor sorts the caller's list in place. The row count is computed once, so the list is
 * expected not to change afterwards.
 */
package eticket.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miravex.cumo.android.rmv.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Also serves as a touch listener that turns a press into a long click.
 */
public class TicketAdapter extends BaseAdapter implements View.OnTouchListener {

	/** Comparator by validityUntil date */
	public class TicketComparator implements Comparator<Object> {
		public int compare(Object o1, Object o2) {
			Ticket t1 = (Ticket) o1;
			Ticket t2 = (Ticket) o2;
			// Arguments are swapped to reverse Ticket.compareTo: a ticket ending on day 20 sorts
			// before one ending on day 10. Every ticket needs a non-null validUntil.
			return t2.compareTo(t1);
		}
	}
	
	public Context context;
	public List<Ticket> tickets;
	public LayoutInflater inflater;
	public View[] views;
	public final Date now;
	public TicketFormatter formatter;
	
	/**
	 * -1 means the count has not been computed yet.
	 */
	public int cachedCount = -1;
	
	public TicketAdapter(Context context, List<Ticket> tickets, Date now){
		super();
		this.context = context;
		this.tickets = tickets;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Collections.sort(this.tickets, new TicketComparator());
		this.now = now;
		this.formatter = new TicketFormatter(context);
	}

	public int getCount() {
		if (cachedCount == -1) {
			cachedCount = (tickets != null ? tickets.size() : 0);
		}
		return cachedCount;
	}

	public Object getItem(int position) {
		// Positions outside 0 to count-1 return null, for example with 3 tickets any index above
		// 2.
		if ((position >= 0) && (position <= getCount() - 1)) {
			return tickets.get(position);
		} else {
			return null;
		}
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {

		if (this.views == null) {
			int count = getCount();
			// Sized once from the count with a minimum of 1, so an empty list still gets an array.
			this.views = new View[count < 1 ? 1: count];
		}  
		
		// convertView is ignored: each position keeps its own view, built on first request.
		View view = views[position];
		if (view == null) {
			view = new LinearLayout(this.context);
			Ticket t = this.tickets.get(position);
			
			// Select list item view by position
			int layoutRes;
			// For example, with 3 tickets position 0 gets the first layout, 1 the middle layout
			// and 2 the last; a single ticket gets the only layout.
			if (getCount() == 1) {
				layoutRes = R.layout.etitem_only;
			} else if (position == 0) {
				layoutRes = R.layout.etitem_first;
			} else if (position == this.getCount() - 1) {
				layoutRes = R.layout.etitem_last;
			} else {
				layoutRes = R.layout.etitem_middle;
			}
	        this.inflater.inflate(layoutRes, (ViewGroup) view, true);
	        TextView nameView = (TextView) view.findViewById(R.id.TicketTextView01);
	        nameView.setText(t.name);
	        TextView validityView = (TextView) view.findViewById(R.id.TicketTextView02);
	        Date validFrom  = t.validFrom;
			Date validUntil = t.validUntil;
			String label = valueFor(validFrom, validUntil);
	        validityView.setText(label);
	        // Blocked or returned tickets replace the date label with status text in the status
	        // colour; the name keeps its default colour.
	        if (t.status == TicketStatus.BLOCKED || t.status == TicketStatus.RETURNED) {
	        	validityView.setTextColor(this.formatter.colorFor(t.status));
	        	label = this.formatter.statusText(t.status);
	        	validityView.setText(label);
	        } else {
	        	// The formatter compares the dates against the current time, not the adapter's
	        	// now.
	        	nameView.setTextColor(this.formatter.validityColor(validFrom,validUntil));
	        	validityView.setTextColor(this.formatter.validityColor(validFrom,validUntil));
	        }

	        if (t.status == TicketStatus.NEW) {
	        	// Display marker for new tickets.
	        	TextView txtStatus = (TextView) view.findViewById(R.id.ProductChangeTextView);
	        	txtStatus.setText(R.string.eticket_code_new);
	        	txtStatus.setVisibility(TextView.VISIBLE);
	        }
	        if (t.status == TicketStatus.UNBLOCKED) {
	        	// Display marker for unblocked tickets.
	        	TextView txtStatus = (TextView) view.findViewById(R.id.ProductChangeTextView);
	        	txtStatus.setText(R.string.eticket_code_unblocked);
	        	txtStatus.setVisibility(TextView.VISIBLE);
	        }
	        views[position] = view;
		}

		return view;
	}

    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A press-down triggers a long click and reports whether it was handled; all other
            // events pass through.
            return v.performLongClick();
        }
        return false;
    }
	
    /** Returns the label for ticket validity.
	 * @param validFrom validity begin date
	 * @param validUntil validity end date
	 * @return label for ticket validity
	 */
	private String valueFor(Date validFrom, Date validUntil) {

		StringBuffer value = new StringBuffer();

		// Date.equals requires the exact same millisecond; only then is the short form used,
		// showing the start date alone.
		if (validUntil.equals(this.now)) {
			value.append(this.formatter.fromLabelShort)
				.append(" ")
				.append(this.formatter.formatDate(validFrom))
				.append(" ");
		} else {
			value.append(this.formatter.fromLabel)
				.append(" ")
				.append(this.formatter.formatDate(validFrom))
				.append(" ")
				.append(this.formatter.untilLabel)
				.append(" ")
				.append(this.formatter.formatDate(validUntil));
		}

		return value.toString();

	}
}
