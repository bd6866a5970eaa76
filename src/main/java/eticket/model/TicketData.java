/*
 * Result of one card read: directory id, validity dates and status, the reader's maximum
 * transceive length (-1 if unknown) and the tickets found.
 */
package eticket.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TicketData implements Serializable {
    public String ticketId;
    public int serialNumber;
    public Date issueDate;
    public Date expiryDate;
    public TicketStatus issuerInfo;
    public int maxTransceiveLength = -1;
    public List<Ticket> records = new ArrayList<>(10);
}
