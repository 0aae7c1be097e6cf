/*
 * Receives each device found by a Bluetooth scan and the end of the scan.
 */
package mpos.sdk.lib.interfaces;

import mpos.sdk.lib.model.DevItem;

public abstract interface ScanStateListener {
	public abstract void onBluetoothDeviceScanOver();
	public abstract void onBluetoothDeviceFound(DevItem item);
}
