/*
 * Manages one Bluetooth Low Energy link. scan() runs a legacy LE scan through a single static
 * callback, connect() opens a GATT connection whose events go to a GattCallback built with this
 * object, and send() queues bytes as a CharacteristicWriter on the sender thread. The three UUID
 * tables are indexed first by a mode from 0 to 4, matching the order of serviceUuids, and then by
 * position. A mode therefore selects one service and its write, notify and descriptor
 * characteristics. enableNotifyForMode resets the position, and enableNotify subscribes to one
 * notify characteristic per call, then posts a message to handler once every position of the mode
 * is done.
 */
package mpos.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Message;

import java.util.UUID;

import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.interfaces.ScanStateListener;

public class BLEdevice extends device {
    /**
     * Service that enableNotify looks characteristics up in; it is dereferenced there, so it must
     * be set before notifications are enabled.
     */
    BluetoothGattService gattService;
    BluetoothGatt gatt;
    /**
     * Row index into the UUID tables and serviceUuids; enableNotifyForMode sets it before any
     * lookup.
     */
    int modeIndex = 0;
    int stepIndex = 0;
    public static final int ServerBufferSize = 20;
    /**
     * Row i holds, for each notify characteristic in notifyUuids[i], the descriptor that
     * enableNotify writes ENABLE_NOTIFICATION_VALUE into. Both tables are read with the same seq,
     * so each row here must be exactly as long as the matching notifyUuids row (1, 6, 6, 1, 1).
     * Every entry is the same UUID.
     */
    private UUID[][] descriptorUuids = {
            {
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            },
            {
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            },
            {
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            },
            {
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            },
            {
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            },
    };
    /**
     * Write characteristics per mode. In mode 2 they are the same six UUIDs as the notify
     * characteristics, and modes 3 and 4 use identical UUIDs that differ only by the service they
     * sit under.
     */
    final UUID[][] writeUuids = {
            {
                    UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
            },
            {
                    UUID.fromString("0000cd01-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000cd02-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000cd03-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000cd04-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000cd05-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000cd06-0000-1000-8000-00805f9b34fb"),
            },
            {
                    UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fffa-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fffb-0000-1000-8000-00805f9b34fb"),
            },
            {
                    UUID.fromString("0000bd01-0000-1000-8000-00805f9b34fb"),
            },
            {
                    UUID.fromString("0000bd01-0000-1000-8000-00805f9b34fb"),
            },
    };
    /**
     * Notify characteristics per mode; the length of the selected row decides when enableNotify
     * reports that the whole set is enabled.
     */
    private UUID[][] notifyUuids = {
            {
                    UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"),
            },
            {
                    UUID.fromString("0000ce01-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000ce02-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000ce03-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000ce04-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000ce05-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000ce06-0000-1000-8000-00805f9b34fb"),
            },
            {
                    UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fffa-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fffb-0000-1000-8000-00805f9b34fb"),
            },
            {
                    UUID.fromString("0000be01-0000-1000-8000-00805f9b34fb"),
            },
            {
                    UUID.fromString("0000be01-0000-1000-8000-00805f9b34fb"),
            },
    };
    /**
     * One callback per instance, built with this so that GATT events can reach this device's
     * state.
     */
    private final BluetoothGattCallback gattCallback = new GattCallback(this);
    /**
     * Position i is the service for mode i, in step with the rows of the three UUID tables.
     */
    final UUID[] serviceUuids = {
            UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000cc01-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000bc02-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000bc01-0000-1000-8000-00805f9b34fb"),
    };

    public BLEdevice(Context context, DataListener listener) {
        super(context, listener);
    }

    /**
     * Static, so the flag is shared by every instance; stopscan only calls stopLeScan while it is
     * true.
     */
    public static boolean mScanning = false;

    /**
     * A single static callback object guarantees that stopLeScan gets the same instance
     * startLeScan was given, which the legacy LE scan API needs in order to stop that scan.
     */
    public static BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BleScanCallback();

    /**
     * Does nothing without an adapter. stopscan runs first because it nulls mScanListener and
     * calls clear(), so the new listener is assigned only afterwards to survive for this scan.
     */
    public void scan(final ScanStateListener mScanListener) {
        if (adapter != null) {
            stopscan();
            this.mScanListener = mScanListener;
            mScanning = true;
            adapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * Stops any scan and drops an existing link before connecting. With autoConnect false, Android
     * makes a direct attempt. The method always returns true because the outcome arrives later
     * through gattCallback.
     */
    public boolean connect(BluetoothDevice dev) {
        this.stopscan();
        this.disconnect();
        gatt = dev.connectGatt(context, false, gattCallback);
        return true;
    }

    /**
     * The scan-specific reset only happens while a scan is flagged, but clear() runs on every call
     * whenever an adapter exists.
     */
    public void stopscan() {
        if (adapter != null) {
            if (mScanning) {
                this.mScanListener = null;
                mScanning = false;
                adapter.stopLeScan(mLeScanCallback);
            }
            this.clear();
        }
    }

    /**
     * Also closes the GATT object of an attempt that has not connected yet.
     */
    public void disconnect() {
        if (this.connected || gatt != null) {
            this.connected = false;
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        }
    }

    /**
     * disconnect already releases a pending or connected GATT object, so the check below finds
     * none left.
     */
    public void close() {
        this.stopscan();
        this.disconnect();
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        sender.shutdown();
    }

    @Override
    public void send(byte[] dat) {
        // Returns at once; the writes run one after another on the sender thread.
        sender.execute(new CharacteristicWriter(this, dat));
    }

    // Selects the UUID set at the given index and starts enabling its notifications.
    boolean enableNotifyForMode(int mode) {
        boolean ret = false;
        this.modeIndex = mode;
        this.stepIndex = 0;
        // Modes 0 to 4 all start at position 0. Any other value leaves ret false and starts
        // nothing, although modeIndex has already been changed.
        switch (this.modeIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                ret = enableNotify(0);
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Handles one position of the current mode and returns false when the service lacks the
     * characteristic or the characteristic lacks the descriptor.
     */
    boolean enableNotify(int seq) {
        boolean ret = true;
        // A seq past the end of the row means the whole set is done. For example, mode 1 has six
        // entries, so seq 0 to 5 each write one descriptor, and seq 6 takes the completion branch.
        if (seq < notifyUuids[this.modeIndex].length)
        {
            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(notifyUuids[this.modeIndex][seq]);
            if (characteristic == null)
                return false;
            // This only turns on local delivery of notifications; the remote side starts sending
            // them after the descriptor write below.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuids[this.modeIndex][seq]);
            if (descriptor == null)
                return false;
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Only one descriptor is written per call, because Android GATT accepts a single
            // outstanding operation. The next position needs a separate call with seq + 1.
            gatt.writeDescriptor(descriptor);
        } else {
            // every notification of the set is enabled, so the link is ready
            Message msg = handler.obtainMessage();
            msg.arg1 = MESSAGE_CONNECTED;
            handler.sendMessage(msg);
            ret = true;
        }
        return ret;
    }

}
