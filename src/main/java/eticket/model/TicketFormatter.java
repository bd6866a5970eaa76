package eticket.model;

import android.content.Context;

import com.miravex.cumo.android.rmv.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Collection of methods for formatting ticket fields for display.
 * 
 */
public class TicketFormatter {

	/**
	 * Short date style of the default locale, fixed at construction. DateFormat is not
	 * thread-safe, so one formatter must not be shared across threads.
	 */
	public DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	public String untilLabel;
	public String fromLabel;
	public String fromLabelAlt;
	public String fromLabelShort;
	public String chipCardNumberLabel;
	public final Context context;

	public int chipCardInvalidColor;
	public int invalidListColor;
	public int validListColor;
	public int invalidTextColor;
	public int validTextColor;

	/**
	 * Map a status code to a display text.
	 * 
	 * @param status Code
	 * @return Display text
	 */
	public String statusText(TicketStatus status) {
		
		
		
		int res;
		// UNBLOCKED and any other unlisted status fall through to the unknown text.
		switch(status) {
		case BLOCKED:
			res = R.string.eticket_code_blocked;
			break;
		case USED_ONCE:
			res = R.string.eticket_code_used_once;
			break;
		case ISSUED:
			res = R.string.eticket_code_issued;
			break;
		case RETURNED:
			res = R.string.eticket_code_returned;
			break;
		case NEW:
			res = R.string.eticket_code_new;
			break;
		default:
			res = R.string.eticket_code_unknown;
		}
		return this.context.getString(res);
	}

	/** Returns color for fonts of ticket table entries depending on 
	 *  whether validFrom and validUntil represent valid
		dates related to today
	 * @param validFrom
	 * @param validUntil
	 */
	public int validityColor(Date validFrom, Date validUntil) {
		
		// Uses the current clock, not the adapter's fixed now. Both bounds are inclusive, so a
		// ticket counts as valid at exactly validFrom or validUntil.
		final Date now = new Date();
		final boolean expired =  (now.before(validFrom) || now.after(validUntil));
		return (expired ? this.invalidListColor : this.validListColor);

	}

	/** Return text color for the given ticket status */
	public int colorFor(TicketStatus status) {

		final boolean valid;
		switch (status) {
            // Any status not listed here, such as UNBLOCKED, counts as invalid.
            case ISSUED: case USED_ONCE: case NEW:
                valid = true;
                break;
            case BLOCKED: case RETURNED: default:
                valid = false;
		}
		return valid ? this.validTextColor : this.invalidTextColor;

	}

	/** Construct from context and initialize localized constants */
	public TicketFormatter(Context context) {
		// All labels and colours are read once here, so a locale or resource change needs a new
		// formatter.
		this.context = context;
		this.chipCardNumberLabel = this.context.getString(R.string.eticket_chipcardnumber);
		this.fromLabel = this.context.getString(R.string.eticket_from);
		this.fromLabelAlt = this.context.getString(R.string.eticket_from2);
		this.fromLabelShort = this.context.getString(R.string.eticket_from4);
		this.untilLabel = this.context.getString(R.string.eticket_until);
		this.validTextColor = this.context.getResources().getColor(R.color.text_eticket_valid);
		this.invalidTextColor = this.context.getResources().getColor(R.color.text_eticket_invalid);
		this.chipCardInvalidColor = this.context.getResources().getColor(R.color.text_chipcard_invalid);
		this.validListColor = this.context.getResources().getColor(R.color.listtext_eticket_valid);
		this.invalidListColor = this.context.getResources().getColor(R.color.listtext_eticket_invalid);
	}

	public String formatDate(Date date) {
		return this.dateFormat.format(date);
	}
	
}
