/*
 * Receives connection success, failure and disconnection, as raised by DeviceHandler.
 */
package mpos.sdk.lib.interfaces;

public abstract interface ConnectStateListener {
    public abstract void onBluetoothConnectSuccess();
    public abstract void onBluetoothConnectFailed();
    public abstract void onBluetoothDisconnected();
}
