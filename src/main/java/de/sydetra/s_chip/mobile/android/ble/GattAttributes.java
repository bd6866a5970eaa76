package de.sydetra.s_chip.mobile.android.ble;

import java.util.UUID;

/**
 * The GATT profile of the S-Chip card reader: its service, the characteristic that takes commands,
 * the one that notifies the answers, and the standard descriptor that switches notifications on.
 */
enum GattAttributes {
    SERVICE("5c1a0e10-7f3b-4e52-9d5a-3b6f2a8c4d01"),
    COMMAND_CHARACTERISTIC("5c1a0e11-7f3b-4e52-9d5a-3b6f2a8c4d01"),
    NOTIFY_CHARACTERISTIC("5c1a0e12-7f3b-4e52-9d5a-3b6f2a8c4d01"),
    CLIENT_CONFIG_DESCRIPTOR("00002902-0000-1000-8000-00805f9b34fb");

    final UUID uuid;

    GattAttributes(String uuid) {
        this.uuid = UUID.fromString(uuid);
    }
}
