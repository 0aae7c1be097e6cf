/*
 * Runs a card payment from a terminal tab, sending commands through the shared
 * MainActivity.commonLib and answering its callbacks as they arrive. The Start button turns the
 * two formatted amount fields into whole minor units, checks them against long_min and long_max,
 * and calls cmdTransactionStart. The library then calls back to ask for an AID, a PIN, a
 * connectivity check or online processing, and each callback replies with the matching cmd call
 * and logs a line through PutMessage. PutMessage also registers this fragment as the command
 * listener, so the first log line on Start does this before the command is sent. The Start and
 * Cancel buttons are switched on and off to follow the transaction state, and audio callbacks
 * write status text to MainActivity.tv_Msg.
 */
package com.singular.mpos.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.singular.mpos.sdk.TLVDecoder;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import mpos.sdk.lib.interfaces.AudioListener;
import mpos.sdk.lib.interfaces.BluetoothListener;
import mpos.sdk.lib.interfaces.CommandListener;
import mpos.sdk.lib.model.DevItem;

public class Tab_Transaction extends Fragment implements CommandListener,AudioListener,BluetoothListener {
	private View view_Transaction;
	private ClickHandler click = null;
	private ScrollView sclv_Transaction;
	/**
	 * Static, so it holds the log container of the most recently built view. PutMessage appends
	 * every log line to it.
	 */
	public static LinearLayout llyt_Scroll_Transaction;

	private Button btn_Start_EMV;
	private Button btn_EMV_Cancel;
	private EditText et_Amount;
	private EditText et_Currency_Code;
	
	/**
	 * Amount text with the dot removed, so it is in minor units: "1.00" becomes "100", which
	 * parses to 100.
	 */
	private String str_Amount;
	private long long_Amount;
	private String str_Currency_Code;
	private String str_Transaction_Time;
	private boolean pin_Entry;
	private String str_Result;
	
	/**
	 * Set to true each time just before it is reported, so the library is always told a connection
	 * exists.
	 */
	private boolean is_Connected;
	
	// Parameter
	private int emv_Option_Normal = 0x00;
	/**
	 * Codes passed as the first and third arguments of cmdTransactionStart. sendStartEMV uses the
	 * normal option and the goods type.
	 */
	private int emv_Option_Force_Online = 0x01;
	
	private int transaction_Type_Goods = 0x00;
	private int transaction_Type_Services = 0x01;
	private int transaction_Type_Cashback = 0x02;
	private int transaction_Type_Inquciry = 0x03;
	private int transaction_Type_Transfer = 0x04;
	private int transaction_Type_Payment = 0x05;
	
	/**
	 * Reset to 0 on Start, set to 1 when an AID is chosen automatically, and incremented after
	 * each AID dialog is shown.
	 */
	private int index_AID = 0;
	
	private long long_min = 0 ;
	/**
	 * Bounds in minor units. 0xFFFFFFFF is 4294967295, which displays as 42949672.95, the top of
	 * the range named in the error message.
	 */
	private long long_max = 0xFFFFFFFFL ;
	
	private static final String Tran_TAG = "Tran_TAG";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates the layout here. Views are looked up and listeners attached later, in
		// onActivityCreated.
		view_Transaction = inflater.inflate(R.layout.tab_transaction,
				container, false);

		
		return view_Transaction;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must be created before findView, because findView passes it to setOnClickListener.
		// Created later, the buttons would get a null listener.
		click = new ClickHandler();
		findView();
		// Keeps the soft keyboard hidden when the tab opens and pans the window instead of
		// resizing it when the keyboard appears.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		
	}
	
	private class ClickHandler implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Compares view references, so it relies on findView having stored these exact button
			// instances.
			if(v == btn_Start_EMV)
			{
				sendStartEMV();

			}
			else if(v == btn_EMV_Cancel)
			{
				sendTransactionCancel();
			}
		}
	}
	
	private void findView()
	{
		llyt_Scroll_Transaction = view_Transaction.findViewById(R.id.llyt_scroll_transaction);
		sclv_Transaction = view_Transaction.findViewById(R.id.sclv_transaction);
		btn_Start_EMV = view_Transaction.findViewById(R.id.btn_start_emv);
		btn_Start_EMV.setOnClickListener(click);
		btn_EMV_Cancel = view_Transaction.findViewById(R.id.btn_emv_cancel);
		btn_EMV_Cancel.setOnClickListener(click);
		et_Amount = view_Transaction.findViewById(R.id.et_amount);
		// Keeps the text as digits with exactly two after a dot. Typing 5 after "1.00" gives
		// "1.005", then "1005", then "10.05". Deleting a digit gives "1.0", then "10", padded to
		// "010", then "0.10".
		et_Amount.addTextChangedListener(new TextWatcher(){ 

            // setText below fires afterTextChanged again, and this flag makes that nested call do
            // nothing.
            private boolean isChanged = false; 


            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	
            } 

            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            	
            } 

            public void afterTextChanged(Editable s) { 
            	if(!isChanged){
            		String text = s.toString();
            		isChanged = true; 
        			String cuttedStr = text;
            		//去掉最后一个"."
            		for(int i = text.length() - 1; i >= 0; i--) {
            	        char ch = text.charAt(i);
            	        if('.' == ch) {
            	            cuttedStr = text.substring(0, i) + text.substring(i + 1) ;
            	            break ;        //一旦找到"."，马上退出
            	        }
            		}

            		int NUM = cuttedStr.length();
            		//挖去"0"
            		int zeroIndex = -1;      //如果为-1，表明不用挖去"0"了
            		// The scan stops at index NUM-3, so at least three digits survive. "0015"
            		// loses one zero and becomes "015", then "0.15".
            		for(int i = 0; i < NUM-2; i++) {        
            	        if(cuttedStr.charAt(i) != '0') {
            	            zeroIndex = i;
            	            break ;
            	        }
            	        if( i == NUM-3){
            	        	zeroIndex = i;
            	            break ;
            	        }
            		}
            		if(zeroIndex != -1)  {
            			cuttedStr = cuttedStr.substring(zeroIndex);
            		}
            		
            		//左边补上"0"
            		while(cuttedStr.length() < 3) {
            			cuttedStr = "0" + cuttedStr ;
            		}
            		
            		//右边插入"."
            		cuttedStr = cuttedStr.substring(0, cuttedStr.length()-2) + "." + cuttedStr.substring(cuttedStr.length()-2);
            		et_Amount.setText(cuttedStr);
            		// setText puts the cursor at the start, so it is moved back to the end for the
            		// next digit typed.
            		et_Amount.setSelection(et_Amount.length());
            		isChanged = false;
            	}
            } 
        });
		// This first setText goes through the watcher: "1.00" becomes "100" and is formatted back
		// to "1.00".
		et_Amount.setText("1.00");
		et_Cashback_Amount = view_Transaction.findViewById(R.id.et_cashback_amount);
		// Same formatting as the amount field, applied to the cashback field.
		et_Cashback_Amount.addTextChangedListener(new TextWatcher(){ 

            private boolean isChanged = false; 


            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	
            } 

            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            	
            } 

            public void afterTextChanged(Editable s) { 
            	if(!isChanged){
            		String text = s.toString();
            		isChanged = true; 
        			String cuttedStr = text;
            		//去掉最后一个"."
            		for(int i = text.length() - 1; i >= 0; i--) {
            	        char ch = text.charAt(i);
            	        if('.' == ch) {
            	            cuttedStr = text.substring(0, i) + text.substring(i + 1) ;
            	            break ;        //一旦找到"."，马上退出
            	        }
            		}

            		int NUM = cuttedStr.length();
            		//挖去"0"
            		int zeroIndex = -1;      //如果为-1，表明不用挖去"0"了
            		for(int i = 0; i < NUM-2; i++) {        
            	        if(cuttedStr.charAt(i) != '0') {
            	            zeroIndex = i;
            	            break ;
            	        }
            	        if( i == NUM-3){
            	        	zeroIndex = i;
            	            break ;
            	        }
            		}
            		if(zeroIndex != -1)  {
            			cuttedStr = cuttedStr.substring(zeroIndex);
            		}
            		
            		//左边补上"0"
            		while(cuttedStr.length() < 3) {
            			cuttedStr = "0" + cuttedStr ;
            		}
            		
            		//右边插入"."
            		cuttedStr = cuttedStr.substring(0, cuttedStr.length()-2) + "." + cuttedStr.substring(cuttedStr.length()-2);
            		et_Cashback_Amount.setText(cuttedStr);
            		et_Cashback_Amount.setSelection(et_Cashback_Amount.length());
            		isChanged = false;
            	}
            } 
        });
		et_Cashback_Amount.setText("1.00");
		
		et_Currency_Code= view_Transaction.findViewById(R.id.et_currency_code);
		// The field text is passed unchanged to cmdTransactionStart as the currency code.
		et_Currency_Code.setText("0978");
	}

	private EditText et_Cashback_Amount;
	private String str_Cashback_Amount;
	private long long_Cashback_Amount;
	
	/**
	 * Appends one TextView per message and keeps at most 500 of them. It also registers this
	 * fragment as the command listener each time it is called, so callbacks reach it once any
	 * message has been logged.
	 */
	private void PutMessage(String str) {
		if(MainActivity.commonLib != null){ 
			MainActivity.commonLib.setCommandListener(this);
		}
		TextView tv_msg = new TextView(getActivity());
		tv_msg.setTextSize(16);
		tv_msg.setText(str);
		if (llyt_Scroll_Transaction.getChildCount() > 0){
			llyt_Scroll_Transaction.addView(tv_msg);
		}
		else{
			llyt_Scroll_Transaction.addView(tv_msg);
		}
		
		// keep at most 500 lines by dropping the oldest one
		if (llyt_Scroll_Transaction.getChildCount() > 500){
			llyt_Scroll_Transaction.removeViewAt(0);
		}
		llyt_Scroll_Transaction.invalidate();
		// Posted so that the scroll runs after the new line has been laid out. Scrolling at once
		// would stop short of the line just added.
		sclv_Transaction.post(new Runnable() {
			public void run() {
				sclv_Transaction.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}
	
	@SuppressLint("SimpleDateFormat")
	private void getSystemTime()
	{
		// Formats a 14-digit local timestamp. substring(2) drops the two century digits, leaving
		// 12 digits in YYMMDDhhmmss order.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String date = sDateFormat.format(new java.util.Date());
		date = date.substring(2);
		str_Transaction_Time = date;
	}
	
	/**
	 * Does nothing when no library is connected. Start stays disabled until a result, batch data,
	 * cancel or range error enables it again.
	 */
	private void sendStartEMV() {
		if(MainActivity.commonLib != null) {
			index_AID = 0;
			btn_Start_EMV.setEnabled(false);
			PutMessage(">>>>>> Start Transaction.");
			pin_Entry = true;
			
			// Removes the dot to get minor units, so "12.34" is sent as 1234. The watcher keeps
			// the text in this digits-dot-two-digits form.
			str_Amount = et_Amount.getText().toString().replace(".", "");
			long_Amount = Long.parseLong(str_Amount);
			str_Cashback_Amount = et_Cashback_Amount.getText().toString().replace(".", "");
			long_Cashback_Amount = Long.parseLong(str_Cashback_Amount);

			if((long_Amount >= long_min) && (long_Cashback_Amount >= long_min))
			{
				if((long_Amount <= long_max) && (long_Cashback_Amount <= long_max))
				{
					str_Currency_Code = et_Currency_Code.getText().toString();
					getSystemTime();
					// The amounts are parsed again from the same strings, so they equal
					// long_Amount and long_Cashback_Amount.
					MainActivity.commonLib.cmdTransactionStart(emv_Option_Normal, pin_Entry, transaction_Type_Goods, Long.valueOf(str_Amount), 
							Long.valueOf(str_Cashback_Amount), str_Currency_Code, str_Transaction_Time);
				}
				else
				{
					PutMessage(">>>>>> Amount or Cashback Amount error (0.00 ~ 42949672.95)");
					// Setting the text runs the watchers, which keep the reset values in the same
					// format.
					et_Amount.setText("42949672.95");
					et_Cashback_Amount.setText("42949672.95");
					btn_Start_EMV.setEnabled(true);
				}
			}
			else
			{
				PutMessage(">>>>>> Amount or Cashback Amount error (0.00 ~ 42949672.95)");
				et_Amount.setText("0.00");
				et_Cashback_Amount.setText("0.00");
				btn_Start_EMV.setEnabled(true);
			}
		}
	}
	
	/**
	 * Enables Start again at once, without waiting for the terminal to confirm the cancel.
	 */
	private void sendTransactionCancel(){
		if(MainActivity.commonLib != null) {
			PutMessage(">>>>>> Cancel Transaction.");
			btn_Start_EMV.setEnabled(true);
			MainActivity.commonLib.cmdTransactionCancel();
			
		}
	}
	
	/**
	 * Reached from onTransactionAid. It logs the offered list and always answers with AID index 1,
	 * whatever the list holds.
	 */
	private void sendTransactionSelectAid(String[] strArray_list){
		if(MainActivity.commonLib != null) {
			PutMessage(">> Select Aid :" + Arrays.toString(strArray_list));
			index_AID = 0x01;
			MainActivity.commonLib.cmdTransactionSelectAid(index_AID);
		}
	}

	private void sendEmvTransactionSelectAid(String[] strArray_list){
		// Asks the user to choose from a dialog instead of answering automatically.
		showEmvTransactionSelectAid(strArray_list);
	}
	private void sendTransactionStartPinEntry(){
		if(MainActivity.commonLib != null) {
			PutMessage(">>>>>> Start Pin Entry.");
			MainActivity.commonLib.cmdTransactionPinEntry();
		}
	}
	
	private void sendTransactionServerConnectivity(){
		if(MainActivity.commonLib != null) {
			is_Connected = true;
			MainActivity.commonLib.cmdTransactionServerConnectivity(is_Connected);
		}
	}
	
	private void sendTransactionOnlineProcessResult(){
		if(MainActivity.commonLib != null) {
			// Always sends the first entry of the array_online_script_value resource as the online
			// result.
			str_Result = getResources().getStringArray(R.array.array_online_script_value)[0];
			PutMessage(">> Send Transaction Online Process Result : " + str_Result);
			MainActivity.commonLib.cmdTransactionOnlineProcessResult(str_Result);
		}
	}
	
	@Override
	public void onBluetoothState(boolean is_on) {
		
	}
	

	@Override
	public void onBluetoothDeviceScaning() {
		
	}
	

	@Override
	public void onBluetoothDeviceFound(DevItem device) {
		
	}

	@Override
	public void onBluetoothDeviceScanOver() {
		
	}

	@Override
	public void onBluetoothDeviceBounding() {
		
	}

	@Override
	public void onBluetoothDeviceBoundSuccess() {
		
	}

	@Override
	public void onBluetoothDeviceBoundFailed() {
		
	}

	@Override
	public void onBluetoothDeviceConnecting() {
		
	}

	@Override
	public void onBluetoothDeviceConnected() {
		
	}

	@Override
	public void onBluetoothDeviceConnectFailed() {
		
	}

	@Override
	public void onBluetoothDeviceDisconnected() {
		
	}

	@Override
	public void onAudioHeadsetState(boolean is_in) {
		// On plug-in, the music stream is set to its maximum volume. The second setText replaces
		// the first at once, so only the volume message stays on screen.
		if(is_in){
			MainActivity.tv_Msg.setText("Audio Mode  -  Headset Plugged");
			/*Audio-Plug/Unplug*/
			AudioManager mAudioM =  (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
			mAudioM.setStreamVolume(AudioManager.STREAM_MUSIC,
                    mAudioM.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

			MainActivity.tv_Msg.setText("Audio Mode  -  Set volume to maximum");
		}
		else
		{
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

	@Override
	public void onGetTerminalVersion(String version) {
		
	}

	@Override
	public void onGetMagCardData(String mag_data, String track1_data,
			String track2_data, String track3_data) {
		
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
	public void onTerminalStatus(int r_code, String status) {
		PutMessage(">> " + r_code +" ; " +status);
	}

	@Override
	public void onGetCardInfo(String card_info, String cardholder_name,
			String pan, String exp_date) {
		
	}

	/**
	 * State 5 disables Cancel. Cancel comes back only when onTransactionResult or
	 * onTransactionBatchData runs.
	 */
	@Override
	public void onTransactionRequestDisplay(int state, String message) {
		PutMessage(">> " + state +" ; " +message);
		if(state==5)
		{
		    btn_EMV_Cancel.setEnabled(false);
		}
	}

	@Override
	public void onTransactionAid(String[] aid_list) {
		sendTransactionSelectAid(aid_list);
	}

	@Override
	public void onTransactionRequestPin() {
		sendTransactionStartPinEntry();
	}

	@Override
	public void onTransactionPinEnter() {
		PutMessage("*");
	}

	@Override
	public void onTransactionRequestCheckServerConnectivity() {
		sendTransactionServerConnectivity();
	}

	/**
	 * Cancel stays disabled from here on. The online result is sent even when online_data is empty
	 * or one character long and the decoding is skipped.
	 */
	@Override
	public void onTransactionRequestOnlineProcess(String online_data) {
		btn_EMV_Cancel.setEnabled(false);
		if(online_data.length()>1)
		{
			PutMessage(">> Transaction Request Online Process : " + online_data);
			TLVDecoder tlvDecoder = new TLVDecoder();
			// Passes half the character count as the length, taking two characters per byte.
			tlvDecoder.decodeTLV(online_data, online_data.length()/2);
			String SFI = null;
			for(String key : tlvDecoder.tlvMap.keySet()){
				Log.i(Tran_TAG,"["+ key +"](" +  TLVDecoder.gettagEMVMessage(key) +  ")\n" + "    " + tlvDecoder.tlvMap.get(key));
				PutMessage("["+key+"]"+"("+TLVDecoder.gettagEMVMessage(key)+")"+"\n"+tlvDecoder.tlvMap.get(key));
				// Records the value of tag 88 while every tag is logged. If the tag appears more
				// than once, the last value wins.
				if(key.equals("88"))
				{
					SFI=tlvDecoder.tlvMap.get(key);
				}
			}
			if(SFI!=null)
			{
				// Tag 88 holds the SFI as a hex byte. Shifting left by 3 and setting bit 2
				// puts it in the form used for a record reference, so an SFI of 1 logs as 12 and
				// an SFI of 2 logs as 20.
				int AFL=Integer.valueOf(SFI, 16);
				AFL=(AFL<<3)|0x04;
				PutMessage("SFI="+AFL);
				Log.i(Tran_TAG,"SFI="+AFL);
			}
		}
		sendTransactionOnlineProcessResult();
	}

	/**
	 * Ends the transaction on the screen by enabling both buttons for the next run.
	 */
	@Override
	public void onTransactionResult(int state, String message) {
		PutMessage(">> " + state +" ; " +message);
		btn_Start_EMV.setEnabled(true);
		btn_EMV_Cancel.setEnabled(true);

	}

	@Override
	public void onTransactionBatchData(String batch_data) {
		// The data is logged only when it has more than one character, but the buttons are enabled
		// again in every case.
		if(batch_data.length()>1)
		{
			PutMessage(">> Transaction Batch Data : " + batch_data);
		}
		btn_EMV_Cancel.setEnabled(true);
		btn_Start_EMV.setEnabled(true);
	}

	@Override
	public void onTransactionLogGetCount(int nCount) {
		
	}

	@Override
	public void onTransactionLogGet(String log_data) {
		
	}

	@Override
	public void onGetPIN(String pincode) {
		
	}

	@Override
	public void onGetDeviceSN(String sn) {
		
	}

	@Override
	public void onGetDeviceBattery(int r_code, String battery) {
		
	}

	@Override
	public void onGetDeviceSleepTime(int nSleepTime) {
		
	}

	/**
	 * The dialog cannot be dismissed, so the user must tap an item or Cancel. Both title branches
	 * give the same text.
	 */
	@SuppressWarnings("deprecation")
	private void showEmvTransactionSelectAid(String[] strArray_list) 
	{
		if (MainActivity.commonLib != null) 
		{
			String str_AID_Title = "";
			if (index_AID > 0)
				str_AID_Title = "Select Aid";
			else
				str_AID_Title = "Select Aid";
			new AlertDialog.Builder(getActivity())
			       .setTitle(str_AID_Title)
			       .setItems(strArray_list, new DialogInterface.OnClickListener() 
			       {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The dialog list is 0-based and the library takes 1-based indexes, so
							// tapping the first item sends 1.
							int SelectAid = whichButton + 1;
							Log.i(Tran_TAG, ">> Select Aid :" + SelectAid);
							MainActivity.commonLib.cmdTransactionSelectAid(SelectAid);
						}
			       })
			       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
			       {
			           public void onClick(DialogInterface dialog, int whichButton) 
			           {
			               sendTransactionCancel();
			           }
			       })
			       .setCancelable(false).show();

			// show() does not wait for the user, so this increment happens before any item is
			// chosen.
			index_AID++;

		}

	}

}
