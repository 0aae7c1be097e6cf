/*
 * Abstract base for the Bluetooth transports. It owns the handler on the main looper that receives
 * MESSAGE_ codes from the reader and callback classes, the connected flag and a command text
 * buffer. The adapter, found-device list and scan listener are static, so all instances and the
 * scan callbacks share one copy, and each new instance replaces the list.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mpos.sdk.lib.interfaces.ConnectStateListener;
import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.interfaces.ScanStateListener;
import mpos.sdk.lib.model.DevItem;

public abstract class device {
	
	private static boolean D = false;
	
	/**
	 * Codes that RfcommThread and GattCallback place in Message.arg1.
	 */
	public static final int MESSAGE_CONNECTED=1;
	public static final int MESSAGE_READ=2;
	public static final int MESSAGE_CONNECT_FAIL=3;
	public static final int MESSAGE_DISCONNECTED=4;
	public static  boolean mIsConnect=false;
	
	boolean connected;
	public static BluetoothAdapter adapter;
	Context context;
	public static ArrayList mLeDevices;
	public static ScanStateListener mScanListener = null;
	DataListener dataListener = null;
	ConnectStateListener connectStateListener = null;
	DeviceHandler handler;
	/**
	 * Runs the sends one at a time, in the order they were made, so two writes never mix.
	 */
	final ExecutorService sender = Executors.newSingleThreadExecutor();
	
	device(Context context,DataListener dataListener){
		this.context = context;		
		this.dataListener = dataListener;
		connected=false;
		adapter = BluetoothAdapter.getDefaultAdapter();
        commandBuffer = new StringBuilder();
        mLeDevices = new ArrayList();
        handler= new DeviceHandler(this, context.getMainLooper());
	}

	static boolean isDebug() {
		return D;
	}
	
	public int getCount(){
		return mLeDevices.size();
	}
	
	/**
	 * Uses contains, so duplicates are judged by DevItem.equals; returns true only when the item
	 * was new and was added.
	 */
	public static boolean addDevice(DevItem dev) {
		boolean ret = false;
		if (!mLeDevices.contains(dev)){
			ret = mLeDevices.add(dev);
		}
		return ret;
	}
	
	public void clear() {
		mLeDevices.clear();
	}
	
	final void setConnectStateListener(ConnectStateListener  listener) {
		connectStateListener = listener;
	}

	public abstract void send(byte[] writedata);
	
	private StringBuilder commandBuffer;
	
	/**
	 * Returns the buffered text in upper case; the buffer keeps its original case until
	 * clearCommand empties it.
	 */
	public String getCommand() {
		return commandBuffer.toString().toUpperCase();
	}
	public void clearCommand() {
		commandBuffer.delete(0, commandBuffer.length());
	}
	
	public void putCommand(String value) {
		commandBuffer.append(value);
	}
	
}
