package eticket.model;

import java.io.Serializable;
import java.util.Date;

/** A transportation ticket, also called eTicket.
 */
public class Ticket implements Serializable, Comparable<Ticket> {


	/** Ticket ID */
	public long ticketId;
	
	/** Product ID */
	public String productId;
	
	/** The name of the ticket
	 * 
	 */
	public String name;

	/** Ticket validity begin date */
	public Date validFrom;
	
	/** Ticket validity end date */
	public Date validUntil;

	/** Ticket status */
	public TicketStatus status; 
	
	/** Price category of the ticket */
	public int priceCategory;
	
	/** Product information for this particular kind of ticket */
	public Product product;

	/**
	 * Orders by validUntil, earliest first. Tickets ending at the same instant compare equal, and
	 * both validUntil values must be non-null.
	 */
	@Override
	public int compareTo(Ticket another) {
		if (this.validUntil.before(another.validUntil)) return -1;
		else if (this.validUntil.after(another.validUntil)) return 1;
		else return 0;
	}
	
}
