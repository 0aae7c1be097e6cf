/*
 * Callbacks for a Bluetooth device's life cycle: adapter on or off, connection, bonding and scan
 * progress with their outcomes, and each device found, delivered as a DevItem.
 */
package mpos.sdk.lib.interfaces;

import mpos.sdk.lib.model.DevItem;

public abstract interface BluetoothListener {
	public abstract void onBluetoothState(boolean open);

	public abstract void onBluetoothDeviceDisconnected();

	public abstract void onBluetoothDeviceConnecting();

	public abstract void onBluetoothDeviceConnected();

	public abstract void onBluetoothDeviceConnectFailed();

	public abstract void onBluetoothDeviceBounding();

	public abstract void onBluetoothDeviceBoundSuccess();

	public abstract void onBluetoothDeviceBoundFailed();

	public abstract void onBluetoothDeviceScaning();

	public abstract void onBluetoothDeviceScanOver();

	public abstract void onBluetoothDeviceFound(DevItem item);
}
