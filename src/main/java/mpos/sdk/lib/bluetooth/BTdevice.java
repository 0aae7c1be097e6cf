/*
 * Puts a classic transport (CBdevice) and a BLE transport (BLEdevice) behind one object. start()
 * creates whichever the phone supports. Scans and connections then use one transport, chosen by
 * bleFirst and the device type, and the bit of that transport is cleared from mScanMode or
 * mConnectMode. This lets tryOtherScanMode and retryConnect fall back once to the remaining one.
 * The object is the scan and connect listener of both sub-devices and turns their callbacks into
 * events on mListener. Timeouts are Runnables posted on a main-looper Handler and removed when the
 * scan or attempt ends, while mCurrentMode routes send, getCommand and clearCommand to the
 * transport in use.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

import mpos.sdk.lib.interfaces.ConnectStateListener;
import mpos.sdk.lib.interfaces.NextListener;
import mpos.sdk.lib.interfaces.ScanStateListener;
import mpos.sdk.lib.model.DevItem;

public class BTdevice extends CommonBTdevice implements NextListener,
        ConnectStateListener, ScanStateListener {

    /**
     * When true, BLE is tried before classic for scans and for devices whose type is dual or
     * unknown.
     */
    private boolean bleFirst = false;
    /*经典蓝牙未知，低功耗蓝牙 双模蓝牙*/
    public static final int DEVICE_TYPE_UNKNOWN = 0, DEVICE_TYPE_CLASSIC = 1, DEVICE_TYPE_LE = 2, DEVICE_TYPE_DUAL = 3;
    // mode bits: 1 = classic (cbDevice), 2 = BLE (bleDevice)
    CBdevice cbDevice;
    BLEdevice bleDevice;
    /**
     * These flags decide which events reach mListener. For example, a disconnect is only reported
     * when connected was set, and a failure only when connecting was set.
     */
    boolean scanning = false, connecting = false, connected = false;

    /**
     * Timeout in milliseconds for the current scan or connect step. A value of zero or less means
     * no timeout task is posted.
     */
    long timeout = -1;

    /**
     * Target of the current attempt, kept so that retryConnect can reuse it and
     * onBluetoothConnectFailed can check its type.
     */
    BluetoothDevice bluetoothDevice;
    private Runnable scanTimeoutTask = new ScanTimeoutTask(this);
    private Runnable connectTimeoutTask = new ConnectCheckTask(this);
    android.os.Handler handler;

    /**
     * Name filter for scan results. With null or empty, every result is forwarded; otherwise a
     * matching result starts a connection.
     */
    String targetName = null;

    public BTdevice(Context context, boolean bLEFirst) {
        super(context);
        bleFirst = bLEFirst;
        mContext = context;
        // Bound to the main looper, so the timeout tasks and RemoteDeviceRefresher run on the main
        // thread.
        handler = new android.os.Handler(context.getMainLooper());
        targetName = null;
    }

    public void setBLEFirst(boolean bleFirst) {
        this.bleFirst = bleFirst;
    }

    /**
     * Must run before any scan or connect, because both sub-devices stay null until then. The
     * method throws when there is no adapter or when enable() refuses to start turning it on. A
     * true result from enable() only means the adapter began switching on.
     */
    public void start() throws Exception {
        if (mBluetoothAdapter == null)
            throw new Exception("BlueTooth open failed!");
        else if (!mBluetoothAdapter.isEnabled() && !mBluetoothAdapter.enable())
            throw new Exception("BlueTooth enable failed!");
        else {

            // LE scanning through BluetoothAdapter needs API 18, so below it only the classic
            // transport can exist. Both sub-devices share mDataListener and report their
            // connection state to this object.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && isSupportBLE()) {
                bleDevice = new BLEdevice(mContext, mDataListener);
                bleDevice.setConnectStateListener(this);
            }
            if (isSupportCB()) {
                cbDevice = new CBdevice(mContext, mDataListener);
                cbDevice.setConnectStateListener(this);
            }
        }
    }

    /**
     * Connects by scanning with no name filter. The return value only says whether a scan could
     * start, and the result of the connection arrives through mListener.
     */
    public boolean connectBTdeviceByScan(long timeout) {
        setBTMode(mMode);
        boolean ret = true;
        this.targetName = null;
        if (mBluetoothAdapter != null) {
            this.timeout = timeout > 0 ? timeout : -1;
            // With both scan bits set, the time is split so that each transport gets half. For
            // example, no timeout becomes 30000 and then 15000 per scan, and 20000 becomes 10000.
            // A timeout of 0 stays 0, so no timeout is posted.
            if (this.mScanMode == 3) {
                if (timeout < 0) {
                    timeout = 30 * 1000;
                }
                this.timeout = timeout / 2;
            }
            scanBTdevice(null, this.timeout);
        } else
            ret = false;
        return ret;
    }

    /**
     * Returns false for an address that checkBluetoothAddress rejects.
     */
    public boolean connectBTdeviceByAddress(String address, long timeout) {
        setBTMode(mMode);
        boolean ret = false;
        this.targetName = null;
        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            if (mBluetoothAdapter != null) {
                Set<BluetoothDevice> bt_devs = mBluetoothAdapter
                        .getBondedDevices();
                // A bonded device with exactly this address is connected at once, and its type
                // picks the transport.
                if (bt_devs.size() > 0) {
                    Iterator<BluetoothDevice> it = bt_devs.iterator();
                    while (it.hasNext()) {
                        BluetoothDevice bt_dev = it.next();
                        if (address.equals(bt_dev.getAddress())) {
                            return this.connectDevice(bt_dev, timeout);
                        }
                    }
                }
                // An unbonded address goes through bonding first when the classic bit is set and
                // BLE is not preferred. Otherwise the remote device is connected to directly.
                if ((mMode & 1) != 0 && !bleFirst) {
                    ret = this.connectRemoteAddress(address);
                } else {
                    bluetoothDevice = mBluetoothAdapter
                            .getRemoteDevice(address);
                    ret = this.connectDevice(bluetoothDevice, timeout);
                }
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Tries bonded devices first by exact, case-sensitive name, then falls back to a scan that
     * filters results by name ignoring case.
     */
    public boolean connectBTdeviceByName(String targetName, long timeout) {
        setBTMode(mMode);
        boolean ret = true;
        if (mBluetoothAdapter != null) {
            this.timeout = timeout > 0 ? timeout : -1;
            if (mScanMode == 3) {
                if (timeout < 0) {
                    timeout = 30 * 1000;
                }
                this.timeout = timeout / 2;
            }
            Set<BluetoothDevice> bt_devs = mBluetoothAdapter
                    .getBondedDevices();
            // The local timeout, not the halved field, is passed on here, and connectDevice halves
            // it again when both connect bits are set.
            if (bt_devs.size() > 0) {
                Iterator<BluetoothDevice> it = bt_devs.iterator();
                while (it.hasNext()) {
                    BluetoothDevice bt_dev = it.next();
                    if (targetName.equals(bt_dev.getName())) {
                        return this.connectDevice(bt_dev, timeout);
                    }
                }
            }
            scanBTdevice(targetName, this.timeout);
        } else {
            ret = false;
        }
        return ret;

    }

    /**
     * The timeout is posted before the transport is chosen. BLE is used only when it exists and is
     * preferred.
     */
    public void scanBTdevice(String targetName, long timeout) {
        if (mBluetoothAdapter != null) {
            this.targetName = targetName;

            if (timeout > 0)
                handler.postDelayed(scanTimeoutTask, timeout);

            if (bleDevice != null && this.bleFirst) {
                this.scanning = true;
                this.mCurrentMode = 2;
                // Clearing the bit of the transport in use leaves only the other one for
                // tryOtherScanMode. For example, mScanMode 3 with BLE first becomes 1, so a
                // classic scan follows when the BLE scan ends.
                this.mScanMode &= ~2;
                this.mCurrentMode = 2;
                bleDevice.clear();
                bleDevice.scan(this);
                if (mListener != null)
                    mListener.onBluetoothDeviceScaning();
            } else if (cbDevice != null) {
                this.scanning = true;
                this.mCurrentMode = 1;
                this.mScanMode &= ~1;
                this.mCurrentMode = 1;
                cbDevice.clear();
                cbDevice.scan(this);
                if (mListener != null)
                    mListener.onBluetoothDeviceScaning();
            }
        }
    }

    /**
     * Cancels a pending connect timeout and drops both transports. mListener hears of a disconnect
     * only if a link was up.
     */
    public void disconnectBTdevice() {
        if (connecting) {
            try {
                handler.removeCallbacks(connectTimeoutTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
            connecting = false;
        }
        if (connected) {
            if (bleDevice != null)
                bleDevice.disconnect();
            if (cbDevice != null)
                cbDevice.disconnect();
            connected = false;
            if (mListener != null) {
                mListener.onBluetoothDeviceDisconnected();
            }
        }
    }

    /**
     * Acts only while a scan is flagged, and stops the scan of each transport.
     */
    public void stopscanBTdevice() {
        if (scanning) {
            try {
                handler.removeCallbacks(scanTimeoutTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopDeviceScan();
            scanning = false;
        }
    }

    // Stops the scan of the BLE device and of the classic device.
    void stopDeviceScan() {
        if (bleDevice != null) {
            bleDevice.stopscan();
        }
        if (cbDevice != null) {
            cbDevice.stopscan();
        }
    }

    /**
     * Drops both transports without changing the connecting and connected flags or notifying
     * mListener.
     */
    void disconnectDevices() {
        if (bleDevice != null)
            bleDevice.disconnect();
        if (cbDevice != null)
            cbDevice.disconnect();
    }

    /**
     * Clears targetName so that later scan results cannot start a second connection, and stops
     * scanning before connecting. When a transport is started, its result is returned directly and
     * success or failure arrives later through the listener callbacks. mListener hears of an
     * immediate failure only when no suitable transport exists.
     */
    final boolean connectDevice(BluetoothDevice bt_dev, long timeout) {
        boolean ret = true;
        targetName = null;
        this.bluetoothDevice = bt_dev;
        this.timeout = timeout;
        stopscanBTdevice();

        // The type is only available from API 18, so below it every device is treated as unknown.
        // The constants 0 to 3 match the values BluetoothDevice.getType() returns.
        int dev_type=DEVICE_TYPE_UNKNOWN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dev_type = bt_dev.getType();
        }

        if (mListener != null)
            mListener.onBluetoothDeviceConnecting();
        Log.d("BTdevice", "連接開始...");
        switch (dev_type) {
            case DEVICE_TYPE_DUAL:
            case DEVICE_TYPE_UNKNOWN: {
                // Both connect bits set means a second attempt may follow, so each attempt gets
                // half the time. For example, 20000 gives a 10000 timeout for the first try, and
                // mConnectMode then drops to the single remaining bit.
                if (mConnectMode == 3) {
                    this.timeout = timeout > 0 ? timeout / 2 : -1;
                }
                if (bleFirst && bleDevice != null) {
                    if (this.timeout > 0)
                        handler.postDelayed(connectTimeoutTask, this.timeout);
                    this.connecting = true;
                    this.mConnectMode &= ~2;
                    this.mCurrentMode = 2;
                    return bleDevice.connect(bt_dev);
                } else if (cbDevice != null) {
                    if (this.timeout > 0)
                        handler.postDelayed(connectTimeoutTask, this.timeout);
                    this.connecting = true;
                    this.mConnectMode &= ~1;
                    this.mCurrentMode = 1;
                    return cbDevice.connect(bt_dev);
                }
                else
                    ret=false;
                break;
            }
            case DEVICE_TYPE_CLASSIC: {
                if (cbDevice != null) {
                    if (this.timeout > 0)
                        handler.postDelayed(connectTimeoutTask, this.timeout);
                    this.connecting = true;
                    this.mConnectMode &= ~1;
                    this.mCurrentMode = 1;
                    Log.d("BTdevice", "mCBdev.connect(bt_dev);");
                    return cbDevice.connect(bt_dev);
                } else
                    ret = false;
                break;
            }
            case DEVICE_TYPE_LE: {
                if (bleDevice != null) {
                    if (this.timeout > 0)
                        handler.postDelayed(connectTimeoutTask, this.timeout);
                    this.connecting = true;
                    this.mConnectMode &= ~2;
                    this.mCurrentMode = 2;
                    Log.d("BTdevice", "mBLEdev.connect(bt_dev);");
                    return bleDevice.connect(bt_dev);
                } else
                    ret = false;
                break;
            }
            default:
                ret = false;
                break;
        }
        if (!ret && mListener != null) {
            mListener.onBluetoothDeviceConnectFailed();
        }
        return ret;
    }

    /**
     * Only starts bonding through boundBtdevice; no connection begins here. It returns true
     * whenever an adapter exists, and what follows is driven by onBoundStateChange.
     */
    private boolean connectRemoteAddress(String address) {
        targetName = null;
        this.stopscanBTdevice();
        boolean ret = true;
        if (mBluetoothAdapter != null) {
            bluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
            this.boundBtdevice(bluetoothDevice);
        } else
            ret = false;
        return ret;
    }

    /**
     * Makes the single fallback attempt on whichever connect bit remains, BLE first. Setting
     * mConnectMode to 0 prevents a third attempt. It reuses the timeout, which connectDevice may
     * already have halved.
     */
    final boolean retryConnect() {
        boolean ret = false;
        if ((mConnectMode & 2) != 0) {
            this.connecting = true;
            if (timeout > 0) {
                handler.postDelayed(connectTimeoutTask, timeout);
            }
            mConnectMode = 0;
            this.mCurrentMode = 2;
            bleDevice.connect(this.bluetoothDevice);
            ret = true;
        } else if ((mConnectMode & 1) != 0) {
            this.connecting = true;
            if (timeout > 0) {
                handler.postDelayed(connectTimeoutTask, timeout);
            }
            mConnectMode = 0;
            this.mCurrentMode = 1;
            cbDevice.connect(this.bluetoothDevice);
            ret = true;
        }
        return ret;
    }

    /**
     * Runs the second scan for whichever scan bit remains, BLE first, and sets mScanMode to 0 so
     * that at most one fallback happens. It returns false when no bit is left or the chosen
     * transport does not exist.
     */
    final boolean tryOtherScanMode() {
        Log.d("BTdevice", "尝试其他模式scan...");

        if ((mScanMode & 2) != 0) {
            this.scanning = true;
            mScanMode = 0;
            this.mCurrentMode = 2;
            if (timeout > 0)
                handler.postDelayed(scanTimeoutTask, timeout);
            Log.d("BTdevice", "try ble scan mode...");
            if (bleDevice != null) {
                bleDevice.scan(this);
            } else
                return false;
            return true;
        } else if ((mScanMode & 1) != 0) {
            this.scanning = true;
            mScanMode = 0;
            this.mCurrentMode = 1;
            if (timeout > 0)
                handler.postDelayed(scanTimeoutTask, timeout);
            Log.d("BTdevice", "try cb scan mode...");
            if (cbDevice != null) {
                cbDevice.scan(this);
            } else
                return false;
            return true;
        }
        return false;
    }

    @Override
    public void onSDKReadyReceiveNext() {

    }

    @Override
    public void onBoardReadyReceiveNext() {

    }

    @Override
    public void onBluetoothDeviceFound(DevItem item) {
        // A non-empty target drops every result whose name differs, ignoring case.
        if (targetName == null || targetName.isEmpty()) {

        } else {
            if (item.dev_name.equalsIgnoreCase(targetName)) {
            } else {
                return;
            }
        }

        if (targetName == null || targetName.isEmpty()) {
            if (mListener != null) {
                mListener.onBluetoothDeviceFound(item);
            }
        } else {
            if (mListener != null) {
                mListener.onBluetoothDeviceFound(item);
            }
            // connectRemoteAddress clears targetName and stops the scan, so later matches from the
            // same scan do not start another bonding.
            this.connectRemoteAddress(item.dev_address);
        }
    }

    @Override
    public void onBluetoothDeviceScanOver() {
        // Captured before the flag is cleared, so that a scan-over reported while no scan was
        // flagged does not produce a second scan-over event.
        boolean lastScanState = this.scanning;
        if (this.scanning) {
            try {
                handler.removeCallbacks(scanTimeoutTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.scanning = false;
        }
        // Only when no fallback scan starts is the search finished; none starts once the scan was
        // stopped. A name search then ends as a connect failure, because no match arrived, and a
        // plain scan ends as scan-over.
        if (!lastScanState || !this.tryOtherScanMode()) {
            if (targetName != null) {
                targetName = null;
                if (mListener != null) {
                    mListener.onBluetoothDeviceConnectFailed();
                }
            } else if (lastScanState) {
                if (mListener != null) {
                    mListener.onBluetoothDeviceScanOver();
                }
            }
            targetName = null;
        }
    }

    @Override
    public void onBluetoothConnectSuccess() {
        // Clearing both connect bits means a later onBluetoothConnectFailed cannot start a retry
        // on the other transport.
        this.mConnectMode = 0;
        if (this.connecting) {
            try {
                handler.removeCallbacks(connectTimeoutTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.connecting = false;
        }
        this.connected = true;
        if (mListener != null) {
            mListener.onBluetoothDeviceConnected();
        }
    }

    @Override
    public void onBluetoothConnectFailed() {
        // Taken before connecting is cleared, so only a failure during a pending attempt is
        // reported.
        boolean wasConnecting = this.connecting;
        this.connected = false;
        if (this.connecting) {
            try {
                handler.removeCallbacks(connectTimeoutTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.connecting = false;
        }
        boolean ret = false;
        int type=DEVICE_TYPE_UNKNOWN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            type = bluetoothDevice.getType();
        }
        // Only a dual-mode device is retried on the other transport. Below API 18 the type stays
        // unknown, so there the first failure is final.
        if (type == DEVICE_TYPE_DUAL) {
            ret = this.retryConnect();
        }
        if (!ret) {
            if (wasConnecting) {
                if (mListener != null) {
                    mListener.onBluetoothDeviceConnectFailed();
                }
            }
        }
    }

    @Override
    public void onBluetoothDisconnected() {
        // A drop while only connecting is not reported as a disconnect.
        boolean connectedLast = this.connected;
        this.connecting = false;
        this.connected = false;

        if (connectedLast) {
            if (mListener != null) {
                mListener.onBluetoothDeviceDisconnected();
            }
        }
    }

    /**
     * Stops scanning and closes both transports, then nulls them, so start() must run again before
     * reuse. A pending attempt is then reported as failed, or an open link as disconnected.
     */
    @Override
    public void close() {
        this.stopscanBTdevice();
        super.close();
        if (bleDevice != null) {
            bleDevice.close();
            bleDevice = null;
        }
        if (cbDevice != null) {
            cbDevice.close();
            cbDevice = null;
        }
        targetName = null;
        if (connecting && mListener != null) {
            connecting = false;
            mListener.onBluetoothDeviceConnectFailed();
        }
        if (connected && mListener != null) {
            connected = false;
            mListener.onBluetoothDeviceDisconnected();
        }
    }

    @Override
    public void clearCommand() {
        try {
            if (mCurrentMode == 2
                    && bleDevice != null) {
                bleDevice.clearCommand();
            } else if (mCurrentMode == 1
                    && cbDevice != null) {
                cbDevice.clearCommand();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getCommand() {
        try {
            if (mCurrentMode == 2
                    && bleDevice != null) {
                return bleDevice.getCommand();

            } else if (mCurrentMode == 1
                    && cbDevice != null) {
                return cbDevice.getCommand();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void send(byte[] data) {
        try {
            if (mCurrentMode == 2
                    && bleDevice != null) {
                bleDevice.send(data);

            } else if (mCurrentMode == 1
                    && cbDevice != null) {
                cbDevice.send(data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBoundStateChange(int state) {
        // Bond states come from the bonding started by connectRemoteAddress.
        switch (state) {
            case BluetoothDevice.BOND_NONE: {
                if (mListener != null) {
                    mListener.onBluetoothDeviceBoundFailed();
                    // A device is held as the target, so losing the bond also ends that connection
                    // attempt.
                    if (this.bluetoothDevice != null)
                        mListener.onBluetoothDeviceConnectFailed();
                }
                break;
            }
            case BluetoothDevice.BOND_BONDING: {
                if (mListener != null) {
                    mListener.onBluetoothDeviceBounding();
                }
                break;
            }
            case BluetoothDevice.BOND_BONDED: {
                if (mListener != null) {
                    mListener.onBluetoothDeviceBoundSuccess();
                }
                // RemoteDeviceRefresher runs on the main-looper handler 200 ms after bonding
                // succeeds.
                handler.postDelayed(new RemoteDeviceRefresher(this), 200);

                break;
            }
        }
    }

}
