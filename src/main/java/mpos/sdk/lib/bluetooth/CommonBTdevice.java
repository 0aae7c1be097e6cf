/*
 * Base for a Bluetooth device object that keeps the mode bits (bit 1 for classic, bit 2 for BLE),
 * the listeners and the context. It sends hex command strings as bytes and runs pairing through a
 * RequestBondThread. boundBtdevice replaces any running pairing thread with a new one, and close
 * cancels it. Subclasses supply the byte send, the bond state handler and the command buffer.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import mpos.sdk.lib.interfaces.BluetoothListener;
import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.util.BTUtil;
import mpos.sdk.lib.util.Util;

public abstract class CommonBTdevice {

	/**
	 * Intent action the pairing receiver listens for, alongside the bond state change.
	 */
	public static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
	private static boolean D = false;
	public BluetoothListener mListener;
	public Context mContext = null;
	
	/*1:classic bluetooth 2:BLE*/
	public int mMode = 0;
	/*1:classic bluetooth 2:BLE*/
	public int mScanMode = 0;
	/*1:classic bluetooth 2:BLE*/
	public int mConnectMode = 0;
	public int mCurrentMode = 0;

	public BluetoothAdapter mBluetoothAdapter;
	public DataListener mDataListener = null;
	BluetoothDevice bondDevice = null;
	private int sendIndex = 0;
	private String[] commands = null;

	PairingReceiver bondReceiver = null;
	private RequestBondThread bondThread = null;

	// Constructor
	public CommonBTdevice(Context context) {
		mContext = context;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	static boolean isDebug() {
		return D;
	}

	public void setBTListener(BluetoothListener listener) {
		mListener = listener;
	}

	/**
	 * Gives scan and connect mode the same value and resets mCurrentMode to 0; for example, mode 3
	 * makes both isSupportCB and isSupportBLE true.
	 */
	public void setBTMode(int mode)
	{
		mCurrentMode = 0;
		mMode = mode;
		mScanMode = mMode;
		mConnectMode = mMode;
	}

	public int getBTMode() {
		return mMode;
	}
	
	public boolean isSupportBLE() {
		// True for modes 2 and 3; false for 0 and 1.
		return (mMode & 0x02) != 0;
	}

	public boolean isSupportCB() {
		return (mMode & 0x01) != 0;
	}

	public abstract void send(byte[] writeData);

	/**
	 * With addCRC the string first passes through Util.getCommandCRC, then the hex text is turned
	 * into bytes and sent through the subclass send.
	 */
	public void send(String str, boolean addCRC) {
		if (addCRC)
			send(Util.hexStringToByteArray(Util.getCommandCRC(str)));
		else
			send(Util.hexStringToByteArray(str));
	}

	/**
	 * Stores the list but sends only its first entry, with CRC; sendIndex is then 1, or back to 0
	 * when the list has one entry. An empty array throws at commands[0].
	 */
	public void send(String[] srr) {
		commands = srr;
		sendIndex = 0; // reset
		send(commands[sendIndex], true);
		sendIndex++;
		if (sendIndex >= commands.length) {
			sendIndex = 0; // reset
		}
	}

	public abstract void onBoundStateChange(int bond_state);

	public void boundBtdevice(BluetoothDevice dev) {
		bondDevice = dev;
		// Cancelling the old thread unregisters its pairing receiver before the new thread
		// registers its own.
		if (bondThread != null) {
			bondThread.cancel();
			bondThread = null;
		}
		bondThread = new RequestBondThread(this, bondDevice);
		bondThread.start();
	}

	public void setDataListener(DataListener listener) {
		mDataListener = listener;
	}

	public abstract String getCommand();

	public abstract void clearCommand();

	public void close() {
		if (bondThread != null) {
			bondThread.cancel();
			bondThread = null;
		}
	}

	/**
	 * Runs one pairing attempt with bondDevice. The constructor stops discovery and swaps the owner's
	 * PairingReceiver for a new one that listens for bond state and pairing request intents. run asks
	 * BTUtil to set the PIN and create the bond, and cancel unregisters the receiver and asks BTUtil
	 * to cancel the bond process. The receiver is kept in the owner's bondReceiver field, so only one
	 * is registered at a time.
	 */
	static class RequestBondThread extends Thread {
		private CommonBTdevice owner;

		private BluetoothDevice bondDevice = null;

		RequestBondThread(CommonBTdevice commonbtdevice,
				BluetoothDevice dev) {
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
			owner.bondReceiver = new PairingReceiver(owner);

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
}
