package eticket.model;

import transit.codes.MediumStatus;

/**
 * Status of a ticket or card as shown to the user. The card's status codes map onto ISSUED,
 * USED_ONCE, NEW, BLOCKED and RETURNED; UNBLOCKED is only set by comparing with an earlier read.
 */
public enum TicketStatus {
    ISSUED, USED_ONCE, NEW, UNBLOCKED, BLOCKED, RETURNED, UNKNOWN;

    public static TicketStatus of(MediumStatus status) {
        switch (status) {
            case CODE001:
                return USED_ONCE;
            case CODE007:
                return ISSUED;
            case CODE008:
                return NEW;
            case CODE019:
                return BLOCKED;
            case CODE005:
                return RETURNED;
            default:
                return UNKNOWN;
        }
    }
}
