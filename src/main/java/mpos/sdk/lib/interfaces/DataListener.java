/*
 * Told by DeviceHandler after each received chunk is passed to putCommand.
 */
package mpos.sdk.lib.interfaces;

public abstract interface DataListener {
    public abstract void onDataReceived();
}
