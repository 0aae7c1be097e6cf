/*
 * Connects to a Bluetooth terminal and sends it hex-string commands. The constructor checks which
 * Bluetooth kinds the phone supports, sets up the shared BTdevice with the matching mode bits and
 * registers this object as its DataListener. Callers then call btStart and connect or scan before
 * sending. Each cmd* method clears the inherited state, records an action name through
 * setCurrentAction and sends a command string built from a Commands table entry. Replies return
 * through onDataReceived to the superclass, and a broadcast receiver can report adapter on/off
 * changes to the BluetoothListener until btStop or pauseListenBluetooth removes it.
 */
package mpos.sdk.lib;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import mpos.sdk.lib.bluetooth.BTdevice;
import mpos.sdk.lib.interfaces.BluetoothListener;
import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.util.Commands;
import mpos.sdk.lib.util.Util;

public class BTLib extends CommonLib implements DataListener{
	/**
	 * Bit flags that can be combined: 0x01 | 0x02 = 0x03 means both kinds of Bluetooth.
	 */
	public final static int BT_MODE_CB = 0x01;
	public final static int BT_MODE_BLE = 0x02;
	
	public final static String BTLIB_TAG = "BTLib";
	/**
	 * Static, so each new BTLib replaces the device that every instance uses.
	 */
	private static BTdevice btDevice = null;
	BluetoothListener bluetoothListener = null;
	private boolean bleSupported = true;
	private boolean classicSupported = true;
	/**
	 * Stays unchanged when a command sets no new name, as cmdGetDeviceInfo does for arguments
	 * other than 0 to 2.
	 */
	private String currentAction = "";
	private BluetoothStateReceiver stateReceiver = null;
	/**
	 * Read by btStart so it reports the current state only when state listening was requested.
	 */
	private boolean listenBluetoothState = false;
	public static final String FEATURE_BLUETOOTH_LE = "android.hardware.bluetooth_le";
	
	private class BluetoothStateReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context c, Intent i)
		{
			// The state the intent reports is read, since the adapter may have moved on by the time
			// it is delivered; only TURNING_OFF and ON are reported, so OFF and TURNING_ON produce no
			// callback.
			switch (i.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR))
			{
		
			case BluetoothAdapter.STATE_TURNING_OFF:
				if(bluetoothListener != null)
					bluetoothListener.onBluetoothState(false);
				break;
			case BluetoothAdapter.STATE_ON:
				if(bluetoothListener != null)
					bluetoothListener.onBluetoothState(true);
				break;
			}
		}
	}

	
	public BTLib(Context c, boolean listenBluetoothState, boolean isBLEFirst) throws Exception
	{
		super();
		btDevice = new BTdevice(c,isBLEFirst);
		setNextListener(btDevice);
		context = c;
		// The feature checks below build a mode mask: BLE only gives 0x02, classic only gives
		// 0x01, both give 0x03.
		int type = 0;
		if(!c.getPackageManager().hasSystemFeature(FEATURE_BLUETOOTH_LE))
		{
			bleSupported = false;
		} else {
			type |= BT_MODE_BLE;
		}
		
		if (!c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			classicSupported = false;
		} else {
			type |= BT_MODE_CB;
		}
		
		if(!bleSupported && !classicSupported)
			throw new Exception("no support BlueTooth!");
		// With a single supported kind, the BLE-first preference is forced to match it, so the
		// device never prefers a kind the phone lacks.
		if(type == BT_MODE_BLE)
		{
			// only support BLE
			if(!isBLEFirst)
			{
				btDevice.setBLEFirst(true);
			}
		} else if(type == BT_MODE_CB)
		{
			// only support Classic Bluetooth
			if(isBLEFirst)
			{
				btDevice.setBLEFirst(false);
			}
		}
		
		btDevice.setBTMode(type);
		
		
		btDevice.setDataListener(this);
		this.listenBluetoothState = listenBluetoothState;
		if(listenBluetoothState)
			resumeListenBluetooth();
	}
	
	
	/**
	 * start Bluetooth Connect
	 * @return true if successd to start a BT connection
	 */
	public boolean btStart()
	{
		try
		{
			if (btDevice != null) {
				 // The receiver only reports changes, so an adapter that is already on is reported
				 // here once, before the device starts. If getDefaultAdapter returns null on a
				 // phone without Bluetooth, the exception is caught and the method returns false.
				 if(BluetoothAdapter.getDefaultAdapter().isEnabled() && bluetoothListener != null && listenBluetoothState)
						bluetoothListener.onBluetoothState(true);
				btDevice.start();
				return true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * stop bluetooth Connect
	 */
	public void btStop()
	{
		if(btDevice != null)
		{
			btDevice.close();
		}
		// Runs whether or not state listening was enabled; when no receiver is registered it does
		// nothing.
		pauseListenBluetooth();
	}
	
	public void disconnectBTDevice() {
		btDevice.disconnectBTdevice();
	}
	
	/**
	 * connect the special device based on Bluetooth MAC address
	 *
	 * @param address,
	 *            the address of device to be connected
	 * @return true if successd to connect
	 */
	public boolean connectBTDeviceByAddress(String address)
	{
		return btDevice.connectBTdeviceByAddress(address,10000);
	}

	/**
	 * connect the special device by name
	 *
	 * @param name,
	 *            the name of device to be connected
	 * @return true if success to connect
	 */
	public boolean connectBTDeviceByName(String name)
	{
		return btDevice.connectBTdeviceByName(name,10000);
	}
	
	public int getBTMode() {
		return btDevice.getBTMode();
	}
	
	/**
	 * scan the device(s) and connect,
	 * it will take 20 sec as searching timeout,
	 * or 40 sec if both Classic Bluetooth and Bluetooth LE are requested
	 *
	 * @param mode,
	 *            refer to BT_MODE_BLE, BT_MODE_CB
	 * @return true if scan started
	 */
	public boolean scanBTDevice(int mode)
	{
		long timeout = 20000;
		// Here the mode only picks the timeout: exactly 0x03 gives 40000, and any other value,
		// including 0x01 or 0x02 alone, gives 20000.
		if(mode == (BT_MODE_CB | BT_MODE_BLE))
		{
			timeout = 40000;
		}

		return btDevice.connectBTdeviceByScan(timeout);
	}
 	
	/**
	 * set bluetooth mode<br>
	 * Bluetooth Classis: BTLib.BT_MODE_CB<br>
	 * Bluetooth LE: BTLib.BT_MODE_BLE<br>
	 * both Classic Bluetooth and Bluetooth LE: BTLib.BT_MODE_CB|BTLib.BT_MODE_BLE<br>
	 * should be called before scanBTDevice and ConnectBTDevice<br>
	 * 
	 * @param mode, refer to BT_MODE_* define
	 * 
	 * @throws Exception is thrown if system not support the mode
	 */
	public void setBTMode(int mode) throws Exception {
		// A single unsupported mode throws, but a combined mask is cut down instead: 0x03 on a
		// phone without BLE becomes 0x03 & ~0x02 = 0x01.
		if(!context.getPackageManager().hasSystemFeature(FEATURE_BLUETOOTH_LE) && mode == BT_MODE_BLE )
			throw new Exception("no support BLE!");
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) && mode == BT_MODE_CB) {
			throw new Exception("no support Class BT!");
		}
		// Checked after the feature checks, so a mode of 0 on a phone lacking a feature still
		// reaches this exception.
		if(mode == 0)
		{
			throw new Exception("Invalid mode!!!");
		}
		int m =mode;
		if(!context.getPackageManager().hasSystemFeature(FEATURE_BLUETOOTH_LE))
			m = m & (~BT_MODE_BLE);
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
			m = m&(~BT_MODE_CB);
		btDevice.setBTMode(m);
	}
	
	public void setBTListener(BluetoothListener btListener) {
		// Kept here for the state callbacks and also passed to the device.
		this.bluetoothListener = btListener;
		btDevice.setBTListener(btListener);
	}
	
	

	@Override
	public void cmdGetTerminalVersion()
	{
		// Pattern shared by the basic commands: clear the inherited state, use the third
		// ';'-separated field of the table entry as the action name, and send the first field.
		clearAll();
		currentAction =  Commands.BASIC_COPMMANDS[1].split(";")[2];
		setCurrentAction(currentAction);
		btDevice.send(Commands.BASIC_COPMMANDS[1].split(";")[0], true);
	}

	@Override
	public void cmdGetDeviceInfo(int arg)
	{
		clearAll();
		// Only 0, 1 and 2 have names. Any other value is still sent, under the previous action
		// name.
		if(arg == 0)
		{
			currentAction = "SerialNumber";
		}else if(arg == 1)
		{
			currentAction = "BatteryLevel";
		}else if(arg == 2)
		{
			currentAction = "SleepTimer";
		}
		setCurrentAction(currentAction);
		// The "II" placeholder in the template is replaced with the argument in hex.
		String command = Commands.BASIC_COPMMANDS[8].split(";")[0].replaceAll("II", Util.intToHex(arg));
		btDevice.send(command,true);
	
	}

	@Override
	public void cmdSetDeviceInfo(int arg, String data)
	{
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[9].split(";")[2];
		setCurrentAction(currentAction);
		//<PTYPE><NDNN><DATA>
		String command = Commands.BASIC_COPMMANDS[9].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(Util.intToHex(arg)+data)).replaceAll("<DATA>",Util.intToHex(arg)+data);
		// A leading '0' makes the length even, so the string holds whole byte pairs; for example,
		// 5 characters become "0" plus those 5, which is 6.
		if(command.length()%2 == 1)
			command = '0' + command;
		btDevice.send(command,true);
	}

	@Override
	public void cmdGetMagCardData()
	{
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[2].split(";")[2];
		setCurrentAction(currentAction);
		btDevice.send(Commands.BASIC_COPMMANDS[2].split(";")[0], true);
	}

	@Override
	public void cmdGetPIN()
	{
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[7].split(";")[2];
		setCurrentAction(currentAction);
		btDevice.send(Commands.BASIC_COPMMANDS[7].split(";")[0], true);
	}

	@Override
	public void cmdICCardStatus()
	{
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[3].split(";")[2];
		setCurrentAction(currentAction);
		btDevice.send(Commands.BASIC_COPMMANDS[3].split(";")[0], true);
	}

	@Override
	public void cmdICCardPowerOff()
	{
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[5].split(";")[2];
		setCurrentAction(currentAction);
		btDevice.send(Commands.BASIC_COPMMANDS[5].split(";")[0], true);
	}

	@Override
	public void cmdICCardPowerOn()
	{
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[4].split(";")[2];
		setCurrentAction(currentAction);
		btDevice.send(Commands.BASIC_COPMMANDS[4].split(";")[0], true);
	}

	@Override
	public void cmdICCardAccess(String data)
	{
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[6].split(";")[2];
		setCurrentAction(currentAction);
		//<PTYPE><NDNN><DATA>
		String command = Commands.BASIC_COPMMANDS[6].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(data)).replaceAll("<DATA>",data);
		if(command.length() %2 == 1)
			command = '0' + command;
		btDevice.send(command, true);
	}
	
	/*************************EMV******************************************************/
	@Override
	public void cmdTransactionStart(int arg1, boolean arg2, int arg3, long arg4, long arg5,String curr, String gpo)
	{
		// EMV entries take the action name from the second ';'-separated field instead of the
		// third.
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[3].split(";")[1];
		setCurrentAction(currentAction);
		// The payload is, in order, arg1, arg2 as 1 or 0, arg3, arg4 and arg5 as longToHex with 8
		// as the second argument, then curr and gpo. The same string is built twice, once for the
		// length and once for the data.
		String command =  Commands.EMV_COPMMANDS[3].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(Util.intToHex(arg1)+Util.intToHex(arg2==true?1:0)+Util.intToHex(arg3)+Util.longToHex(arg4,8)+Util.longToHex(arg5,8)+curr+gpo)).replaceAll("<DATA>",Util.intToHex(arg1)+Util.intToHex(arg2==true?1:0)+Util.intToHex(arg3)+Util.longToHex(arg4,8)+Util.longToHex(arg5,8)+curr+gpo);
		if(command.length()%2 == 1)
			command = '0' + command;
		btDevice.send(command,true);
	}
	@Override
	public void cmdTransactionServerConnectivity(boolean arg)
	{
		clearAll();
		currentAction =Commands.EMV_COPMMANDS[6].split(";")[1]; 
		setCurrentAction(currentAction);
		// The "CT" placeholder becomes the hex of 1 for true or 0 for false.
		String command =Commands.EMV_COPMMANDS[6].split(";")[0].replaceAll("CT", Util.intToHex(arg == true?1:0));
		btDevice.send(command,true);
	}

	@Override
	public void cmdTransactionSelectAid(int arg)
	{
		clearAll();
		currentAction =Commands.EMV_COPMMANDS[4].split(";")[1]; 
		setCurrentAction(currentAction);
		String command = Commands.EMV_COPMMANDS[4].split(";")[0].replaceAll("II", Util.intToHex(arg));
		btDevice.send(command,true);
	}

	@Override
	public void cmdTransactionPinEntry()
	{
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[5].split(";")[1];
		setCurrentAction(currentAction);
		btDevice.send(Commands.EMV_COPMMANDS[5].split(";")[0],true);
	}

	@Override
	public void cmdTransactionOnlineProcessResult(String arg)
	{
		clearAll();
		currentAction =Commands.EMV_COPMMANDS[7].split(";")[1]; 
		setCurrentAction(currentAction);
		// The caller's string is the whole payload, with the same length marker and odd-length
		// padding as the other variable-length commands.
		String command = Commands.EMV_COPMMANDS[7].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(arg)).replaceAll("<DATA>",arg);
		if(command.length()%2 == 1)
			command = '0' + command;
		btDevice.send(command,true);
	}

	@Override
	public void cmdTransactionCancel()
	{
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[2].split(";")[1];
		setCurrentAction(currentAction);
		btDevice.send(Commands.EMV_COPMMANDS[2].split(";")[0],true);
	}

	@Override
	public void cmdTransactionLogReset()
	{
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[8].split(";")[1];
		setCurrentAction(currentAction);
		btDevice.send(Commands.EMV_COPMMANDS[8].split(";")[0],true);
	}
	

	@Override
	public void cmdTransactionLogGetCount()
	{
		clearAll();
		currentAction =Commands.EMV_COPMMANDS[9].split(";")[1]; 
		setCurrentAction(currentAction);
		btDevice.send(Commands.EMV_COPMMANDS[9].split(";")[0],true);
	}

	@Override
	public void cmdTransactionLogGet(int arg)
	{
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[10].split(";")[1];
		setCurrentAction(currentAction);
		// The "II" placeholder carries the index in hex, as in cmdTransactionSelectAid.
		String command = Commands.EMV_COPMMANDS[10].split(";")[0].replaceAll("II",Util.intToHex(arg));
		btDevice.send(command,true);
	}
	
	@Override
	public void cmdGetCardInfo() {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[1].split(";")[1]; 
		setCurrentAction(currentAction);
		btDevice.send(Commands.EMV_COPMMANDS[1].split(";")[0],true);
	}
	
	@Override
	public void clearCommand() {
		btDevice.clearCommand();
	}
	
		
	/*
	 * 
	 * @Override function for super class
	 * 
	 */
	@Override
	public String getCommand() {
		return btDevice.getCommand();
	}
	
	@Override
	public boolean isStreamMode()
	{
		// Always true for this Bluetooth link, whatever mode is set.
		return true;
	}
	@Override
	public void onDataReceived() {
		// Queries the device's command before the superclass handles the data; the value returned
		// is not used here.
		getCommand();
		super.onDataReceived();
		
	}
	
	/**
	 * pause listening bluetooth state
	 */
	public void  pauseListenBluetooth()
	{
		try {
			// Setting the field to null afterwards makes a second call do nothing. The catch
			// covers the IllegalArgumentException Android throws for a receiver that is not
			// registered.
			if(stateReceiver != null) {
				context.unregisterReceiver(stateReceiver);
				stateReceiver = null;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * resume listening bluetooth state
	 */
	public void resumeListenBluetooth()
	{
		// A receiver registered earlier is unregistered first, so only one is registered at a time.
		pauseListenBluetooth();
		stateReceiver = new BluetoothStateReceiver();
		IntentFilter intentFilter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered on the context given to the constructor, so pauseListenBluetooth or btStop
		// must run before that context is destroyed.
		context.registerReceiver(stateReceiver, intentFilter);
	}
}
