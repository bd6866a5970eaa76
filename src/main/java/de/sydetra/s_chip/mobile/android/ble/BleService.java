/*
 * Runs a bound Android service that connects to one BLE device over GATT, subscribes to its notify
 * characteristic, writes six prepared command lists, and decodes the notified replies into balance
 * and last-payment values held in public static fields. A caller binds through LocalBinder, calls
 * initialize() to get the adapter, then calls connect(address). The callback object drives
 * connection, service discovery and descriptor reads, and reports each as a broadcast intent. Five
 * seconds after construction a handler thread runs the command sequence on whatever gatt exists at
 * that moment, so connection and discovery must finish within that window. Replies are matched to
 * requests through the static responseState, which a status frame sets before the data frame that
 * follows it is parsed.
 */
package de.sydetra.s_chip.mobile.android.ble;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.math.BigInteger;
import java.util.List;

@TargetApi(18)
public final class BleService extends Service {
    /**
     * The log tag is also the name of the handler thread started in the constructor.
     */
    private final static String logTag = AbstractBleProvider.getAppName() + " " + BleService.class.getSimpleName();
    BluetoothGatt gatt;
    /**
     * Written by connect(), the timeout runnable and the connection callback, using the three
     * state constants below.
     */
    private int connectionState = STATE_DISCONNECTED;
    public static byte commandByte;
    /**
     * Selects how the next data frame is parsed: 1 for a balance frame, 6 for a last-payment
     * frame, 0 for none. It is static, so it survives across notifications and instances.
     */
    public static int responseState;

    public BleService() {
        // The command lists are built once per process, and later service instances reuse them.
        if (BleCommands.firstCommand.isEmpty()) {
            BleCommands.init();
        }

        final HandlerThread handlerThread = new HandlerThread(logTag);
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        // The sequence starts 5000 ms after construction on its own thread, so the Thread.sleep
        // pauses below and the one-second gaps in writeChunks never block the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reset to -1 or empty so that values from an earlier run cannot be taken for
                // replies to this one; the callback fills them again as notifications arrive.
                balanceEuro = -1;
                balanceCent = -1;
                statusCode = -1;
                errorCode = -1;
                lastPaymentAmount = "";
                lastPaymentTime = "";
                lastPaymentDate = "";

                // If connect() or service discovery has not finished by now, nothing is written to
                // the device.
                if (gatt != null) {
                    BluetoothGattService service = gatt.getService(GattAttributes.SERVICE.uuid);
                    if (service != null) {
                        BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(GattAttributes.NOTIFY_CHARACTERISTIC.uuid);
                        if (notifyCharacteristic != null) {
                            // Notifications are enabled only when initialize() has set adapter,
                            // but the command writes below still run either way.
                            if (adapter == null || gatt == null) {
                            } else {
                                // setCharacteristicNotification only enables local delivery; the
                                // peripheral starts sending once the client configuration
                                // descriptor is written with ENABLE_NOTIFICATION_VALUE.
                                gatt.setCharacteristicNotification(notifyCharacteristic, true);
                                BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(GattAttributes.CLIENT_CONFIG_DESCRIPTOR.uuid);
                                if (descriptor != null && descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                    gatt.writeDescriptor(descriptor);
                                }
                            }
                            // Pauses so the descriptor write can finish before the first command
                            // write is issued.
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }

                            BluetoothGattCharacteristic commandCharacteristic = service.getCharacteristic(GattAttributes.COMMAND_CHARACTERISTIC.uuid);
                            if (commandCharacteristic != null) {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                                // The six lists go out in this fixed order, and each chunk waits
                                // one second, so a run lasts at least 400 ms plus one second per
                                // chunk.
                                writeChunks(commandCharacteristic, BleCommands.firstCommand);
                                writeChunks(commandCharacteristic, BleCommands.secondCommand);
                                writeChunks(commandCharacteristic, BleCommands.thirdCommand);
                                writeChunks(commandCharacteristic, BleCommands.fourthCommand);
                                writeChunks(commandCharacteristic, BleCommands.fifthCommand);
                                writeChunks(commandCharacteristic, BleCommands.sixthCommand);
                            }
                        }
                    }
                }

                // The status text is assembled here but not shown anywhere.
                if(statusCode!=-1 && errorCode!=-1){
                    // The balance text needs both codes to be zero and both balance parts to be
                    // set; the payment line is added only when all three payment strings have
                    // arrived.
                    if(statusCode==0 && errorCode==0){
                        if(balanceEuro!=-1){
                            if(balanceCent!=-1){
                                if(!lastPaymentAmount.equals("") && !lastPaymentTime.equals("") && !lastPaymentDate.equals("")){
                                    StringBuilder builder = new StringBuilder("Das aktuelle Guthaben betr\u00e4gt:\n");
                                    builder.append(balanceEuro);
                                    builder.append(",");
                                    // Pads single-digit cents, so balanceEuro 12 and balanceCent 5
                                    // give "12,05".
                                    builder.append(balanceCent < 10 ? "0" + balanceCent : Integer.valueOf(balanceCent));
                                    builder.append("\u20ac\n\n Zuletzt Bezahlt:\n");
                                    builder.append(lastPaymentDate);
                                    builder.append(", ");
                                    builder.append(lastPaymentTime);
                                    builder.append(", ");
                                    builder.append(lastPaymentAmount);
                                }else {
                                    StringBuilder builder = new StringBuilder("Das aktuelle Guthaben betr\u00e4gt:\n");
                                    builder.append(balanceEuro);
                                    builder.append(",");
                                    builder.append(balanceCent < 10 ? "0" + balanceCent : Integer.valueOf(balanceCent));
                                    builder.append("\u20ac");
                                }
                            }
                        }
                    }else {
                        StringBuilder builder = new StringBuilder("Es ist ein Fehler aufgetreten.\n\u00dcberpr\u00fcfen Sie die Kartenverbindung.\nStatusCode: ");
                        // Masked to the low byte and shown in hex, so a code of 106 prints "6a".
                        builder.append(Long.toHexString(statusCode & 0xffL));
                        builder.append("\nErrorCode: ");
                        builder.append(Long.toHexString(errorCode & 0xffL));
                    }
                }
                // Ends the thread once the single run is done, because the handler is not reused.
                handlerThread.quit();
            }
        }, 5000);
    }

    /**
     * Writes each chunk of one command in list order and waits one second after each, so the
     * previous write can complete, since BluetoothGatt accepts one pending operation at a time. An
     * empty list writes nothing. The sleep blocks the calling thread, so callers must not be on
     * the main thread.
     */
    public final void writeChunks(BluetoothGattCharacteristic characteristic, List<byte[]> Chunks) {

        for (int i = 0; i < Chunks.size(); i++) {
            characteristic.setValue(Chunks.get(i));
            gatt.writeCharacteristic(characteristic);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }


    /**
     * Collects a lowercase hex line for every notification received, shared across all instances,
     * and is never cleared.
     */
    private static String receivedHexLog = "";
    public static long statusCode;
    public static long errorCode;
    public static String lastPaymentAmount;
    public static String lastPaymentTime;
    public static String lastPaymentDate;
    public static int balanceEuro;
    public static int balanceCent;

    /**
     * Masks each byte to 0..255 and prints two lowercase hex digits per byte, so {0x90, 0x00}
     * gives "9000". Empty input gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(2 * bytes.length);
        for (byte eachByte : bytes) {
            builder.append(String.format("%02x", eachByte & 255));
        }
        return builder.toString();
    }

    /**
     * BigInteger(1, …) reads the bytes as an unsigned magnitude and %02X prints at least two
     * uppercase hex digits, so {0x07} gives "07" and {0x45} gives "45". Decimal digits stored in
     * each nibble therefore come out as they were stored.
     */
    private static String format(byte[] bytes) {
        return String.format("%02X", new BigInteger(1, bytes));
    }

    /**
     * Receives GATT events for the connection opened in connect(). Notifications update the static
     * reply fields, and the other events become broadcasts.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged (BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // A null value is treated as an empty frame, so only the hex log and the broadcast
            // below see it.
            byte[] response = characteristic.getValue();
            if (response == null) {
                response = new byte[0];
            }

            // A status frame starts with 0x00 and has at least ten bytes. Byte 7 names the reply
            // that follows, and bytes 8 and 9 are stored as statusCode and errorCode.
            if (response.length > 9 && Integer.parseInt(Integer.toHexString(0xff & response[0]), 16) == 0){
                    long stateFlag = Long.parseLong(Integer.toHexString(response[2]), 16);
                    long status = Long.parseLong(Integer.toHexString(response[7]), 16);
                    statusCode = Long.parseLong(Integer.toHexString(response[8]), 16);
                    errorCode = Long.parseLong(Integer.toHexString(response[9]), 16);

                    // If either code is non-zero, responseState keeps its previous value.
                    if(statusCode == 0 && errorCode == 0){
                        // A status byte of 3 prepares for a balance frame and 4 for a last-payment
                        // frame; any other value resets the state to 0.
                        if(status == 3){
                            responseState = 1;
                        } else if(status == 4){
                            responseState = 6;
                        } else responseState = 0;
                    }
            }
            if(responseState == 1){
                // A balance frame begins with 0x01, has more than three bytes and ends in the
                // success status word checked by hasSuccessStatus.
                if (response.length > 3 && Integer.parseInt(Integer.toHexString(0xff & response[0]), 16) == 0x01 && hasSuccessStatus(response)) {
                    int i = 1;

                    // Each byte's hex digits are read as decimal digits: bytes 0x01 0x23 give
                    // "1"+"23", so balanceEuro is 123, and a cents byte 0x45 gives 45. The second
                    // euro byte is padded to two digits, so 0x01 0x05 gives 105. Any byte with a
                    // digit from a to f makes parseInt throw NumberFormatException.
                    balanceEuro = Integer.parseInt(Integer.toHexString(0xff & response[i++]) + String.format("%02x", 0xff & response[i++]), 10);
                    balanceCent = Integer.parseInt(Integer.toHexString(0xff & response[i++]), 10);
                }
            } else if(responseState == 6){
                // A last-payment frame begins with 0x02, has at least 16 bytes and ends with the
                // success status word. Bytes 2–3 hold euros, byte 4 cents, bytes 11–13 year, month
                // and day, and bytes 14–15 hour and minute.
                if (response.length > 15 && Integer.parseInt(Integer.toHexString(0xff & response[0]), 16) == 0x02 && hasSuccessStatus(response)) {
                    int i = 2;
                    byte[] euroBytes = new byte[] {
                            response[i++],
                            response[i++]
                    };
                    byte[] centBytes = new byte[] {
                            response[i++]
                    };
                    // Uses the same decimal reading of hex digits as the balance frame, so 0x00
                    // 0x12 gives "012", which is 12.
                    int beforeDecimal = Integer.parseInt(Integer.toHexString(0xff & euroBytes[0]) + String.format("%02x", 0xff & euroBytes[1]), 10);
                    int afterDecimal = Integer.parseInt(Integer.toHexString(0xff & centBytes[0]), 10);
                    byte[] hour = new byte[] {
                            response[14]
                    };
                    byte[] minute = new byte[] {
                            response[15]
                    };
                    int hourValue = Integer.parseInt(Integer.toHexString(0xff & response[14]), 10);
                    int minuteValue = Integer.parseInt(Integer.toHexString(0xff & response[15]), 10);

                    Integer.toHexString(response[11]);
                    Integer.toHexString(response[12]);
                    Integer.toHexString(response[13]);

                    byte[] dateYear = new byte[]{
                            response[11]
                    };
                    format(dateYear);
                    byte[] dateMonth = new byte[]{
                            response[12]
                    };
                    format(dateMonth);
                    byte[] dateDay = new byte[]{
                            response[13]
                    };
                    format(dateDay);

                    // Each date and time part is printed as two hex digits by format, giving
                    // day.month.year and hour:minute; hour 0x09 and minute 0x05 give "09:05".
                    lastPaymentDate = format(dateDay)+"."+format(dateMonth)+"."+format(dateYear);
                    lastPaymentTime = format(hour)+":"+format(minute);
                    // The cents come from format(centBytes), so 12 euros with cents byte 0x50 give
                    // "12,50€".
                    lastPaymentAmount = beforeDecimal+","+format(centBytes)+"\u20ac";
                }
            }

            // Every notification, whether parsed or not, is logged and broadcast with
            // ACTION_DATA_AVAILABLE.
            receivedHexLog += "\n" + bytesToHex(response);
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        // Checks that the last two bytes of the response form the status word 9000.
        private boolean hasSuccessStatus(byte[] respones) {
            // Frames shorter than two bytes cannot carry a status word, so they fail the check.
            if (respones == null || respones.length < 2) {
                return false;
            }
            byte[] status = new byte[] {
                    respones[respones.length-2],
                    respones[respones.length-1]
            };
            if("9000".equals(bytesToHex(status))){
                return true;
            } else return false;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only a successful read is broadcast, but the descriptor chain below starts either
            // way.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }

            List<BluetoothGattDescriptor> descs = characteristic.getDescriptors();
            if (!descs.isEmpty()) {
                // Reads the first descriptor, and onDescriptorRead then walks the rest one at a
                // time.
                BleService.this.gatt.readDescriptor(descs.get(0));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                super.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState) {
                // The result of the discovery started here arrives in onServicesDiscovered.
                case BluetoothProfile.STATE_CONNECTED:
                    connectionState = STATE_CONNECTED;

                    broadcastUpdate(ACTION_GATT_CONNECTED);

                    BleService.this.gatt.discoverServices();
                    return;
                case BluetoothProfile.STATE_DISCONNECTED:
                    connectionState = STATE_DISCONNECTED;

                    // Only a clean disconnect closes and drops the gatt. After an error status the
                    // object is kept, so connect() with the same address reuses it through
                    // gatt.connect().
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (adapter == null || BleService.this.gatt == null) {
                        } else {
                            BleService.this.gatt.close();
                        }
                        BleService.this.gatt = null;
                    }
                    // Broadcast on every disconnect, whatever the status.
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                    return;
                default:
                    return;
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            // Finds this descriptor's index by identity; if it is not found, the index stays 0 and
            // the read is reported as the first.
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            int descriptorsSize = characteristic.getDescriptors().size();
            int nextDescriptor = 0;
            for (int i = 0, n = characteristic.getDescriptors().size(); i < n; i++) {
                BluetoothGattDescriptor other_descriptor = characteristic.getDescriptors().get(i);
                if (descriptor == other_descriptor) {
                    nextDescriptor = i;
                }
            }
            // Requests the descriptor after this one, if any, so all descriptors of a
            // characteristic are read in order, one per callback. With three descriptors,
            // finishing index 1 starts index 2, and finishing index 2 ends the chain.
            if (descriptorsSize >= nextDescriptor + 1) {
                List<BluetoothGattDescriptor> descs = descriptor.getCharacteristic().getDescriptors();
                if (!descs.isEmpty() && descs.size() > (nextDescriptor + 1)) {
                    BleService.this.gatt.readDescriptor(descs.get(nextDescriptor + 1));
                }
            }
            // The first descriptor's value is sent as ACTION_DESCRIPTOR_AVAILABLE, and later ones
            // as ACTION_DESCRIPTOR_AVAILABLE_APPEND so receivers can join them. Values are decoded
            // with the platform default charset.
            if (status == BluetoothGatt.GATT_SUCCESS && nextDescriptor == 0) {
                final Intent intent = new Intent(ACTION_DESCRIPTOR_AVAILABLE);
                intent.putExtra(EXTRA_DESCRIPTOR, new String(descriptor.getValue()));
                sendBroadcast(intent);
            } else {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    final Intent intent = new Intent(ACTION_DESCRIPTOR_AVAILABLE_APPEND);
                    intent.putExtra(EXTRA_DESCRIPTOR, new String(descriptor.getValue()));
                    sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                super.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Signals that getService lookups, such as the one in the constructor's delayed run,
            // can now succeed.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BleService.this.sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }
    };

    /**
     * The actions and extras are qualified with the package name so receivers can filter on them.
     */
    static final String ACTION_GATT_CONNECTED = "de.sydetra.s_chip.mobile.android.ble.ACTION_GATT_CONNECTED";
    static final String ACTION_GATT_DISCONNECTED = "de.sydetra.s_chip.mobile.android.ble.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "de.sydetra.s_chip.mobile.android.ble.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DESCRIPTOR_AVAILABLE = "de.sydetra.s_chip.mobile.android.ble.ACTION_DESCRIPTOR_AVAILABLE";
    private static final String ACTION_DESCRIPTOR_AVAILABLE_APPEND = "de.sydetra.s_chip.mobile.android.ble.ACTION_DESCRIPTOR_AVAILABLE_APPEND";
    static final String ACTION_DATA_AVAILABLE = "de.sydetra.s_chip.mobile.android.ble.ACTION_DATA_AVAILABLE";
    private static final String EXTRA_DATA = "de.sydetra.s_chip.mobile.android.ble.EXTRA_DATA";
    private static final String EXTRA_DESCRIPTOR = "de.sydetra.s_chip.mobile.android.ble.EXTRA_DESCRIPTOR";
    private static final String EXTRA_DESCRIPTOR_LENGTH = "de.sydetra.s_chip.mobile.android.ble.EXTRA_DESCRIPTOR_LENGTH";
    /**
     * These values match BluetoothProfile's DISCONNECTED, CONNECTING and CONNECTED constants.
     */
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_DISCONNECTED = 0;
    BluetoothAdapter adapter;
    private BluetoothManager bluetoothManager;
    private String deviceAddress;
    private final IBinder binder = new LocalBinder();

    /**
     * Lets a client in the same process, bound through onBind, reach this instance directly.
     */
    public final class LocalBinder extends Binder {
        BleService getService() {
            return BleService.this;
        }
    }

    /**
     * Must succeed before connect(), which returns false while adapter is null. Returns false when
     * the device has no Bluetooth manager or adapter.
     */
    final boolean initialize() {
        this.bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (this.bluetoothManager == null) {
            return false;
        }
        this.adapter = this.bluetoothManager.getAdapter();
        if (this.adapter == null) {
            return false;
        }
        return true;
    }

    final boolean connect(String address) {
        BluetoothDevice device;
        if (this.adapter != null) {
            if (address == null) {
                return false;
            }
            // Opens a new GATT client when no address was used before, the address differs, or the
            // previous client was dropped after a disconnect. Passing autoConnect false asks for a
            // direct connection.
            if (this.deviceAddress == null || !address.equals(this.deviceAddress) || this.gatt == null) {
                device = this.adapter.getRemoteDevice(address);
                if (device == null) {
                    return false;
                }
                this.gatt = device.connectGatt(this, false, this.gattCallback);
                this.deviceAddress = address;
            } else {
                // An existing connected client for the same address is reused without a new
                // broadcast or timeout.
                if (STATE_CONNECTED == this.connectionState) {
                    return true;
                }
                // Otherwise the existing client is disconnected and reconnected rather than
                // replaced.
                this.gatt.disconnect();
                if (!this.gatt.connect()) {
                    return false;
                }
            }
            // Both paths arm the three-second timeout, which reports ACTION_GATT_DISCONNECTED if
            // onConnectionStateChange has not moved the state on.
            this.connectionState = STATE_CONNECTING;
            broadcastDelayed(ACTION_GATT_DISCONNECTED);
            return true;
        }
        return false;
    }

    // Sends the action if the connection is still pending after three seconds.
    private void broadcastDelayed(final String action) {
        // A Handler created without a Looper binds to the calling thread's Looper, so connect()
        // must run on a thread that has one, such as the main thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A connected or already disconnected state cancels the timeout's effect.
                if (STATE_CONNECTING == BleService.this.connectionState) {
                    BleService.this.connectionState = STATE_DISCONNECTED;
                    BleService.this.sendBroadcast(new Intent(action));
                }
            }
        }, 3000);
    }

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Sends the characteristic value with the action; a null or empty value sends the action
     * without extras.
     */
    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        byte[] rawValue = characteristic.getValue();
        if (rawValue != null && rawValue.length > 0) {
            StringBuilder stringBuilder = new StringBuilder(rawValue.length);
            int descriptorsLength = characteristic.getDescriptors().size();
            int length = rawValue.length;
            for (int i = 0; i < length; i++) {
                // Prints uppercase hex with a trailing space per byte. %X on a Byte adds 256 to
                // negative values, so 0x90 prints "90" and {0x90, 0x00} gives "90 00 ".
                stringBuilder.append(String.format("%02X ", new Object[]{Byte.valueOf(rawValue[i])}));
            }
            // The extra holds the byte count, the bytes decoded with the platform default charset,
            // and the hex line.
            intent.putExtra(EXTRA_DATA, "bytes: " + rawValue.length + "\n" + new String(rawValue) + "\n" + stringBuilder.toString());
            intent.putExtra(EXTRA_DESCRIPTOR_LENGTH, descriptorsLength);
        }
        sendBroadcast(intent);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // Releases the GATT client when clients unbind, so a later connect() opens a new one.
        if (this.gatt != null) {
            this.gatt.close();
            this.gatt = null;
        }
        return super.onUnbind(intent);
    }
}
