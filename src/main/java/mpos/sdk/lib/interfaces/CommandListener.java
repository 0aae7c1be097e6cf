/*
 * Callbacks that deliver terminal results as plain strings and ints: serial number, sleep time,
 * version and battery, IC card power-on, status and APDU exchange, PIN, magnetic card tracks and
 * card details. Then come the stages of a transaction, from display requests and application
 * choice to PIN, online processing, result, batch data and transaction log reads. Status-style
 * callbacks pair a numeric code with a text descriptor.
 */
package mpos.sdk.lib.interfaces;

public abstract interface CommandListener {
	public abstract void onGetDeviceSN(String sn);

	public abstract void onGetDeviceSleepTime(int sleepTime);

	public abstract void onICCardPowerOn(String atr);

	public abstract void onICCardStatus(int status, String descriptor);

	public abstract void onICCardAccess(String apdu);

	public abstract void onGetPIN(String pin);

	public abstract void onGetMagCardData(String header, String data1,
			String data2, String data3);

	public abstract void onGetTerminalVersion(String version);

	public abstract void onGetDeviceBattery(int status,
			String descriptor);

	public abstract void onGetCardInfo(String bigDate, String name,
			String card, String date);

	public abstract void onTerminalStatus(int result, String descriptor);

	public abstract void onTransactionRequestDisplay(int display,
			String descriptor);

	public abstract void onTransactionAid(String[] apps);

	public abstract void onTransactionRequestPin();

	public abstract void onTransactionPinEnter();

	public abstract void onTransactionRequestCheckServerConnectivity();

	public abstract void onTransactionRequestOnlineProcess(String data);

	public abstract void onTransactionResult(int result, String descriptor);

	public abstract void onTransactionBatchData(String data);

	public abstract void onTransactionLogGetCount(int count);

	public abstract void onTransactionLogGet(String logData);
}
