package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mpos.sdk.lib.util.BTUtil;

final class PairingReceiver extends BroadcastReceiver {
	private CommonBTdevice commonDevice;

	private PairingReceiver(CommonBTdevice commonBTdevice) {
		this.commonDevice = commonBTdevice;

	}

	// The byte argument is unused.
	PairingReceiver(CommonBTdevice commonBTdevice, byte marker) {
		this(commonBTdevice);
	}

	@Override
	public final void onReceive(Context context,
			Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			BluetoothDevice localBluetoothDevice = (BluetoothDevice) intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (commonDevice.bluetoothDevice.equals(localBluetoothDevice)) {
				int state = localBluetoothDevice.getBondState();
				switch (state) {
				case BluetoothDevice.BOND_NONE:
					if (CommonBTdevice.access$2700()) {
						Log.d("CommonBTdevice", "取消配對");
					}
					if (commonDevice.bondStateReceiver != null) {
						commonDevice.mContext.unregisterReceiver(this);
						commonDevice.bondStateReceiver = null;
					}
					break;
				case BluetoothDevice.BOND_BONDING:
					if (CommonBTdevice.access$2700()) {
						Log.d("CommonBTdevice", "正在配對......");
					}
					break;
				case BluetoothDevice.BOND_BONDED:
					if (CommonBTdevice.access$2700()) {
						Log.d("CommonBTdevice", "完成配對");
					}
					if (commonDevice.bondStateReceiver != null) {
						commonDevice.mContext.unregisterReceiver(this);
						commonDevice.bondStateReceiver = null;
					}
					break;
				}
				commonDevice.onBoundStateChange(state);
			}
		} else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
			if (CommonBTdevice.access$2700()) {
				Log.d("CommonBTdevice", "輸入配對Pin......");
			}
			BluetoothDevice device = (BluetoothDevice) intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			try {
				if (commonDevice.bluetoothDevice != null && device.equals(commonDevice.bluetoothDevice)) {
					BTUtil.autoBond(commonDevice.bluetoothDevice.getClass(),
							commonDevice.bluetoothDevice, "0000");
					BTUtil.createBond(commonDevice.bluetoothDevice.getClass(),
							commonDevice.bluetoothDevice);
					BTUtil.cancelPairingUserInput(
							commonDevice.bluetoothDevice.getClass(),
							commonDevice.bluetoothDevice);
					Log.d("CommonBTdevice", "取消broadcast");
					abortBroadcast();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (CommonBTdevice.access$2700()) {
					Log.e("CommonBTdevice", "輸入配對Pin出錯！");
				}
			}
		}
	}
}
