/*
 * Watches bond-state and pairing-request broadcasts for the BluetoothDevice held in
 * CommonBTdevice.bondDevice, and ignores other devices. Every bond-state change for that device is
 * forwarded to onBoundStateChange. Reaching BOND_NONE or BOND_BONDED also unregisters this
 * receiver from the owner's context. A pairing request for that device is answered in code: a
 * fixed PIN is set, the bond is started and the user prompt is cancelled, all through BTUtil
 * reflection.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mpos.sdk.lib.util.BTUtil;

final class PairingReceiver extends BroadcastReceiver {
	private CommonBTdevice commonDevice;

	PairingReceiver(CommonBTdevice commonBTdevice) {
		this.commonDevice = commonBTdevice;
	}

	@Override
	public final void onReceive(Context context,
			Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			BluetoothDevice localBluetoothDevice = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (commonDevice.bondDevice.equals(localBluetoothDevice)) {
				int state = localBluetoothDevice.getBondState();
				switch (state) {
				case BluetoothDevice.BOND_NONE:
					if (CommonBTdevice.isDebug()) {
						Log.d("CommonBTdevice", "取消配對");
					}
					if (commonDevice.bondReceiver != null) {
						// Checking bondReceiver and then clearing it keeps unregisterReceiver from
						// running twice, which would throw IllegalArgumentException.
						commonDevice.mContext.unregisterReceiver(this);
						commonDevice.bondReceiver = null;
					}
					break;
				case BluetoothDevice.BOND_BONDING:
					if (CommonBTdevice.isDebug()) {
						Log.d("CommonBTdevice", "正在配對......");
					}
					break;
				case BluetoothDevice.BOND_BONDED:
					if (CommonBTdevice.isDebug()) {
						Log.d("CommonBTdevice", "完成配對");
					}
					if (commonDevice.bondReceiver != null) {
						commonDevice.mContext.unregisterReceiver(this);
						commonDevice.bondReceiver = null;
					}
					break;
				}
				// Runs after any unregistering, for every state value, including ones the switch
				// does not handle.
				commonDevice.onBoundStateChange(state);
			}
		} else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
			if (CommonBTdevice.isDebug()) {
				Log.d("CommonBTdevice", "輸入配對Pin......");
			}
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			try {
				if (commonDevice.bondDevice != null && device.equals(commonDevice.bondDevice)) {
					BTUtil.autoBond(commonDevice.bondDevice.getClass(),
							commonDevice.bondDevice, "0000");
					BTUtil.createBond(commonDevice.bondDevice.getClass(),
							commonDevice.bondDevice);
					BTUtil.cancelPairingUserInput(
							commonDevice.bondDevice.getClass(),
							commonDevice.bondDevice);
					Log.d("CommonBTdevice", "取消broadcast");
					// Stops lower-priority receivers from getting this request when it is
					// delivered as an ordered broadcast.
					abortBroadcast();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (CommonBTdevice.isDebug()) {
					Log.e("CommonBTdevice", "輸入配對Pin出錯！");
				}
			}
		}
	}
}
