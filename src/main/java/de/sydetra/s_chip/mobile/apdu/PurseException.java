package de.sydetra.s_chip.mobile.apdu;

/**
 * A purse payment step that cannot go on: a missing view or fragment, a provider in use, a record
 * that is not there.
 */
public class PurseException extends Exception {

    public PurseException(String message) {
        super(message);
    }
}
