package de.sydetra.s_chip.mobile.android.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Fügt beim BLE-Scan gefundene Geräte der Geräteliste des Fragments hinzu.
 */
final class BleScanResultCallback extends ScanCallback {
	final AbstractBleProvider.BleScanListFragment fragment;

	BleScanResultCallback(AbstractBleProvider.BleScanListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onBatchScanResults(List<ScanResult> results) {
		// Batch results and scan failures are only passed to super and do not change the list.
		super.onBatchScanResults(results);
	}

	@Override
	public final void onScanFailed(int errorCode) {
		super.onScanFailed(errorCode);
	}

	@Override
	public final void onScanResult(int callbackType, final ScanResult scanResult) {
		super.onScanResult(callbackType, scanResult);
		// Only a newly added device changes the view. A device reported again is ignored here.
		if (fragment.adapter.addDevice(scanResult.getDevice()) && fragment.isVisible()) {
			View list = this.fragment.getListView();
			int visibilityOld = list.getVisibility();
			if (list != null)
				list.setVisibility((0 == fragment.adapter.getCount()) ? View.GONE : View.VISIBLE);
			if (visibilityOld != list.getVisibility())
				fragment.provider.refresh();
			fragment.adapter.notifyDataSetChanged();
			// Layout rules match the legacy path: one or two devices fill the parent, and more
			// than two use the provider's layout parameters.
			if (1 == fragment.adapter.getCount()) {
				fragment.getView().setLayoutParams(
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
			} else if (2 < fragment.adapter.getCount()) {
				fragment.getView().setLayoutParams(
						fragment.provider.createLayoutParams(fragment.parentFragment));
			} else {
				fragment.getView().setLayoutParams(
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
	}
}
