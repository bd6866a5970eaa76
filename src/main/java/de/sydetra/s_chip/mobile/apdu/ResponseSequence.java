package de.sydetra.s_chip.mobile.apdu;

/**
 * The responses of one command sequence sent to the card, in the order sent, under the request
 * type that asked for them.
 */
public final class ResponseSequence {
    final int requestType;
    final ApduResponse[] responses;

    ResponseSequence(int requestType, ApduResponse[] responses) {
        this.requestType = requestType;
        this.responses = responses;
    }
}
