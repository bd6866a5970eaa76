package de.sydetra.s_chip.mobile.android.ble;

import de.sydetra.s_chip.mobile.apdu.PurseException;

/**
 * The device cannot reach a Bluetooth card reader: no Bluetooth Low Energy, or no adapter.
 */
final class BleException extends PurseException {

    BleException(String message) {
        super(message);
    }
}
