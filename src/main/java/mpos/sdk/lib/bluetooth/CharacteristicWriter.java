/*
 * Writes a byte array to the BLE write characteristic in pieces, on whatever thread runs it. Each
 * piece is at most 20 bytes and is written through owner.gatt, with a 40 ms pause between pieces
 * and none after the last. The characteristic is the last UUID in owner.writeUuids for
 * owner.modeIndex, looked up in owner.gattService for each piece.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

final class CharacteristicWriter implements Runnable{			
		
		private static final String TAG = "BLEdevice";
		private BLEdevice owner;
		CharacteristicWriter(BLEdevice bledevice, byte[] writeData) {
			owner = bledevice;
			data = writeData;
		}

		private byte[] data;

		/**
		 * Returns false only for null data; otherwise it returns true even when writes threw,
		 * because errors are only logged. For example, 45 bytes go out as 20, 20 and 5.
		 */
		private boolean sendChunks() {
			if (data == null) {
				if (BLEdevice.isDebug())
					Log.e(TAG,"data is empty");
				return false;
			}
			// send segmentations
			int len = data.length;
			int bytesToSend = len;
			int bytesSent = 0;
			int offset = 0;
			int chunksize = 20;
		
			while (offset < len) {
				// set chunk size for one time send
				bytesToSend = len - offset;

				bytesSent = bytesToSend < chunksize ? bytesToSend : chunksize;

				byte[] chunk = new byte[bytesSent];
				System.arraycopy(data, offset, chunk, 0, bytesSent);
				
				
				StringBuilder sb = new StringBuilder(chunk.length);
				for (byte byteChar : chunk)
					sb.append(String.format("%02X ", byteChar));
				if (BLEdevice.isDebug())
					Log.i(TAG," :" + sb.toString());
				try {
					// When gatt is null the piece is skipped but offset still advances, so nothing
					// is sent and true is still returned.
					if (owner.gatt != null) {
						// the last write UUID of the current mode is the write characteristic
						BluetoothGattCharacteristic characteristic2 = owner.gattService
								.getCharacteristic(owner.writeUuids[owner.modeIndex][owner.writeUuids[owner.modeIndex].length - 1]);
						characteristic2.setValue(chunk);
						owner.gatt.writeCharacteristic(characteristic2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				offset +=bytesSent;
				if (offset < len) {
					try {
						// The pause spaces out the writes, since no writeCharacteristic call waits
						// for its callback.
						Thread.sleep(40);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					return true;
				}
			}
			return true;
		}
		
		
		@Override
		public void run() {
			sendChunks();     	
		}
	}
