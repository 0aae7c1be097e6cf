/*
 * Runs when a BTdevice connect attempt times out. On API 18 and later, dual-mode devices first get
 * a retry, and the task ends there if retryConnect returns true. Otherwise it disconnects, clears
 * the connecting state, cancels its timer and reports the failure to the listener.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

final class ConnectCheckTask implements Runnable
{
	private BTdevice owner;
	ConnectCheckTask(BTdevice btdevice)
	{
		owner = btdevice;
    }
	
	@Override
	public final void run() 
	{
		// dual-mode devices get another connect attempt before failing
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 
				&& owner.bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
			if (owner.retryConnect()) {
				return;
			}
		}
		owner.disconnectDevices();
		owner.connecting = false;
		owner.handler.removeCallbacks(this);
		
		if (owner.mListener != null) {
			owner.mListener.onBluetoothDeviceConnectFailed();
		}
	}
}
