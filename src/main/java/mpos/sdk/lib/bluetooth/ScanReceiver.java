/*
 * Classic discovery receiver that CBdevice.scan registers before API 23. Each found device becomes
 * a DevItem in the shared device list and is reported to the scan listener only when it is new,
 * as BleScanCallback does for LE results; the end of discovery is reported as scan over.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mpos.sdk.lib.model.DevItem;

final class ScanReceiver extends BroadcastReceiver {
	// The list and the listener are static in device, so the receiver keeps no owner.
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			DevItem dev_item = new DevItem(device.getName(), device.getAddress(),
					device.getBondState() == BluetoothDevice.BOND_BONDED,
					intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
			if (CBdevice.mScanListener != null && CBdevice.addDevice(dev_item)) {
				CBdevice.mScanListener.onBluetoothDeviceFound(dev_item);
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			if (CBdevice.mScanListener != null) {
				CBdevice.mScanListener.onBluetoothDeviceScanOver();
			}
		}
	}
}
