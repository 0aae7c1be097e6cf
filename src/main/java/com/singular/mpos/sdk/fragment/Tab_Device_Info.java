/*
 * A device-information tab that reads the reader's serial number and battery and reads or sets its
 * sleep time, all through the shared MainActivity.commonLib. Each button goes through ClickHandler
 * to a send method, which logs a request line with PutMessage and then calls cmdGetDeviceInfo or
 * cmdSetDeviceInfo. One of three index fields tells the call which item to act on. PutMessage also
 * registers this fragment as commonLib's command listener, so it is the listener when each command
 * goes out. Replies handled here come in through onGetDeviceSN, onGetDeviceBattery,
 * onGetDeviceSleepTime and onTerminalStatus.
 */
package com.singular.mpos.sdk.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.singular.mpos.sdk.MainActivity;
import com.singular.mpos.sdk.R;

import mpos.sdk.lib.interfaces.AudioListener;
import mpos.sdk.lib.interfaces.BluetoothListener;
import mpos.sdk.lib.interfaces.CommandListener;
import mpos.sdk.lib.model.DevItem;
import mpos.sdk.lib.util.Util;

public class Tab_Device_Info extends Fragment implements CommandListener, AudioListener, BluetoothListener {
	
	private static final String Info_TAG = "Info_TAG";
	/**
	 * Because this field is static, it holds the log layout of the instance that ran findView
	 * last.
	 */
	public static LinearLayout llyt_Scroll_Device_Info; // 用來留部分訊息
	private ScrollView sclv_Device_Info; // 用來留部分訊息
	private View view_Device_Info;
	private Button btn_Get_SN;
	private Button btn_Get_Battery;
	private Button btn_Set_Time;
	private Button btn_Get_Time;
	private EditText et_Time;
	private ClickHandler click = null;
	/**
	 * This is the selector passed to cmdGetDeviceInfo for the serial number; index_Battery and
	 * index_Time pick the other items. index_Time is used both to read and to write the time.
	 */
	private int   index_SN = 0;
	private int   index_Battery = 1;
	private int   index_Time = 2;
	
	/**
	 * Fragments need a public no-argument constructor so the system can recreate them.
	 */
	public Tab_Device_Info() {
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view_Device_Info = inflater.inflate(R.layout.tab_device_info, container, false);
		return view_Device_Info;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		click = new ClickHandler();
		findView();
		// This applies to the whole activity window: the keyboard starts hidden, and when it opens
		// for et_Time the window pans instead of resizing.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|
				   WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	private void findView() {
		llyt_Scroll_Device_Info = view_Device_Info.findViewById(R.id.llyt_scroll_device_info);
		sclv_Device_Info        = view_Device_Info.findViewById(R.id.sclv_device_info);
		btn_Get_SN      = view_Device_Info.findViewById(R.id.btn_get_sn);
		btn_Get_SN.setOnClickListener(click);
		btn_Get_Battery = view_Device_Info.findViewById(R.id.btn_get_battery);
		btn_Get_Battery.setOnClickListener(click);
		btn_Set_Time = view_Device_Info.findViewById(R.id.btn_set_time);
		btn_Set_Time.setOnClickListener(click);
		btn_Get_Time = view_Device_Info.findViewById(R.id.btn_get_time);
		btn_Get_Time.setOnClickListener(click);
		et_Time = view_Device_Info.findViewById(R.id.et_time);
		// With this default, Set Time sends 5 unless the user edits the field.
		et_Time.setText("5");
	}
	
	//put message
	private void PutMessage(String message) {
		// Setting this fragment as the listener on each log line means the request line written
		// before every send also routes the reply here.
		if (MainActivity.commonLib != null) {
			MainActivity.commonLib.setCommandListener(this);
		}
		TextView lb = new TextView(getActivity());
		lb.setTextSize(16);
		lb.setText(message);
		if (llyt_Scroll_Device_Info.getChildCount() > 0) {
			llyt_Scroll_Device_Info.addView(lb);
		} else {
			llyt_Scroll_Device_Info.addView(lb);
		}
		// keep at most 500 lines by dropping the oldest one
		if (llyt_Scroll_Device_Info.getChildCount() > 500) {
			// Trace: the 501st row pushes the count to 501, so row 0 is dropped and 500 remain.
			llyt_Scroll_Device_Info.removeViewAt(0);
		}
		llyt_Scroll_Device_Info.invalidate();
		// Posted so the scroll runs after the new row is laid out, which lets fullScroll reach it.
		sclv_Device_Info.post(new Runnable() {

			public void run() {
				sclv_Device_Info.fullScroll(View.FOCUS_DOWN);
			}
		});
	}
	
	//send
	private void sendGetSN() {
		if (MainActivity.commonLib != null) {
			PutMessage(">>>>>> Get SN.");
			// The serial number is selected with index_SN (0). The request is logged first, so the
			// listener is set before the command leaves.
			MainActivity.commonLib.cmdGetDeviceInfo(index_SN);
		}
	}
		
	private void sendGetBattery() {
		if (MainActivity.commonLib != null) {
			PutMessage(">>>>>> Get Battery.");
			MainActivity.commonLib.cmdGetDeviceInfo(index_Battery);
		}
	}
	
	private void sendSetTime() {
		if (MainActivity.commonLib != null) {
			PutMessage(">>>>>> Set Time.");
			// The field text is parsed as a decimal int and sent as hex, so 5 goes out as
			// Util.intToHex(5). Empty or non-numeric input is logged as an error and not sent.
			try {
				// Input outside the int range, such as 99999999999, also throws
				// NumberFormatException and takes the error path.
				String time = Util.intToHex(Integer.valueOf(et_Time.getText().toString()));
				MainActivity.commonLib.cmdSetDeviceInfo(index_Time, time);
			} catch (NumberFormatException e) {
				PutMessage(">>>>>> Time error (minutes, a whole number)");
			}
		}
	}
	
	private void sendGetTime() {
		if (MainActivity.commonLib != null) {
			PutMessage(">>>>>> Get Time.");
			MainActivity.commonLib.cmdGetDeviceInfo(index_Time);
		}
	}
	
	//Bluetooth
	@Override
	public void onBluetoothState(boolean enable){
	}
	
	@Override
	public void onBluetoothDeviceScaning() {
		// This is the only Bluetooth callback here that does anything; it writes to the shared
		// status text.
		MainActivity.tv_Msg.setText("Device");
	}

	@Override
	public void onBluetoothDeviceFound(DevItem item){
	}

	@Override
	public void onBluetoothDeviceScanOver()
	{}

	@Override
	public void onBluetoothDeviceBounding()
	{}

	@Override
	public void onBluetoothDeviceBoundSuccess() {
	}

	@Override
	public void onBluetoothDeviceBoundFailed()
	{}

	@Override
	public void onBluetoothDeviceConnecting()
	{}

	@Override
	public void onBluetoothDeviceConnected() {
	}

	@Override
	public void onBluetoothDeviceConnectFailed()
	{}

	@Override
	public void onBluetoothDeviceDisconnected() {
	}

	//Audio	
	@Override
	public void onAudioHeadsetState(boolean state) {
        if (state) {
			MainActivity.tv_Msg.setText("Audio Mode  -  Headset Plugged");
			// Raises the music stream to its maximum with flags 0, so no volume UI appears; the
			// second setText replaces the first in the same pass.
			AudioManager audioM = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
			audioM.setStreamVolume(AudioManager.STREAM_MUSIC,
					audioM.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
					0);
			MainActivity.tv_Msg.setText("Audio Mode  -  Set volume to maximum");
		} else {
			MainActivity.tv_Msg.setText("Audio Mode  -  Headset Unplug");
        }
	}
	
	@Override
	public void onAudioDeviceInitialSuccess() {
		MainActivity.tv_Msg.setText("Audio Mode  -  Initial Success");
	}
	
	@Override
	public void onAudioDeviceInitializing() {
		MainActivity.tv_Msg.setText("Audio Mode  -  Start Init...");
	}
	
	@Override
	public void onAudioDeviceInitialFail() {
		MainActivity.tv_Msg.setText("Audio Mode  -  Initial fail ");
	}
	
	@Override
	public void onAudioDeviceMode(int mode) {
		MainActivity.tv_Msg.setText("Audio Mode  -  " + mode);
	}
	
	//Command
	@Override
	public void onGetTerminalVersion(String version) {  
	}
		
	@Override
	public void onGetMagCardData(String mag_data, String track1_data, String track2_data, String track3_data) {  
	}
		
	@Override
	public void onICCardStatus(int r_code, String status) {
	}
	
	@Override
	public void onICCardPowerOn(String atr) {
	}
	
	@Override
	public void onICCardAccess(String r_apdu) {
	}
		
	@Override
	public void onTerminalStatus(int r_code, String state) { 
        // Logged without filtering; r_code 2 with state "X" appears as ">> 2 ; X".
        PutMessage(">> " + r_code + " ; " + state); 
	}
	
	@Override
	public void onGetCardInfo(String card_info, String cardholder_name, String pan, String exp_date) {      
	}
	
	@Override
	public void onTransactionRequestDisplay(int r_code, String display_status) {
	}
	
	@Override
	public void onTransactionAid(String[] aid_list) {
	}
	
	@Override
	public void onTransactionRequestPin() {
	}

	@Override
	public void onTransactionPinEnter() {
	}
		
	@Override
	public void onTransactionRequestCheckServerConnectivity() {
	}
		
	@Override
	public void onTransactionRequestOnlineProcess(String online_process) {  
	}

	@Override
	public void onTransactionResult(int r_code, String result) {  
	}
	
	@Override
	public void onTransactionBatchData(String batch_data) {  
	}
	
	@Override
	public void onTransactionLogGetCount(int count) {  
	}
	
	@Override
	public void onTransactionLogGet(String log) {  
	}
	
	@Override
	public void onGetPIN(String pin) {   
	}
	
	@Override
	public void onGetDeviceSN(String sn) {
		// Serial numbers of length 0 or 1 are skipped; sn must be non-null.
		if (sn.length() > 1) {
			PutMessage(">> SN : " + sn);
		}
	}
	
	@Override
	public void onGetDeviceBattery(int r_code, String battery) {
		// Only the battery text is length-checked, and r_code is printed beside it: r_code 1 with
		// battery "AB" appears as ">> Battery : 1 ; AB".
		if (battery.length() > 1) {
			PutMessage(">> Battery : " + r_code + " ; " + battery); 
		}
	}
	
	@Override
	public void onGetDeviceSleepTime(int sleep_time) {
		// Logged with no check; a sleep_time of 5 appears as ">> Sleep Time : 5min.".
		PutMessage(">> Sleep Time : " + sleep_time + "min."); 
	}
	
	/**
	 * Matches the clicked view by reference against the four buttons set in findView; any other
	 * view does nothing.
	 */
	private class ClickHandler implements View.OnClickListener {
		public void onClick(View v) {
			if (v == btn_Get_SN) {
				sendGetSN();
			}
			else if (v == btn_Get_Battery) {
				sendGetBattery();
			}
			else if (v == btn_Set_Time) {
				sendSetTime();
			}
			else if (v == btn_Get_Time) {
				sendGetTime();
			}
		}
	}

}
