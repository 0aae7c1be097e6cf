/*
 * Receives LE scan results and wraps each one as a DevItem holding the name, address, bonded flag
 * and signal strength. It reports the item to the scan listener only when addDevice accepts it as
 * new.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import mpos.sdk.lib.model.DevItem;

final class BleScanCallback implements BluetoothAdapter.LeScanCallback
{  
	@Override  
    public final void onLeScan( final BluetoothDevice device, int rssi, byte[] scanRecord)  
	{
		final DevItem dev_item = new DevItem(device.getName()
	                  , device.getAddress()
	                  , device.getBondState() == BluetoothDevice.BOND_BONDED
	                  , rssi);
		 
		// Results that arrive after stopscan has cleared the listener are dropped and are not
		// added to the list.
		if (BLEdevice.mScanListener != null) { 
			if (BLEdevice.addDevice(dev_item)) {
				BLEdevice.mScanListener.onBluetoothDeviceFound(dev_item);
			}
        }

	}
}
