/*
 * Turns messages posted to the given looper into actions on a device connection, and runs them on
 * that looper's thread. Read data is converted with Util.bytes2HexString and passed to putCommand
 * before the data listener is told. Connect, fail and disconnect messages set the static
 * device.mIsConnect flag even when no connect-state listener is attached, then notify that
 * listener if one is set.
 */
package mpos.sdk.lib.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import mpos.sdk.lib.util.Util;

final class DeviceHandler extends Handler {
	private device connection;

	public DeviceHandler(device device, Looper looper) {
		super(looper);
		connection = device;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		// arg1 selects the kind of message; for reads, obj is the byte buffer and arg2 is how many
		// of its bytes count.
		switch (msg.arg1) {
		case device.MESSAGE_READ:
			String temp = Util.bytes2HexString((byte[]) msg.obj, msg.arg2);
			if (device.isDebug()) {
				Log.i("device", " :" + temp);
			}
			connection.putCommand(temp);
			if (connection.dataListener != null) {
				connection.dataListener.onDataReceived();
			}

			break;
		case device.MESSAGE_CONNECTED:
			device.mIsConnect = true;
			if (connection.connectStateListener != null) {
				connection.connectStateListener.onBluetoothConnectSuccess();
			}
			break;
		case device.MESSAGE_CONNECT_FAIL:
			device.mIsConnect = false;
			if (connection.connectStateListener != null) {
				if (device.isDebug()) {
					Log.d("device", "Connecting Fail!!!");
				}
				connection.connectStateListener.onBluetoothConnectFailed();
			}
			break;
		case device.MESSAGE_DISCONNECTED:
			device.mIsConnect = false;
			if (connection.connectStateListener != null) {
				if (device.isDebug()) {
					Log.d("device", "Disconnected!!!");
				}
				connection.connectStateListener.onBluetoothDisconnected();
			}
			break;
		}
	}
}
