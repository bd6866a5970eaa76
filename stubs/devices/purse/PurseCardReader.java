/*
 * Stand-in for a device: the Bluetooth LE card reader of the purse payment, holding a purse card.
 * It advertises its GATT service: a characteristic that takes commands, one that notifies answers.
 * A command is a frame (type, length, APDU) written in chunks: type 1 powers the card up, 2 powers
 * it off, 3 passes the APDU to the card. Once notifications are on, the reader answers each frame
 * with a header (byte 0 = 0, 1 the frame's type, 2 the card's power, 5-6 the length of the card's
 * answer, 7 the frame's number since the connection, 8 the reader's status: 0 done, 1 card not
 * powered; 9 the error: 0 none, 1 unknown type), then with the card's answer in packets of up to
 * 19 bytes, each led by its number from 1. It stands in front of the app's GATT callback
 * (connect), answering the app's writes and passing every callback on.
 */
package devices.purse;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public final class PurseCardReader extends BluetoothGattCallback {
    static final UUID SERVICE = UUID.fromString("5c1a0e10-7f3b-4e52-9d5a-3b6f2a8c4d01");
    static final UUID COMMAND = UUID.fromString("5c1a0e11-7f3b-4e52-9d5a-3b6f2a8c4d01");
    static final UUID NOTIFY = UUID.fromString("5c1a0e12-7f3b-4e52-9d5a-3b6f2a8c4d01");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final PurseCard card;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private BluetoothGattCallback app;
    private boolean notifying;
    private boolean powered;
    private int frames;

    public PurseCardReader(String address, PurseCard card) {
        this.address = address;
        this.card = card;
        service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
    }

    /** What a scan finds: the reader's address and its advertising data, the service's UUID. */
    public ScanResult advertisement() {
        ByteBuffer data = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07);
        data.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), ScanRecord.parseFromBytes(data.array()), -60, SystemClock.elapsedRealtimeNanos());
    }

    /** The reader's GATT service with its two characteristics. */
    public BluetoothGattService service() {
        return service;
    }

    /** Takes the app's GATT callback; the reader stands in front of it. */
    public BluetoothGattCallback connect(BluetoothGattCallback app) {
        this.app = app;
        return this;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        frames = 0;
        frame.reset();
        notifying = powered = false;
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (CLIENT_CONFIG.equals(descriptor.getUuid())) notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        app.onDescriptorWrite(gatt, descriptor, status);
    }

    /** Collects the written chunks; a whole frame is answered. */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        app.onCharacteristicWrite(gatt, characteristic, status);
        if (!COMMAND.equals(characteristic.getUuid())) return;
        frame.write(characteristic.getValue(), 0, characteristic.getValue().length);
        byte[] bytes = frame.toByteArray();
        if (bytes.length < 2 || bytes.length < 2 + (bytes[1] & 0xff)) return;
        frame.reset();
        answer(gatt, bytes[0], Arrays.copyOfRange(bytes, 2, 2 + (bytes[1] & 0xff)));
    }

    private void answer(BluetoothGatt gatt, int type, byte[] apdu) {
        frames++;
        byte[] data = new byte[0];
        int state = 0, error = 0;
        if (type == 0x01) {
            card.powerOn();
            powered = true;
        } else if (type == 0x02) {
            powered = false;
        } else if (type == 0x03 && powered) {
            data = card.transceive(apdu);
        } else if (type == 0x03) {
            state = 1;
        } else {
            error = 1;
        }
        send(gatt, new byte[] { 0, (byte) type, (byte) (powered ? 1 : 0), 0, 0, (byte) (data.length >> 8), (byte) data.length, (byte) frames, (byte) state, (byte) error });
        for (int from = 0; from < data.length; from += 19) {
            byte[] packet = new byte[1 + Math.min(19, data.length - from)];
            packet[0] = (byte) (from / 19 + 1);
            System.arraycopy(data, from, packet, 1, packet.length - 1);
            send(gatt, packet);
        }
    }

    private void send(BluetoothGatt gatt, byte[] value) {
        if (!notifying) return;
        notify.setValue(value);
        app.onCharacteristicChanged(gatt, notify);
    }
}
