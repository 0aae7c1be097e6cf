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

import mpos.sdk.lib.interfaces.BluetoothListener;
import mpos.sdk.lib.interfaces.DataListener;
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
	private CommonBTdevice$RequestBondThread bondThread = null;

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
		bondThread = new CommonBTdevice$RequestBondThread(this, bondDevice);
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
}
