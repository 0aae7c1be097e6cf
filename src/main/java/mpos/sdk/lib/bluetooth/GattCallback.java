/*
 * Handles GATT events for a BLEdevice and turns them into state changes and handler messages. On
 * connect it starts service discovery. Discovery picks the first of five known service UUIDs that
 * the peripheral offers and passes its index to onGetService. Each descriptor write advances the
 * setup step, notified values become MESSAGE_READ messages, and a disconnect sends
 * MESSAGE_DISCONNECTED only if the link had been up. Results go through the owner's handler, which
 * runs on the main looper.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Message;
import android.util.Log;

final class GattCallback extends BluetoothGattCallback
	{
		private static final String TAG = "BLEdevice";
		private BLEdevice owner;

		GattCallback(BLEdevice bledevice) {
			owner = bledevice;
		}

		// 連接狀態改變的回調
		@Override
		public final void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				owner.connected = true;		
				if (BLEdevice.isDebug()) Log.d(TAG, "Connected from GATT server.");
				// Attempts to discover services after successful connection.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Keeping the previous state means that a disconnect during a failed connect, or a
				// second disconnect callback, sends no MESSAGE_DISCONNECTED.
				boolean before = owner.connected;
				owner.connected = false;
				if (owner.gatt != null) {
					gatt.close();
				} 
				if (BLEdevice.isDebug()) Log.d(TAG, "Disconnected from GATT server.");
				if(before){
					Message msg = owner.handler.obtainMessage();
					msg.arg1 = device.MESSAGE_DISCONNECTED;	
					owner.handler.sendMessage(msg);
				}
			}
		}

		// 掃描到GATTServices服務的時候回調
		@Override
		public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// 遍歷獲取的所有的服務端的服務
				if (BLEdevice.isDebug()) Log.d(TAG, "Discovered from GATT server.");
				boolean foundService=false;
				// Tries serviceUuids[0] through [4] in order. The first one present wins: it sets
				// owner.gattService, and its index goes to onGetService. If none is present,
				// gattService is left null.
				for (int i=0;i<5;i++){
					
					owner.gattService = gatt.getService(owner.serviceUuids[i]);
					if (owner.gattService!=null){ 
					    foundService=true;	  
						owner.enableNotifyForMode(i);
						break;
					}
				}
				// When no known service is found, the link is dropped and MESSAGE_CONNECT_FAIL is
				// reported.
				if (!foundService){
					if (BLEdevice.isDebug()) Log.d(TAG, "Can't find valid service uuid-----");
					owner.disconnect();
					Log.d(TAG, "onServicesDiscovered received: " + status);
					
					Message msg = owner.handler.obtainMessage();
					msg.arg1 = device.MESSAGE_CONNECT_FAIL;
					owner.handler.sendMessage(msg);
				}
			
			} else {
				if (BLEdevice.isDebug()) Log.d(TAG, "onServicesDiscovered received: " + status);
				
				Message msg = owner.handler.obtainMessage();
				msg.arg1 = device.MESSAGE_CONNECT_FAIL;
				owner.handler.sendMessage(msg);
			}
		}

		@Override
		public final void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
			// Each finished descriptor write runs the next setup step; status is not checked, so a
			// failed write still moves on.
			owner.stepIndex++;
			owner.enableNotify(owner.stepIndex);
		}	

		// 獲取device傳回來的數據 响应
		@Override
		public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{	
	    	String strUUIDForNotifyChar = characteristic.getUuid().toString();	
	    	if (BLEdevice.isDebug()) Log.i(TAG, " strUUIDForNotifyChar "+strUUIDForNotifyChar);
	    	 			
	        // The value is passed as the message object and arg2 holds its length, the same form
	        // RfcommThread uses for MESSAGE_READ.
	        byte[] data = characteristic.getValue();
	        int buffer_len = data.length; /* get buffer size */	 
	    	 
	    	if (BLEdevice.isDebug()) Log.i(TAG, "----------character read buffer_len=" + buffer_len + "-----------");
	              
	    	Message msg = owner.handler.obtainMessage();
	    	msg.arg1 = device.MESSAGE_READ;
	    	msg.obj = data;
	    	msg.arg2 = buffer_len;
	    	owner.handler.sendMessage(msg);
	    }

		// 执行写的回调
		@Override
		public final void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Failed writes are only logged; CharacteristicWriter does not wait for this callback.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (BLEdevice.isDebug()) Log.e(TAG, "Send failed!!!!");
			} 
			 
		}

		
	}
