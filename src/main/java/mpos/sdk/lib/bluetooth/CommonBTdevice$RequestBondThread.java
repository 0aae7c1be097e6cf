/*
 * Runs one pairing attempt with bondDevice. The constructor stops discovery and swaps the owner's
 * PairingReceiver for a new one that listens for bond state and pairing request intents. run asks
 * BTUtil to set the PIN and create the bond, and cancel unregisters the receiver and asks BTUtil
 * to cancel the bond process. The receiver is kept in the owner's bondReceiver field, so only one
 * is registered at a time.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.util.Log;

import mpos.sdk.lib.util.BTUtil;

public class CommonBTdevice$RequestBondThread extends Thread {
	private CommonBTdevice owner;

	private BluetoothDevice bondDevice = null;

	public CommonBTdevice$RequestBondThread(CommonBTdevice commonbtdevice,
			BluetoothDevice dev) {
		super();
		owner = commonbtdevice;
		bondDevice = dev;

		// 如果正在搜尋，則要先取消搜尋
		if (owner.mBluetoothAdapter.isDiscovering()) {
			owner.mBluetoothAdapter.cancelDiscovery();
		}

		// An earlier receiver is removed first, so registering again does not leave two receivers
		// active.
		if (owner.bondReceiver != null) {
			owner.mContext.unregisterReceiver(owner.bondReceiver);
			owner.bondReceiver = null;
		}
		owner.bondReceiver = new PairingReceiver(owner, (byte) 0);

		/* 監聽 BluetoothDevice.ACTION_BOND_STATE_CHANGED */
		IntentFilter intent = new IntentFilter(
				BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intent.addAction(CommonBTdevice.ACTION_PAIRING_REQUEST);
		// Raises this receiver's priority, so it is ordered ahead of lower-priority receivers for
		// ordered broadcasts.
		intent.setPriority(100);
		owner.mContext.registerReceiver(owner.bondReceiver, intent);
		if (CommonBTdevice.isDebug())
			Log.d("CommonBTdevice", "開始配對...");
	}

	public void cancel() {
		// A null receiver means the thread was already cancelled, so repeated calls return at
		// once.
		if (owner.bondReceiver == null) {
			return;
		}
		owner.mContext.unregisterReceiver(owner.bondReceiver);
		owner.bondReceiver = null;
		try {
			if (CommonBTdevice.isDebug())
				Log.d("CommonBTdevice", "手工取消配對...");
			BTUtil.cancelBondProcess(bondDevice.getClass(), bondDevice);
		} catch (Exception ex) {
			ex.printStackTrace();
			if (CommonBTdevice.isDebug())
				Log.e("CommonBTdevice", "取消配對出錯！");
		}
	}

	// 配對線程
	@Override
	public void run() {
		super.run();
		if (CommonBTdevice.isDebug())
			Log.d("CommonBTdevice", "開始配對...");
		try {
			// Both calls go through BTUtil. Any exception is caught and logged, and the thread
			// then ends.
			BTUtil.autoBond(bondDevice.getClass(), bondDevice, "0000");
			BTUtil.createBond(bondDevice.getClass(), bondDevice);
		} catch (Exception ex) {
			ex.printStackTrace();
			if (CommonBTdevice.isDebug())
				Log.e("CommonBTdevice", "配對出錯！");
		}
	}
}
