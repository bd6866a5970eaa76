package de.sydetra.s_chip.mobile.android.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miravex.cumo.android.rmv.R;

import de.sydetra.s_chip.mobile.android.AbstractProvider;
import de.sydetra.s_chip.mobile.android.ApduHandler;
import de.sydetra.s_chip.mobile.apdu.PurseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A provider holds either a scan list fragment or an active BleFlow. getBleState reads the state
 * of whichever exists, the fragment first.
 */
public abstract class AbstractBleProvider extends AbstractProvider {
    /**
     * This adapter is shared by all providers and fragments and is set only in startScan.
     */
    static BluetoothAdapter bluetoothAdapter;
    public static final int LABEL_BLE_OK = R.string.action_label_ble_ok;
    public static final int LABEL_BLE_OK_SCAN_SECOND = R.string.action_label_ble__ok_scan_seco;
    protected boolean scanning;
    protected BleScanListFragment scanFragment = null;
    protected BleFlow bleFlow = null;

    protected AbstractBleProvider() {}

    /**
     * Calls are ignored while a flow exists. The scan fragment is removed only after the flow has
     * been created.
     */
    protected final void start(Activity activity, String deviceName, String addr) {
        if (bleFlow != null) return;
        showUi();
        bleFlow = new BleFlow(this, activity, deviceName, addr);
        removeScanFragment();
    }

    /**
     * Fragment für ein ListView für Discoverable Bluetooth-Gegenstellen.
     */
    public static class BleScanListFragment extends ListFragment {
        DeviceListAdapter adapter;
        private boolean unusedFlag = false;
        private LayoutInflater inflater;
        /**
         * Starts at 212, which isBleAvailable reports as unavailable.
         */
        int state = 212;
        AbstractProvider.ProviderBase provider;
        Fragment parentFragment;
        private ViewGroup container;
        Handler handler;
        private ScanCallback scanCallback = null;
        private BluetoothLeScanner m_bleScanner = null;
        private List<ScanFilter> filters = new ArrayList<>();
        ScanSettings.Builder builder;
        private BluetoothAdapter.LeScanCallback leScanCallback;

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        private void startScanning() {
            // scanCallback is set only on API 21+ by the DeviceListAdapter constructor, so it
            // decides between the scanner path and the legacy path.
            if (null != scanCallback) {
                if (m_bleScanner == null) m_bleScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (m_bleScanner != null)
                    setScanning(true);
            } else if (null != bluetoothAdapter)
                toggleLegacyScan(true);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        private void toggleLegacyScan(boolean enable) {
            if (provider.isFinished()) return;
            if (enable) {
                // A new pass starts only from state 216 with no scan running. If Bluetooth is off
                // and state is not 215, state drops to 211.
                if (216 == state && !provider.scanning &&
                        bluetoothAdapter.isEnabled() && isVisible()) {
                    View view = getListView();
                    if (view != null) {
                        view.setVisibility((0 == adapter.getCount()) ? View.GONE : View.VISIBLE);
                        provider.refresh();
                    }
                    state = 216;
                    handler.postDelayed(new Runnable() {
                        @Override
                        @TargetApi(18)
                        public void run() {
                            bluetoothAdapter.stopLeScan(BleScanListFragment.this.leScanCallback);
                            adapter.pruneDevices();
                            if (bluetoothAdapter.isEnabled() && getActivity() != null && isVisible())
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (216 == state && isVisible())
                                            toggleLegacyScan(true);
                                    }
                                }, 2000);
                            provider.scanning = false;
                        }
                    }, 13000);
                    // seenDevices is cleared before the pass, so the prune at its end keeps only
                    // devices reported during it.
                    adapter.seenDevices.clear();
                    // The scanning flag takes startLeScan's result, so a refused start leaves it
                    // false.
                    provider.scanning = bluetoothAdapter.startLeScan(leScanCallback);
                } else if (!bluetoothAdapter.isEnabled() && 215 != state)
                    state = 211;
            } else if (provider.scanning) {
                bluetoothAdapter.stopLeScan(leScanCallback);
                provider.scanning = false;
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        final void stopScanning() {
            handler.removeCallbacksAndMessages(null);
            if (Build.VERSION.SDK_INT >= 21)
                setScanning(false);
            else
                toggleLegacyScan(false);
        }

        /**
         * Startet oder beendet den Scanvorgang über den BluetoothLeScanner.
         *
         * @param enable
         *     <c>true</c> zur Aktivierung.
         *     <c>false</c> zur Deaktivierung des Scanvorgangs.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public final void setScanning(boolean enable) {
            if (provider.isFinished()) return;
            if (enable) {
                if (216 == state && !provider.scanning &&
                        bluetoothAdapter.isEnabled() && isVisible()) {
                    final View view = getListView();
                    final int visibilityOld = view.getVisibility();
                    if (view != null) {
                        view.setVisibility((0 == adapter.getCount()) ? View.GONE : View.VISIBLE);
                    }
                    if (visibilityOld != view.getVisibility()) provider.refresh();
                    state = 216;
                    handler.postDelayed(new Runnable() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        public void run() {
                            try {
                                // BluetoothLeScanner throws IllegalStateException when the adapter
                                // is off. It is ignored so that pruning and the restart check
                                // still run.
                                if (provider.scanning) m_bleScanner.stopScan(scanCallback);
                            } catch (IllegalStateException ignored) { }
                            adapter.pruneDevices();
                            if (bluetoothAdapter.isEnabled() && getActivity() != null && isVisible())
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (216 == state && isVisible())
                                            setScanning(true);
                                    }
                                }, 2000);
                            provider.scanning = false;
                        }
                    }, 13000);
                    // The stop is scheduled before the scan starts. The flag is set to true
                    // without checking whether the start succeeded.
                    m_bleScanner.startScan(filters, builder.build(), scanCallback);
                    provider.scanning = true;
                } else if (!bluetoothAdapter.isEnabled() && 215 != state)
                    state = 211;
            } else if (provider.scanning) {
                m_bleScanner.stopScan(scanCallback);
                provider.scanning = false;
            }
        }

        /**
         * Methode zur Verarbeitung des Bluetooth Status
         * @param parent
         * das übergeordnete Fragment
         * @return Bluetooth eingeschaltet?
         */
        public final boolean updateState(Fragment parent) {
            if (215 == provider.getStatus()) state = 215;
            if (null != parent) {
                container = (ViewGroup) parent.getView();
                if (container == null) return false;
                // A running scan with Bluetooth on forces state 216.
                if (provider.scanning && bluetoothAdapter.isEnabled())
                    state = 216;
                else if (215 != state && (null != adapter ||
                        210 < state && 230 > state) &&
                        !bluetoothAdapter.isEnabled()) {
                    // Bluetooth is off: the list is emptied of unseen devices and the scan is
                    // marked stopped.
                    state = 211;
                    if (null != adapter) {
                        adapter.pruneDevices();
                        provider.scanning = false;
                    }
                    return false;
                } else if ((215 == state || 216 == provider.getStatus())) {
                    FragmentManager fm = parent.getFragmentManager();
                    inflater = LayoutInflater.from(container.getContext());
                    // The fragment is added only once, under the tag parent tag + "list", into the
                    // parent of the R.id.message view. The adapter is created in the same step.
                    if (null == adapter && null == fm.findFragmentByTag(parent.getTag() + "list")) {
                        state = provider.getStatus();
                        adapter = new DeviceListAdapter();
                        int id = ((View) container.findViewById(R.id.message).getParent()).getId();
                        fm.beginTransaction().add(id, this, parent.getTag() + "list").commit();
                    }
                    else if (bluetoothAdapter.isEnabled() && 216 == provider.getStatus() && null != getView()) {
                        getView().setVisibility(View.VISIBLE);
                        state = 216;
                        startScanning();
                        provider.refresh();
                    } else if (215 == state)
                        state = (112 == provider.getStatus()) ? 112 : 111;
                } else if (!bluetoothAdapter.isEnabled())
                    state = 211;
                else {
                    // State 218 is set after a device is picked and is kept here, so a later
                    // update does not resume scanning.
                    if (218 != state)
                        state = (216 == state || provider.scanning)
                                ? 216 : (215 == state)
                                ? 215 : provider.getStatus();
                    // 215 is never left standing here. It becomes 112 if the provider reports 112,
                    // otherwise 111.
                    if (215 == state)
                        state = (112 == provider.getStatus()) ? 112 : 111;
                }
                return bluetoothAdapter.isEnabled();
            } else return false;
        }

        /* (non-Javadoc)
         * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Lets the parent fragment lay itself out again once the list is attached to the
            // activity.
            parentFragment.onConfigurationChanged(getActivity().getResources().getConfiguration());
        }

        /* (non-Javadoc)
         * @see android.app.ListFragment#onCreateView(android.view.LayoutInflater,
         * android.view.ViewGroup, android.os.Bundle)
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            setListAdapter(adapter);
            View result = super.onCreateView(inflater, container, savedInstanceState);
            // Gives the list view an id based on its instance hash instead of the default.
            result.setId(result.hashCode());
            return result;
        }

        /* (non-Javadoc)
         * @see android.app.ListFragment#onListItemClick(android.widget.ListView,
         * android.view.View, int, long)
         */
        @Override
        public void onListItemClick(ListView listView, View view, int position, long id) {
            // position indexes devices directly, matching getItem and getItemId.
            BluetoothDevice device = adapter.devices.get(position);
            stopScanning();
            state = 218;
            provider.start(getActivity(), device.getName(), device.getAddress());
        }

        /* (non-Javadoc)
         * @see android.app.ListFragment#onPause()
         */
        @Override
        public void onPause() {
            super.onPause();
            // Scanning stops whenever the fragment pauses. onResume shows the list and restarts
            // scanning.
            stopScanning();
            getView().setVisibility(View.GONE);
        }

        /* (non-Javadoc)
         * @see android.app.ListFragment#onResume()
        */
        @Override
        public void onResume() {
            super.onResume();
            getView().setVisibility(View.VISIBLE);
            startScanning();
        }

        /**
         * Inner class to provide our own BaseAdapter for the discovered device list
         */
        final class DeviceListAdapter extends BaseAdapter {
            /**
             * devices is what the list shows. seenDevices holds devices reported since the last
             * prune. A device already listed is not added to devices again, but is still recorded
             * in seenDevices.
             */
            ArrayList<BluetoothDevice> devices;
            ArrayList<BluetoothDevice> seenDevices;
            private LayoutInflater inflater;

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            public DeviceListAdapter() {
                devices = new ArrayList<BluetoothDevice>();
                seenDevices = new ArrayList<BluetoothDevice>();
                inflater = BleScanListFragment.this.inflater;
                // The constructor also installs the fragment's legacy callback. Results are moved
                // to the UI thread because the device list and the views are changed there.
                leScanCallback =  new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {    // This has to run on the UI thread
                            @Override
                            public void run() {
                                boolean added = adapter.addDevice(device);
                                if (added && !isVisible()) adapter.notifyDataSetChanged();
                                if (added && isVisible()) {
                                    // With one or two devices the view fills its parent, and the
                                    // first device makes the list visible. With more than two, the
                                    // provider supplies the layout parameters.
                                    if (1 == getCount()) {
                                        View list = getListView();
                                        BleScanListFragment.this.getView().setLayoutParams(new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT));
                                        list.setVisibility(View.VISIBLE);
                                        provider.refresh();
                                    } else if (2 < getCount()) {
                                        BleScanListFragment.this.getView().setLayoutParams(provider.createLayoutParams(parentFragment));
                                    } else {
                                        BleScanListFragment.this.getView().setLayoutParams(new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT));
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                };
                // ab Android 5.0 wird über den BluetoothLeScanner mit Service-Filter gescannt
                if (Build.VERSION.SDK_INT >= 21) {
                    // On API 21+ the scan is filtered to the GattAttributes service UUID. The
                    // legacy scan has no filter.
                    scanCallback = new BleScanResultCallback(BleScanListFragment.this);
                    ScanFilter.Builder b = new ScanFilter.Builder();
                    b.setServiceUuid(ParcelUuid.fromString(GattAttributes.SERVICE.uuid.toString()));
                    filters.add(b.build());
                    builder = new ScanSettings.Builder();
                }
            }

            /**
             * Remove the Bluetooth devices that we haven't seen this time from the list
             */
            final void pruneDevices() {
                boolean hasRemoved = false;
                for (Iterator<BluetoothDevice> it = devices.iterator(); it.hasNext(); ) {
                    BluetoothDevice device = it.next();
                    if (!seenDevices.contains(device)) {
                        it.remove();
                        hasRemoved = true;
                    }
                }
                // Cleared so that the next pass starts counting from empty.
                adapter.seenDevices.clear();
                if (hasRemoved && isVisible()) {
                    // Zero devices hides the list and triggers a provider refresh. The layout
                    // rules for one, two or more devices match onLeScan.
                    if (getCount() == 0) {
                        View list = getListView();
                        BleScanListFragment.this.getView().setLayoutParams(
                                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));
                        list.setVisibility(View.GONE);
                        provider.refresh();
                    } else if (2 < getCount()) {
                        BleScanListFragment.this.getView().setLayoutParams(provider.createLayoutParams(parentFragment));
                    } else {
                        BleScanListFragment.this.getView().setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    adapter.notifyDataSetChanged();
                } else if (hasRemoved)
                    adapter.notifyDataSetChanged();
            }

            /**
             * Add a Bluetooth device to the list if not existent yet
             * @param device The <c>BluetoothDevice</c> to add to the list.
             * @return <c>true</c> if the device was successfully added. <c>false</c> if it was already in the list.
             */
            final boolean addDevice(BluetoothDevice device) {
                if (!seenDevices.contains(device)) seenDevices.add(device);
                if (!devices.contains(device)) {
                    devices.add(device);
                    return true;
                } else return false;
            }

            /* (non-Javadoc)
             * @see android.widget.Adapter#getCount()
             */
            @Override
            public final int getCount() {
                return devices.size();
            }

            /* (non-Javadoc)
             * @see android.widget.Adapter#getItem(int)
             */
            @Override
            public final Object getItem(int i) {
                return devices.get(i);
            }

            /* (non-Javadoc)
             * @see android.widget.Adapter#getItemId(int)
             */
            @Override
            public final long getItemId(int i) {
                // The item id is the position.
                return i;
            }

            /* (non-Javadoc)
             * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
             */
            @SuppressLint("InflateParams")
            @Override
            public final View getView(int i, View view, ViewGroup viewGroup) {
                ViewHolder holder;
                if (view == null) {
                    // Inflated without a parent, so layout parameters come from the list when the
                    // row is attached.
                    view = inflater.inflate(R.layout.s_chip_listitem_ble, null);
                    holder = new ViewHolder();
                    holder.uuidView = (TextView) view.findViewById(R.id.ble_uuid);
                    holder.nameView = (TextView) view.findViewById(R.id.ble_name);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                BluetoothDevice device = devices.get(i);
                final String deviceName = device.getName();
                if (deviceName != null && deviceName.length() > 0) holder.nameView.setText(deviceName);
                else holder.nameView.setText("unbekannt");
                holder.uuidView.setText(device.getAddress());
                return view;
            }
        }

        static final class ViewHolder {
            TextView nameView;
            TextView uuidView;
        }
    }

    /**
     * Clears both lists and stops scanning. State 216 becomes 215, a state outside 210..219 is
     * reset from the provider status, and any other state is kept.
     */
    protected final void resetScanList() {
        if (null == scanFragment) return;
        if (null != scanFragment.getView()) {
            View list = scanFragment.getListView();
            if (list != null) list.setVisibility(View.GONE);
        }
        scanFragment.stopScanning();
        if (null != scanFragment.adapter) {
            scanFragment.adapter.seenDevices.clear();
            scanFragment.adapter.devices.clear();
            if (scanFragment.isVisible())
                scanFragment.adapter.notifyDataSetChanged();
        }
        if (216 == scanFragment.state)
            scanFragment.state = 215;
        else if (210 > scanFragment.state ||
                219 < scanFragment.state)
            scanFragment.state = scanFragment.provider.getStatus();
    }

    protected final void removeScanFragment() {
        if (null == scanFragment) return;
        FragmentManager fm = scanFragment.getFragmentManager();
        // With no FragmentManager the fragment is not attached, and the reference is kept.
        if (fm == null) return;
        fm.beginTransaction().remove(scanFragment).commit();
        scanFragment = null;
    }

    protected final boolean isDeviceListEmpty() {
        if (null != scanFragment) {
            if (null == scanFragment.adapter) return true;
            return (0 == scanFragment.adapter.getCount());
        } else return true;
    }

    protected final void stopReceiver() {
        if (null == bleFlow) return;
        if (null == bleFlow.context) return;
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. It is ignored, so repeated calls are harmless.
            bleFlow.context.unregisterReceiver(bleFlow.receiver);
        } catch (IllegalArgumentException ignored) { }
    }

    protected final void disconnect() {
        if (null == bleFlow) return;
        if (null != bleFlow.context) bleFlow.context.unbindService(bleFlow.serviceConnection);
        bleFlow.session = null;
        bleFlow = null;
    }

    protected final boolean handleBluetoothState(Fragment parent, Intent data) {
        // Without a scan fragment, the flow state follows the EXTRA_STATE in the intent.
        // Integer.MAX_VALUE marks a missing extra and leaves the state as is.
        if (null == scanFragment) if (null == bleFlow) return false; else {
            final BleFlow b = bleFlow;
            int newState = data.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MAX_VALUE);
            if (newState != Integer.MAX_VALUE) {
                if (BluetoothAdapter.STATE_ON == newState) {
                    // When Bluetooth comes on in state 220, a ready session is started and moves
                    // to 218 on success. A session that is not ready is dropped and false is
                    // returned.
                    if (220 == b.state) {
                        if (b.session.isReady()) {
                            if (b.session.start(b.handler))
                                b.state = 218;
                        } else {
                            b.session = null;
                            return false;
                        }
                    } else if (211 == b.state && bluetoothAdapter.isEnabled())
                        b.state = 210;
                } else
                    b.state = bluetoothAdapter.isEnabled() ? 220 : 211;
            }
            return bluetoothAdapter.isEnabled();
        } else return scanFragment.updateState(parent);
    }

    protected final int getBleState() {
        // With neither a fragment nor a flow the state is 212, which counts as unavailable.
        return (null != scanFragment) ? scanFragment.state : (null != bleFlow)
                ? bleFlow.state : 212;
    }

    public final boolean isBleAvailable() {
        final int s = getBleState();
        return 212 != s && 213 != s;
    }

    public final void refresh() {
        showUi();
    }

    final void refreshState() {
        showUi();
    }

    protected final boolean isScanReady(Fragment fragment) {
        // Without a scan fragment, scanning is ready only when a flow exists in state 0.
        return (null == scanFragment) ? null != bleFlow && 0 == bleFlow.state
                : scanFragment.updateState(fragment);
    }

    static final String getAppName() {
        return ApduHandler.appName;
    }

    protected final void attachActivity(Activity activity) {
        if (null != bleFlow) bleFlow.attach(activity);
    }

    @Override
    protected final Object getReaderCallback() {
        return super.getReaderCallback();
    }

    protected final int getNfcOffMessage(int bleFallback) {
        final int s = getBleState();
        // State 0 asks to show the card, 215 and 216 show the scan label, and every other state
        // uses the caller's fallback.
        return (0 == s) ? R.string.msg_show_card
                : (216 == s || 215 == s) ? R.string.action_label_ble_scan : bleFallback;
    }

    protected final void startScan(Context c, ProviderBase provider, Fragment fragment) {
        // Without BLUETOOTH_ADMIN no fragment is created, and scanFragment keeps its previous
        // value.
        if (!hasPermission(Manifest.permission.BLUETOOTH_ADMIN)) return;
        String message;
        try {
            scanFragment = new BleScanListFragment();
            scanFragment.provider = provider;
            scanFragment.parentFragment = fragment;
            scanFragment.handler = new Handler();
            PackageManager pm = c.getPackageManager();
            if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // The state is set before throwing: 212 when the device lacks the BLE feature, 213
                // when there is no adapter.
                scanFragment.state = 212;
                message = c.getResources().getString(R.string.msg_ble_not_available);
                throw new BleException(message);
            }
            bluetoothAdapter = ((BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (bluetoothAdapter == null) {
                scanFragment.state = 213;
                message = c.getResources().getString(R.string.msg_ble_not_supported);
                throw new BleException(message);
            }
        } catch (NoClassDefFoundError ignored) {
            scanFragment = null;
        } catch (PurseException ignored) {
            scanFragment = null;
        }
    }
}
