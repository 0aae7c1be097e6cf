/*
 * A demo tab that sends four reader commands through the shared MainActivity.commonLib and logs
 * each request and reply in a scrolling list. The commands are terminal version, magnetic card,
 * card info and cancel. Each button goes through one ClickHandler to a send method, which logs a
 * request line with PutMessage and then issues the command. Replies arrive through the
 * CommandListener callbacks and are logged the same way. Audio callbacks write status text to
 * MainActivity.tv_Msg, and every Bluetooth callback here is empty.
 */
package com.singular.mpos.sdk.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.singular.mpos.sdk.MainActivity;
import com.singular.mpos.sdk.R;

import mpos.sdk.lib.interfaces.AudioListener;
import mpos.sdk.lib.interfaces.BluetoothListener;
import mpos.sdk.lib.interfaces.CommandListener;
import mpos.sdk.lib.model.DevItem;

public class Tab_Demo extends Fragment implements CommandListener, AudioListener, BluetoothListener {

    public static final String TAG = "Demo";
    /**
     * Because this field is static, it points at the log layout of whichever instance ran findView
     * last, and other classes can reach it without a reference to this fragment.
     */
    public static LinearLayout llyt_Scroll_Demo; // 用來留部分訊息
    private ScrollView sclv_Demo; // 用來留部分訊息
    private View view_Demo;
    private Button btn_Get_Terminal_Version;
    private Button btn_Get_Mag_Card;

    private Button btn_Get_Card_Info;
    private Button btn_Cancel;
    /**
     * Built in onActivityCreated before findView runs, because findView attaches this one instance
     * to every button.
     */
    private ClickHandler click = null;
    Handler handler = new Handler();

    /**
     * Only inflates the layout here; the view lookups wait for onActivityCreated, which reads the
     * view_Demo stored by this method.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view_Demo = inflater.inflate(R.layout.tab_demo, container, false);

        return view_Demo;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This must come before findView; if the order were reversed, the buttons would be given a
        // null listener and clicks would do nothing.
        click = new ClickHandler();
        findView();
    }

    private void findView() {
        llyt_Scroll_Demo = view_Demo.findViewById(R.id.llyt_scroll_demo);
        sclv_Demo = view_Demo.findViewById(R.id.sclv_demo);
        btn_Get_Terminal_Version = view_Demo.findViewById(R.id.btn_get_terminal_version);
        btn_Get_Terminal_Version.setOnClickListener(click);

        btn_Get_Mag_Card = view_Demo.findViewById(R.id.btn_get_mag_card);
        btn_Get_Mag_Card.setOnClickListener(click);

        btn_Get_Card_Info = view_Demo.findViewById(R.id.btn_get_card_info);
        btn_Get_Card_Info.setOnClickListener(click);

        btn_Cancel = view_Demo.findViewById(R.id.btn_cancel);
        btn_Cancel.setOnClickListener(click);
    }

    //put message
    private void PutMessage(String message) {
        // Re-registering on every log line makes this tab the command listener whenever it logs,
        // including just before each send, so the reply to a command sent from here comes back to
        // these callbacks.
        if (MainActivity.commonLib != null) {
            MainActivity.commonLib.setCommandListener(this);
        }
        TextView lb = new TextView(getActivity());
        lb.setTextSize(16);
        lb.setText(message);
        if (llyt_Scroll_Demo.getChildCount() > 0) {
            llyt_Scroll_Demo.addView(lb);
        } else {
            llyt_Scroll_Demo.addView(lb);
        }
        // keep at most 500 lines by dropping the oldest one
        if (llyt_Scroll_Demo.getChildCount() > 500) {
            // Trace: adding the 501st row makes the count 501, so row 0 is removed and the list
            // stays at 500.
            llyt_Scroll_Demo.removeViewAt(0);
        }
        llyt_Scroll_Demo.invalidate();
        // Posted rather than run at once, so the scroll happens after the new row is laid out;
        // scrolling immediately could stop short of the row just added.
        sclv_Demo.post(new Runnable() {
            public void run() {
                sclv_Demo.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    //send
    private void sendGetTerminalVersion() {
        if (MainActivity.commonLib != null) {
            // The request is logged before the command so the listener is already registered when
            // it goes out; if commonLib is null, nothing is logged or sent.
            PutMessage(">>>>>> Get Terminal Version.");
            MainActivity.commonLib.cmdGetTerminalVersion();
        }
    }

    private void sendGetMagCard() {
        if (MainActivity.commonLib != null) {
            PutMessage(">>>>>> Get Mag Card.");
            MainActivity.commonLib.cmdGetMagCardData();
        }
    }

    private void sendGetCardInfo() {
        if (MainActivity.commonLib != null) {
            PutMessage(">>>>>> Get Card Info.");
            MainActivity.commonLib.cmdGetCardInfo();
        }
    }

    private void sendCancel() {
        if (MainActivity.commonLib != null) {
            PutMessage(">>>>>> Cancel.");
            MainActivity.commonLib.cmdTransactionCancel();
        }
    }

    //Bluetooth
    @Override
    public void onBluetoothState(boolean enable) {
    }

    @Override
    public void onBluetoothDeviceScaning() {
    }

    @Override
    public void onBluetoothDeviceFound(DevItem item) {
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

    //Audio
    @Override
    public void onAudioHeadsetState(boolean state) {
        if (state) {
            MainActivity.tv_Msg.setText("Audio Mode  -  Headset Plugged");
            // Sets the music stream to its maximum with flags 0, so no volume UI is shown. Both
            // setText calls run in the same pass, so the status line ends on the volume message.
            AudioManager audioM = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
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
        // The mode is shown as its raw integer.
        MainActivity.tv_Msg.setText("Audio Mode  -  " + mode);
    }

    //Command
    @Override
    public void onGetTerminalVersion(String version) {
        // Replies of length 0 or 1 are not logged; version must be non-null because length() is
        // called on it.
        if (version.length() > 1) {
            PutMessage(">> " + version);
        }
    }

    @Override
    public void onGetMagCardData(String mag_data, String track1_data, String track2_data, String track3_data) {
        // Each of the four parts is checked on its own, so a reply with only track 2 filled logs
        // just the T2= line.
        if (mag_data.length() > 1) {
            PutMessage(">> " + mag_data);
        }
        if (track1_data.length() > 1) {
            PutMessage("T1=" + track1_data);
        }
        if (track2_data.length() > 1) {
            PutMessage("T2=" + track2_data);
        }
        if (track3_data.length() > 1) {
            PutMessage("T3=" + track3_data);
        }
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
        // Logged without any filter; r_code 3 with state "X" appears as ">> 3 ; X".
        PutMessage(">> " + r_code + " ; " + state);
    }

    @Override
    public void onGetCardInfo(String card_info, String cardholder_name, String pan, String exp_date) {
        // Uses the same per-field length filter as the magnetic card reply, with labels for the
        // name, PAN and expiry.
        if (card_info.length() > 1) {
            PutMessage(">> " + card_info);
        }
        if (cardholder_name.length() > 1) {
            PutMessage("Name : " + cardholder_name);
        }
        if (pan.length() > 1) {
            PutMessage("PAN : " + pan);
        }
        if (exp_date.length() > 1) {
            PutMessage("Expired Date : " + exp_date);
        }
    }

    @Override
    public void onTransactionRequestDisplay(int r_code, String display_status) {
        // Logged unconditionally, in the same "r_code ; text" form as onTerminalStatus.
        PutMessage(">> " + r_code + " ; " + display_status);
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
    }

    @Override
    public void onGetDeviceBattery(int r_code, String battery) {
    }

    @Override
    public void onGetDeviceSleepTime(int sleep_time) {
    }

    /**
     * Matches the clicked view by reference against the button fields set in findView; any other
     * view is ignored.
     */
    private class ClickHandler implements View.OnClickListener {
        public void onClick(View v) {
            if (v == btn_Get_Terminal_Version) {
                sendGetTerminalVersion();
            } else if (v == btn_Get_Mag_Card) {
                sendGetMagCard();
            } else if (v == btn_Get_Card_Info) {
                sendGetCardInfo();
            } else if (v == btn_Cancel) {
                sendCancel();
            }
        }
    }
}
