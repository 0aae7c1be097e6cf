/*
 * Gets a fresh BluetoothDevice for the same address from the adapter and reconnects to it with the
 * owner's stored timeout; with no adapter it does nothing.
 */
package mpos.sdk.lib.bluetooth;

final class RemoteDeviceRefresher implements Runnable {
	
	private BTdevice owner;
	RemoteDeviceRefresher(BTdevice btdevice)
	{
		owner = btdevice;
    }
	
	@Override
	public final void run() 
	{
		if( owner.mBluetoothAdapter != null)  
		{
	    	owner.bluetoothDevice = owner.mBluetoothAdapter.getRemoteDevice(owner.bluetoothDevice.getAddress());
	    	owner.connectDevice(owner.bluetoothDevice,owner.timeout);
		}
	}
}
