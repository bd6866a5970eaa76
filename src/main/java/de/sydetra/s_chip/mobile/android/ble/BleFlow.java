package de.sydetra.s_chip.mobile.android.ble;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import de.sydetra.s_chip.mobile.android.VendingPurseProvider;

/**
 * The connection to the card reader picked from the scan list: binds BleService, has it connect
 * the reader once Bluetooth is on, and follows the reader's broadcasts. Its state is the provider's
 * BLE state: 218 connecting, 0 connected, 220 waiting for Bluetooth, 211 Bluetooth off, 213 no
 * adapter, 217 connection lost or refused. The balance the reader read reaches the provider's
 * payment, and the flow ends.
 */
final class BleFlow {
    private final AbstractBleProvider provider;
    private final String name;
    private final String address;
    Context context;
    final Handler handler = new Handler();
    Session session;
    int state;

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (BleService.ACTION_GATT_CONNECTED.equals(action)) state = 0;
            else if (BleService.ACTION_GATT_DISCONNECTED.equals(action)) state = 217;
            else if (BleService.balanceCent >= 0 && provider instanceof VendingPurseProvider) {
                // The reader read the card's balance: the flow ends and the provider pays from it.
                provider.stopReceiver();
                provider.disconnect();
                ((VendingPurseProvider) provider).payFromReader(BleService.balanceEuro * 100 + BleService.balanceCent);
                return;
            }
            provider.refresh();
        }
    };

    final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            BleService service = ((BleService.LocalBinder) binder).getService();
            if (!service.initialize()) {
                state = 213;
            } else {
                session = new Session(service);
                if (!service.adapter.isEnabled()) state = 220;
                else state = session.start(handler) ? 218 : 217;
            }
            provider.refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            session = null;
            state = 217;
            provider.refresh();
        }
    };

    BleFlow(AbstractBleProvider provider, Activity activity, String name, String address) {
        this.provider = provider;
        this.name = name;
        this.address = address;
        this.state = 218;
        attach(activity);
    }

    /**
     * Moves the flow to the activity: the receiver and the service binding follow it.
     */
    void attach(Activity activity) {
        if (activity == context) return;
        if (context != null) {
            provider.stopReceiver();
            context.unbindService(serviceConnection);
        }
        context = activity;
        IntentFilter filter = new IntentFilter(BleService.ACTION_GATT_CONNECTED);
        filter.addAction(BleService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BleService.ACTION_DATA_AVAILABLE);
        if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else activity.registerReceiver(receiver, filter);
        activity.bindService(new Intent(activity, BleService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The bound service's connection to this flow's reader.
     */
    final class Session {
        private final BleService service;

        Session(BleService service) {
            this.service = service;
        }

        boolean isReady() {
            return service.adapter != null;
        }

        /**
         * Asks the service to connect the reader; the answer arrives as a broadcast, and the
         * provider is redrawn on the handler's thread meanwhile.
         */
        boolean start(Handler handler) {
            Log.i(AbstractBleProvider.getAppName() + " BleFlow", "connecting " + name + " " + address);
            if (!service.connect(address)) return false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    provider.refresh();
                }
            });
            return true;
        }
    }
}
