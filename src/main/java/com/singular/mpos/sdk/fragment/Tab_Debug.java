/*
 * Debug screen that sends single reader commands and shows the replies as a scrolling log. Each
 * button handler logs a ">>>>>>" line through PutMessage, which also sets this fragment as the
 * CommandListener of MainActivity.commonLib, and then issues the command. Replies come back
 * through the CommandListener callbacks, which log ">>" lines the same way, while the audio
 * callbacks and one Bluetooth callback write into the single status text MainActivity.tv_Msg
 * instead. Views exist only after onCreateView and onActivityCreated have run, and the log
 * container is a static field.
 */
package com.singular.mpos.sdk.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

/**
 * Of the three listener interfaces, only some callbacks have bodies; the others are empty, so
 * those events are ignored here.
 */
public class Tab_Debug extends Fragment implements CommandListener, AudioListener, BluetoothListener{
	
	// Create Layout Variable
	private View view_Debug;
	
	private Button btn_Get_PIN;
	private Button btn_ICC_Status;
	private Button btn_ICC_Power_On;
	private Button btn_ICC_Power_Off;
	private Button btn_ICC_Access;
	private ImageButton ibtn_ICC_Access;
	private EditText edit_ICC_Access;
	
	private ClickHandler click = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view_Debug = inflater.inflate(R.layout.tab_debug, container, false);
		return view_Debug;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Created before findView because findView hands this object to every setOnClickListener
		// call; if it were still null, the buttons would get no listener.
		click = new ClickHandler();
		
		findView();
		
		// Pans the window instead of resizing it when the keyboard opens, and starts with the
		// keyboard hidden even though the screen holds an EditText.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/**
	 * Static, so the last findView call decides which layout it refers to; PutMessage appends
	 * every log line here.
	 */
	public static LinearLayout llyt_Scroll_Debug;
	private ScrollView sclv_Debug;
	private void findView(){
		llyt_Scroll_Debug = view_Debug.findViewById(R.id.llyt_scroll_debug);
		sclv_Debug = view_Debug.findViewById(R.id.sclv_debug);
		
		btn_Get_PIN = view_Debug.findViewById(R.id.btn_get_pin);
	    btn_Get_PIN.setOnClickListener(click);
		
		btn_ICC_Status = view_Debug.findViewById(R.id.btn_icc_status);
		btn_ICC_Status.setOnClickListener(click);
		
		btn_ICC_Power_On = view_Debug.findViewById(R.id.btn_icc_power_on);
		btn_ICC_Power_On.setOnClickListener(click);
		
		btn_ICC_Power_Off = view_Debug.findViewById(R.id.btn_icc_power_off);
		btn_ICC_Power_Off.setOnClickListener(click);
		
		btn_ICC_Access = view_Debug.findViewById(R.id.btn_icc_access);
		btn_ICC_Access.setOnClickListener(click);
		
		ibtn_ICC_Access = view_Debug.findViewById(R.id.ibtn_icc_access);
		ibtn_ICC_Access.setOnClickListener(click);
		
		edit_ICC_Access = view_Debug.findViewById(R.id.et_icc_access);
		// Default command in spaced hex; sendICCAccess strips the spaces before sending it.
		edit_ICC_Access.setText("00 a4 04 00 07 a0 00 00 00 04 10 10");
		
	}
	
	
	private void PutMessage(String string){
		// Setting this fragment as listener before each command is sent lets the reply callbacks
		// below log to this screen.
		if(MainActivity.commonLib != null)
			MainActivity.commonLib.setCommandListener(Tab_Debug.this);
		
		TextView lb = new TextView(getActivity());
		lb.setTextSize(16);
		lb.setText(string);
		
		if(llyt_Scroll_Debug.getChildCount() > 0)
			llyt_Scroll_Debug.addView(lb);
		else
			llyt_Scroll_Debug.addView(lb);
		
		// Keep at most 500 lines by dropping the oldest one
		if(llyt_Scroll_Debug.getChildCount() > 500)
			llyt_Scroll_Debug.removeViewAt(0);
		llyt_Scroll_Debug.invalidate();
		
		// Posted so the scroll runs after the new TextView has been laid out; scrolling at once
		// could stop short of the line just added.
		sclv_Debug.post(new Runnable() {
	        @Override
	        public void run() {
	        	sclv_Debug.fullScroll(ScrollView.FOCUS_DOWN);
	        }
		});
	}
	
	private class ClickHandler implements View.OnClickListener{
	    @Override
	    public void onClick(View v) {
	        // Views are compared by identity, so each branch matches exactly one field assigned in
	        // findView.
	        if (v == btn_Get_PIN) {
	        	sendGetPIN();
	        	
	        } else if (v == btn_ICC_Status) {
	        	sendICCStatus();
	        	
	        } else if (v == btn_ICC_Power_On) {
				sendICCPowerOn();
	        	
			} else if (v == btn_ICC_Power_Off) {
				sendICCPowerOff();
	        	
			} else if (v == btn_ICC_Access) {
				sendICCAccess();
				
			} else if (v == ibtn_ICC_Access) {
				// Builds spaced runs of sequential byte values, e.g. cmd1 is "00 01 02 03 04 05 06
				// 07 08 09"; cmd2 to cmd5 count 30, 60, 150 and 200 values the same way, the last
				// ending at C7.
				StringBuilder cmd1 = new StringBuilder();
				for (int i = 0; i < 10; i++){
					cmd1.append(i > 0 ? " " : "");
					cmd1.append(String.format("%02X", i));
				}
				StringBuilder cmd2 = new StringBuilder();
				for (int i = 0; i < 30; i++){
					cmd2.append(i > 0 ? " " : "");
					cmd2.append(String.format("%02X", i));
				}
				StringBuilder cmd3 = new StringBuilder();
				for (int i = 0; i < 60; i++){
					cmd3.append(i > 0 ? " " : "");
					cmd3.append(String.format("%02X", i));
				}
				StringBuilder cmd4 = new StringBuilder();
				for (int i = 0; i < 150; i++){
					cmd4.append(i > 0 ? " " : "");
					cmd4.append(String.format("%02X", i));
				}
				StringBuilder cmd5 = new StringBuilder();
				for (int i = 0; i < 200; i++){
					cmd5.append(i > 0 ? " " : "");
					cmd5.append(String.format("%02X", i));
				}
				// Declared final so the dialog's click listener can read it; the chosen string is
				// only copied into the edit field and is sent only when btn_ICC_Access is pressed.
				final String[] apdutext = {
						"00 84 00 00 08",
						"00 a4 04 00 07 a0 00 00 00 03 10 10",
						"00 a4 04 00 07 a0 00 00 00 04 10 10",
						"00 a4 04 00 07 a0 00 00 03 33 01 01",
						"00 c0 00 00 23",
						"00 b2 01 0c 00",
						"00 b2 01 24 00",
						"b0 " + cmd1,
						"b0 " + cmd2,
						"b0 " + cmd3,
						"b0 " + cmd4,
						"b0 " + cmd5,
						"b02C012866079F41040000007882021C009F360200E69F0702FF009F2701408E0E00000000000000001E0302031F009F34031E03009F1E0849464430303030319F0D0510400488009F0E0500108000009F0F0510400498009F100706010A03608C009F330360E8C89F350122950580800000009B0268009F260844BCCE883B19C2CB9F3704D51BE9289F0106A000000000019F02060000000001009F03060000000000005F25031207015F24031709305A0840298765036300085F3401008A0230305F280201589F150200019F160F4D45524348414E54303030303030319F3901029F1A0201589F1C085445524D303030315F2A0209789A031509109F21031046119C01009F0607A00000000310105F201A4D4F552048414F2057454E20202020202020202020202020202FCA"};

				
				new AlertDialog.Builder(getActivity()).setTitle("select CMD")
						.setItems(apdutext,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										edit_ICC_Access.setText(apdutext[which]);
										dialog.dismiss();
									}
								}).create().show();
				
			}
	    }
	}
	
	// Send Command
	// Send Get Pin
	private void sendGetPIN(){
		// While commonLib is null, each send method does nothing, not even a log line.
		if(MainActivity.commonLib != null){
			PutMessage(">>>>>> Get PIN.");
			MainActivity.commonLib.cmdGetPIN();
		}
	}
	
	private void sendICCStatus(){
		if(MainActivity.commonLib != null){
			PutMessage(">>>>>> ICC Status.");
			MainActivity.commonLib.cmdICCardStatus();
		}
	}
	
	private void sendICCPowerOn(){
		if(MainActivity.commonLib != null){
			PutMessage(">>>>>> ICC Power On.");
			MainActivity.commonLib.cmdICCardPowerOn();
		}
	}
	
	private void sendICCPowerOff(){
		if(MainActivity.commonLib != null){
			PutMessage(">>>>>> ICC Power Off.");
			MainActivity.commonLib.cmdICCardPowerOff();
		}
	}
	private void sendICCAccess(){
		if(MainActivity.commonLib != null){
			PutMessage(">>>>>> ICC Access.");
			// Only spaces are removed, so "00 a4 04 00" becomes "00a40400" with letter case kept;
			// other whitespace inside the text is passed on as is.
			String c_APDU = edit_ICC_Access.getText().toString().trim();
			c_APDU = c_APDU.replaceAll(" ", "");
			
			MainActivity.commonLib.cmdICCardAccess(c_APDU);
		}
	}
	
	// Implements :CommandListener
	@Override
	public void onGetTerminalVersion(String version) {}

	@Override
	public void onGetMagCardData(String mag_data, String track1_data,
			String track2_data, String track3_data) {}

	@Override
	public void onICCardStatus(int r_code, String status) {
		
		PutMessage(">> Status : " + status);
	}

	@Override
	public void onICCardPowerOn(String atr) {
		
		// Replies of one character or less are not logged, and a null atr would throw
		// NullPointerException on the length call.
		if((atr.length() > 1))
			PutMessage(">> ATR : " + atr);
	}

	@Override
	public void onICCardAccess(String r_apdu) {
		
		if((r_apdu.length() > 1))
			PutMessage(">> R-APDU : " + r_apdu);
	}

	@Override
	public void onTerminalStatus(int r_code, String state) {
		
		// Logs the numeric result code and the state text, separated by " ; ".
		PutMessage(">> " + r_code + " ; " + state);
	}

	@Override
	public void onGetCardInfo(String card_info, String cardholder_name,
			String pan, String exp_date) {}

	@Override
	public void onTransactionRequestDisplay(int r_code,
			String display_status) {}

	@Override
	public void onTransactionAid(String[] aid_list) {}

	@Override
	public void onTransactionRequestPin() {}

	@Override
	public void onTransactionPinEnter() {}

	@Override
	public void onTransactionRequestCheckServerConnectivity() {}

	@Override
	public void onTransactionRequestOnlineProcess(String online_process) {}

	@Override
	public void onTransactionResult(int r_code, String result) {}

	@Override
	public void onTransactionBatchData(String batch_data) {}

	@Override
	public void onTransactionLogGetCount(int count) {}

	@Override
	public void onTransactionLogGet(String log) {}

	@Override
	public void onGetPIN(String pin) {
		
		// The PIN arrives as hex and is converted with Util.hexToASCII before it is logged.
		if((pin.length() > 1))
			PutMessage(">> pin : " + Util.hexToASCII(pin));
	}

	@Override
	public void onGetDeviceSN(String sn) {}

	@Override
	public void onGetDeviceBattery(int r_code, String battery) {}

	@Override
	public void onGetDeviceSleepTime(int sleep_time) {}

	// ============== Phone Event ==============
	@Override
	public void onAudioDeviceInitializing() {
		
		// The audio callbacks overwrite the single status line in MainActivity.tv_Msg rather than
		// adding to the debug log.
		MainActivity.tv_Msg.setText("Audio Mode  -  Start Init...");
	}
	
	@Override
	public void onAudioDeviceMode(int mode) {
			
		MainActivity.tv_Msg.setText("Audio Mode  -  " + mode);
		
	}
	
	@Override
	public void onAudioDeviceInitialFail() {
		MainActivity.tv_Msg.setText("Audio Mode  -  Initial fail ");
		
	}
	
	@Override
	public void onAudioHeadsetState(boolean state) {
		if(state) {
			MainActivity.tv_Msg.setText("Audio Mode  -  Headset Plugged");

			// Sets the music stream to its maximum with flags 0, so no volume UI is shown; the
			// text set just before is replaced at once, leaving "Set volume to maximum" as the
			// status.
			AudioManager audioM = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
			audioM.setStreamVolume(AudioManager.STREAM_MUSIC, audioM.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			MainActivity.tv_Msg.setText("Audio Mode  -  Set volume to maximum");
		}
		else {
			MainActivity.tv_Msg.setText("Audio Mode  -  Headset Unplug");
		}
	}
	
	@Override
	public void onAudioDeviceInitialSuccess() {
		MainActivity.tv_Msg.setText("Audio Mode  -  Initial Success");
		
	}

	@Override
	public void onBluetoothState(boolean enable) {}

	@Override
	public void onBluetoothDeviceScaning() {
		// The scanning event is the only Bluetooth callback with a body; the others are empty.
		MainActivity.tv_Msg.setText("Device");
	}

	@Override
	public void onBluetoothDeviceFound(DevItem dev) {}

	@Override
	public void onBluetoothDeviceScanOver() {}

	@Override
	public void onBluetoothDeviceBounding() {}

	@Override
	public void onBluetoothDeviceBoundSuccess() {}

	@Override
	public void onBluetoothDeviceBoundFailed() {}

	@Override
	public void onBluetoothDeviceConnecting() {}

	@Override
	public void onBluetoothDeviceConnected() {}

	@Override
	public void onBluetoothDeviceConnectFailed() {}						

	@Override
	public void onBluetoothDeviceDisconnected() {}
	
}
