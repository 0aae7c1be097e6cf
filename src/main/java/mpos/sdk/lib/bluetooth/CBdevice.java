/*
 * Classic Bluetooth transport built on the shared device base. scan finds nearby devices, connect
 * opens an RFCOMM socket whose RfcommThread connects and reads in the background, and send queues
 * the bytes as a SendTask on the sender thread, which writes through that same RfcommThread. Results reach the app
 * through the base class handler messages and through the static scan listener and device list,
 * which are shared with the BLE side. Scanning and the connection are independent of each other,
 * and close stops both.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.interfaces.ScanStateListener;

public class CBdevice extends device {
	
	/**
	 * Debug switch read through isDebug by RfcommThread; while it is false those debug logs are
	 * skipped.
	 */
	private static boolean D = false;
	private static final String TAG="CBdevice";
	private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private ScanReceiver scanReceiver = null;
	private BluetoothSocket socket=null;
	RfcommThread socketThread=null;
	/**
	 * Largest piece RfcommThread writes to the stream at once; longer payloads are split into
	 * chunks of this size.
	 */
	public final static int ServerBufferSize=200;
	
	
	public CBdevice(Context context,DataListener dataListener) {
		super(context,dataListener);
		// Sets the static adapter that the base constructor has already set, so every instance
		// shares the same adapter.
		adapter=BluetoothAdapter.getDefaultAdapter();
	}

	static boolean isDebug() {
		return D;
	}
	
	/**
	 * On API 23 and later this starts an LE scan through BLEdevice's callback; on older versions
	 * it registers one receiver for found devices and for discovery end, then starts classic
	 * discovery. Any running scan is stopped first, which also empties the shared device list.
	 */
	public void scan(ScanStateListener listener) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	    	if (adapter == null) {
	            Log.w(TAG, "BluetoothAdapter not initialized");
	            return;
	        }
	    	stopscan();
			CBdevice.mScanListener = listener;
			BLEdevice.mScanning = true;
	            adapter.startLeScan(BLEdevice.mLeScanCallback);
		}else{
			if (adapter == null)
				return;
			stopscan();
			CBdevice.mScanListener = listener;
			scanReceiver = new ScanReceiver();
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);  
	        context.registerReceiver(scanReceiver, filter); 
	        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	        context.registerReceiver(scanReceiver, filter);
	        
	        if (adapter.isDiscovering()) {
	        	// Discovery is cancelled before it is restarted, so startDiscovery begins a fresh
	        	// pass.
	        	adapter.cancelDiscovery();
	        }
	        adapter.startDiscovery();     
		}	
	}

	/**
	 * Clears the scan listener and the device list. On API 23 and later the LE scan is stopped
	 * only if BLEdevice.mScanning says one runs; on older versions the receiver is unregistered
	 * and its reference dropped, so a second call does not unregister it again.
	 */
	public void stopscan() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if (adapter == null) {
				Log.w(TAG, "BluetoothAdapter not initialized");
				return;
			}
			if (BLEdevice.mScanning) {
				mScanListener = null;
				BLEdevice.mScanning = false;
				adapter.stopLeScan(BLEdevice.mLeScanCallback);
			}
			clear();
		}else{
			if (adapter.isDiscovering()) {
				adapter.cancelDiscovery();
			}
			if (scanReceiver != null) {
				context.unregisterReceiver(scanReceiver);
				scanReceiver = null;
			}
			mScanListener = null;
			clear();
		}
	}
	
	/**
	 * Returns true once the socket exists and the thread has started, not once the link is up; the
	 * outcome arrives later as MESSAGE_CONNECTED or MESSAGE_CONNECT_FAIL from RfcommThread.
	 */
	public boolean connect(BluetoothDevice btdev) {
		if (adapter.isDiscovering()) {
        	adapter.cancelDiscovery();
        }
		// Any previous link is dropped first, so only one RfcommThread owns a socket.
		disconnect();
	    try {
	    	socket = btdev.createRfcommSocketToServiceRecord(sppUuid);
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	return false;
	    }
	    try {
	        socketThread=new RfcommThread(this,socket);
	        socketThread.start();
	    } catch (IOException e) {
	      return false;
	    }
	    return true;
	}
	
	public void disconnect(){		
	    // A socket whose connect is still pending is closed as well.
	    if (connected || socketThread != null) {
	    	if (socketThread!=null){
	    		socketThread.closeSocket();
	    		socketThread=null;
	    	}
	    	connected = false;
	    }
	}

	@Override
	public void send(byte[] writeData) {
		// Sends run one after another on the sender thread, in the order they were made.
		sender.execute(new SendTask(this, writeData));
	}
	
	
	public void close() {
		stopscan();
		disconnect();			
		sender.shutdown();
	}
	
}
