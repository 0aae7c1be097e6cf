/*
 * Hosts a four-tab pager plus a status line, and lets the user drive a card reader over either an
 * audio link or a Bluetooth link, each wrapped by a library object. Whichever link was created
 * last is also published through the static commonLib, which the lifecycle methods use to detach
 * the command listener and stop the link without checking the mode. Switching to one mode tears
 * down the other first. The Bluetooth dialog connects by typed address, then by typed name, or
 * else starts a scan whose results fill a second dialog and can be picked to connect. Bluetooth
 * callbacks are posted through a Handler before they touch views; audio callbacks write to the
 * status line directly.
 */
package com.singular.mpos.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.singular.mpos.sdk.adapter.PageChangeListenter;
import com.singular.mpos.sdk.adapter.ViewPager_Adapter;
import com.singular.mpos.sdk.fragment.Tab_Debug;
import com.singular.mpos.sdk.fragment.Tab_Demo;
import com.singular.mpos.sdk.fragment.Tab_Device_Info;
import com.singular.mpos.sdk.fragment.Tab_Transaction;
import com.singular.mpos.sdk.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import mpos.sdk.lib.AudioLib;
import mpos.sdk.lib.BTLib;
import mpos.sdk.lib.CommonLib;
import mpos.sdk.lib.interfaces.AudioListener;
import mpos.sdk.lib.interfaces.BluetoothListener;
import mpos.sdk.lib.interfaces.CommandListener;
import mpos.sdk.lib.model.DevItem;

/**
 * Implements all three listener interfaces itself, so one instance is registered on both
 * libraries. Only the audio and Bluetooth callbacks act; the command callbacks are empty.
 */
public class MainActivity extends AppCompatActivity implements CommandListener, AudioListener, BluetoothListener {

    public final static String TAG = "Main";

    /**
     * Set in onCreate and used as the Context for dialogs and library constructors, including from
     * inner classes.
     */
    private static MainActivity mPosActivity = null;
    /**
     * Points at audioLib or btLib, whichever was created last, and is null when neither is open;
     * onPause, onResume, onDestroy and onBackPressed work through it.
     */
    public static CommonLib commonLib = null;
    /**
     * Shared by the three buttons; it must exist before findView runs, because findView registers
     * it.
     */
    private ClickHandler click = null;

    public final static String Audio_TAG = "audioLib";
    public final static String BT_TAG = "btLib";

    public AudioLib audioLib = null;
    public BTLib btLib = null;
    /**
     * 0 means no mode has been chosen yet. The first BTLib created reads its mode into this field,
     * and later instances are given the stored value, so the mode survives closeBluetooth and
     * reopening. It is also the argument to scanBTDevice.
     */
    private int btMode = 0;

    private Button btn_Audio_Mode;
    private Button btn_Bluetooth_Mode;
    private Button btn_Clear_Message;
    /**
     * Static status line that every mode and connection message in this class overwrites.
     */
    public static TextView tv_Msg;
    public static Toolbar toolbar_Mpos;
    private ViewPager_Adapter viewPager_Adapter;
    private SlidingTabLayout slidingtab_Mpos;
    private ViewPager viewpager_Mpos;
    private ArrayList<Fragment> fragments;
    private ArrayList<String> title;
    public PageChangeListenter viewPageChange;
    /**
     * Read by the Clear button as 0 to 3, matching the order in which the fragments are added in
     * findView.
     */
    public static int page;

    EditText edit_name;
    EditText edit_address;
    ArrayAdapter<String> scan_ArrayAdapter;
    AlertDialog mScanningDialog = null;
    /**
     * Backs scan_ArrayAdapter directly; each entry is "name address", as built in
     * onBluetoothDeviceFound.
     */
    List<String> scan_lst = new ArrayList<String>();
    /**
     * Filled in step with scan_lst, so the same index refers to the same device, but nothing here
     * displays it.
     */
    List<String> rssi_lst = new ArrayList<String>();

    /**
     * Last Bluetooth target the user typed or picked; it pre-fills the dialog, is shown on
     * connect, and is cleared by closeBluetooth.
     */
    public String mBt_name = null;
    public String mBt_address = null;

    /**
     * The Bluetooth mode dialog while it is showing; the connect, fail and disconnect callbacks
     * dismiss it and reset it to null.
     */
    AlertDialog myDialog = null;

    /**
     * Created with no Looper argument, so it binds to the thread that builds the activity, and
     * posted Runnables run there.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MainActivity.mPosActivity = this;

        // Any value other than 0 selects portrait, so the activity is locked upright.
        SetScreen(mPosActivity, 1); //0is horizontal, 1 is vertical

        // Keeps the display on while this window is visible, so the screen does not sleep during a
        // reader session.
        this.getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Keeps the keyboard hidden on entry and lets the layout resize when it does appear.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Created before findView, which attaches it to the buttons.
        click = new ClickHandler();

        findView();
    }

    private void findView() {
        MainActivity.toolbar_Mpos = this.findViewById(R.id.toolbar_mpos);
        MainActivity.tv_Msg = this.findViewById(R.id.tv_msg);
        this.btn_Bluetooth_Mode = this.findViewById(R.id.btn_bluetooth_mode);
        this.btn_Bluetooth_Mode.setOnClickListener(this.click);
        this.btn_Audio_Mode = this.findViewById(R.id.btn_audio_mode);
        this.btn_Audio_Mode.setOnClickListener(this.click);
        this.btn_Clear_Message = this.findViewById(R.id.btn_clear_message);
        this.btn_Clear_Message.setOnClickListener(this.click);

        slidingtab_Mpos = this.findViewById(R.id.tab_mpos);

        viewpager_Mpos = this.findViewById(R.id.vp_mpos);

        // The order here must match the titles below and the page indices 0 to 3 that the Clear
        // button tests.
        fragments = new ArrayList<Fragment>();
        fragments.add(new Tab_Demo());
        fragments.add(new Tab_Transaction());
        fragments.add(new Tab_Debug());
        fragments.add(new Tab_Device_Info());

        // viewPaper tab
        title = new ArrayList<String>();
        title.add("Demo");
        title.add("Trade");
        title.add("Debug");
        title.add("Info");

        viewPager_Adapter = new ViewPager_Adapter(getSupportFragmentManager(), fragments, title);
        // A limit equal to the tab count (4) keeps every tab's fragment alive, so Clear can empty
        // any tab's static scroll container, not only the visible one.
        viewpager_Mpos.setOffscreenPageLimit(fragments.size());
        viewpager_Mpos.setAdapter(viewPager_Adapter);
        // The strip is given the current screen width in pixels.
        slidingtab_Mpos.setViewPager(viewpager_Mpos, this.caculateScreenX());

        // viewPager page change
        viewPageChange = new PageChangeListenter();
        viewpager_Mpos.setOnPageChangeListener(viewPageChange);
    }

    /**
     * Read fresh on each call, because the width changes when the device rotates.
     */
    private int caculateScreenX() {
        return this.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * dir 0 requests landscape; every other value requests portrait.
     */
    public void SetScreen(Activity activity, int dir) {
        if (dir == 0)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // horizontal
        else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // vertical
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a change to portrait rebinds the tab strip with the new width; landscape leaves the
        // strip as it was.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            slidingtab_Mpos.setViewPager(viewpager_Mpos, this.caculateScreenX());
        }
    }

    /**
     * Dispatches by comparing the clicked view's identity with the three buttons; any other view
     * is ignored.
     */
    private class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == MainActivity.this.btn_Bluetooth_Mode) {
                // Audio is fully stopped before Bluetooth starts, so only one link is active.
                if (MainActivity.this.audioLib != null) {
                    MainActivity.this.sendAudioStop();
                }
                // If creation or btStart fails, the button is disabled for the rest of this
                // activity's life and the dialog never opens.
                if (MainActivity.this.btLib == null) {
                    if (!MainActivity.this.createBluetooth()) {
                        MainActivity.tv_Msg.setText("Bluetooth Mode - not support Bluetooth or BT-Mode error!");
                        v.setEnabled(false);
                        return;
                    }
                }

                // List position 0 connects and position 1 disconnects, as the item handler below
                // checks.
                String[] items = new String[] { "Connect", "Disconnect" };

                AlertDialog.Builder builder = new AlertDialog.Builder(mPosActivity);
                builder.setTitle("Bluetooth Mode");

                View dv = getLayoutInflater().inflate(R.layout.btdialog, null);
                ListView list = dv.findViewById(R.id.lv);

                list.setAdapter(new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1, items));

                edit_name = dv.findViewById(R.id.et_bt_name);
                edit_address = dv.findViewById(R.id.et_bt_address);

                // Re-fills the fields with the last target, so reopening the dialog after a scan
                // pick or a failed attempt keeps the values.
                if (mBt_name != null) {
                    edit_name.setText(mBt_name);
                }

                if (mBt_address != null) {
                    edit_address.setText(mBt_address);
                }

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Chooses the target by precedence: a non-empty address wins, then a
                        // non-empty name, and with both empty a scan starts. For example, name
                        // "Reader" with an empty address calls connectBTDeviceByName("Reader").
                        if (position == 0) {
                            String name = edit_name.getText().toString();
                            String address = edit_address.getText().toString();
                            // Stored before the attempt, so onBluetoothDeviceConnected can show
                            // and write back the target that was used.
                            mBt_name = name;
                            mBt_address = address;

                            if (btLib == null) {
                                createBluetooth();
                            }

                            if (!address.isEmpty()) {
                                if (!btLib.connectBTDeviceByAddress(address)) {
                                    MainActivity.tv_Msg.setText("Bluetooth Mode - Connect to " + address + " fail");
                                }
                            } else if (!name.isEmpty()) {
                                if (!btLib.connectBTDeviceByName(name)) {
                                    MainActivity.tv_Msg.setText("Bluetooth Mode - Connect to " + name + " fail");
                                } else {
                                    MainActivity.tv_Msg.setText("Bluetooth Mode - Connectting to name " + "");
                                }
                            } else {
                                // Scans with the remembered btMode; only a scan that starts
                                // successfully opens the scanning dialog that collects the
                                // results.
                                if (!btLib.scanBTDevice(btMode)) {
                                    MainActivity.tv_Msg.setText("Bluetooth Mode - Scan failed " + "");
                                } else {
                                    createScanningWindow();
                                }
                            }
                        } else if (position == 1) {
                            // Drops the device connection but keeps btLib and its listeners,
                            // unlike Cancel.
                            disconnectBTDevice();
                        }
                    }
                });

                builder.setView(dv);

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel shuts down the whole Bluetooth link, not just the dialog, which
                        // also clears the remembered name and address, then closes any scan
                        // window.
                        closeBluetooth();
                        destroyScanningWindow();
                        dialog.dismiss();
                        myDialog = null;
                    }
                });

                myDialog = builder.create();

                // Clearing these flags lets the dialog's text fields take focus and bring up the
                // soft keyboard.
                myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                // Pans instead of resizing, and keeps the keyboard hidden until a field is
                // touched.
                myDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                myDialog.show();
            } else if (v == MainActivity.this.btn_Audio_Mode) {
                // Bluetooth is fully closed before audio starts, so only one link is active.
                if (MainActivity.this.btLib != null) {
                    MainActivity.this.closeBluetooth();
                }
                if (MainActivity.this.audioLib == null) {
                    MainActivity.this.createAudio();
                }
                // createAudio returns false when audioLib already exists, so the check uses the
                // field rather than the return value.
                if (MainActivity.this.audioLib == null) {
                    MainActivity.tv_Msg.setText("Audio Mode  -  Audio initial failed");
                    return;
                }

                String[] items = new String[] { "Initial", "Stop" };

                // Not cancelable, so Back and outside touches do nothing; only an item or Cancel
                // closes it.
                new AlertDialog.Builder(mPosActivity)
                        .setTitle("Audio Mode")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    MainActivity.this.sendAudioInitial();
                                } else if (which == 1) {
                                    MainActivity.this.sendAudioStop();
                                }
                                dialog.dismiss();
                            }
                        }).setNegativeButton("Cancel", null).setCancelable(false).show();
            } else if (v == MainActivity.this.btn_Clear_Message) { // clean message
                // Empties only the active tab's message container, chosen by page: 0 Demo, 1
                // Trade, 2 Debug, 3 Info.
                if (MainActivity.page == 0) {
                    Tab_Demo.llyt_Scroll_Demo.removeAllViews();
                } else if (MainActivity.page == 1) {
                    Tab_Transaction.llyt_Scroll_Transaction.removeAllViews();
                } else if (MainActivity.page == 2) {
                    Tab_Debug.llyt_Scroll_Debug.removeAllViews();
                } else if (MainActivity.page == 3) {
                    Tab_Device_Info.llyt_Scroll_Device_Info.removeAllViews();
                }
            }
        }
    }

    /**
     * Returns true at once when btLib already exists; otherwise it returns btStart's result. If
     * btStart returns false, btLib stays assigned, while an exception resets it to null and
     * returns false.
     */
    private boolean createBluetooth() {
        try {
            if (MainActivity.this.btLib == null) {
                MainActivity.this.btLib = new BTLib(mPosActivity, true, true);
                MainActivity.commonLib = btLib;
                // On first use btMode is 0, so the library's own mode is adopted. Once it holds,
                // for example, 2, any later instance is set to 2.
                if (MainActivity.this.btMode == 0)
                    MainActivity.this.btMode = MainActivity.this.btLib.getBTMode();
                else
                    MainActivity.this.btLib.setBTMode(MainActivity.this.btMode);
                // Both listeners are registered before btStart, so events raised during start
                // reach this activity.
                MainActivity.this.btLib.setCommandListener(MainActivity.this);
                MainActivity.this.btLib.setBTListener(MainActivity.this);
                Log.v(BT_TAG, "BTlib create!!");

                return MainActivity.this.btLib.btStart();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(BT_TAG, "BT initial failed : " + e.toString());
            MainActivity.this.btLib = null;
        }
        return false;
    }

    /**
     * Detaches the command listener before stopping and the Bluetooth listener after it, then
     * drops every reference so the next Bluetooth click builds a new BTLib.
     */
    private void closeBluetooth() {
        if (MainActivity.this.btLib != null) {
            MainActivity.tv_Msg.setText("Bluetooth Mode  -  Close !!");
            MainActivity.this.btLib.setCommandListener(null);
            MainActivity.this.btLib.btStop();
            MainActivity.this.btLib.setBTListener(null);
            MainActivity.this.btLib = null;
            MainActivity.commonLib = null;
            mBt_name = null;
            mBt_address = null;
        }
    }

    private void disconnectBTDevice() {
        if (MainActivity.this.btLib != null) {
            MainActivity.this.btLib.disconnectBTDevice();
        }
    }

    /**
     * Returns audioStart's result only when it builds a new instance. It falls through to false
     * when audioLib already exists, and it also returns false, with audioLib reset to null, when
     * an exception is thrown.
     */
    private boolean createAudio() {
        try {
            if (MainActivity.this.audioLib == null) {
                MainActivity.this.audioLib = new AudioLib(mPosActivity, true);
                MainActivity.commonLib = audioLib;
                MainActivity.this.audioLib.setCommandListener(MainActivity.this);
                MainActivity.this.audioLib.setAudioListener(MainActivity.this);
                // The audio-focus result is only logged; a refusal does not stop initialization.
                Log.v(Audio_TAG, "Request AudioFocus : " + MainActivity.this.audioLib.getAudioFocus());
                return MainActivity.this.audioLib.audioStart();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(Audio_TAG, "Audio initial failed : " + e.toString());
            MainActivity.this.audioLib = null;
        }
        return false;
    }

    private void sendAudioInitial() {
        // Skips the request while an initialization is already running, so repeated taps don't
        // restart it. audioLib must be non-null here; this is reached only from the dialog opened
        // after the null check.
        if (!MainActivity.this.audioLib.isIniting()) {
            MainActivity.this.audioLib.audioInitial();
        }
    }

    /**
     * Listeners are detached before audioStop, so no callbacks arrive while the link shuts down;
     * the null check makes repeat calls harmless.
     */
    private void sendAudioStop() {
        if (MainActivity.this.audioLib != null) {
            MainActivity.tv_Msg.setText("Audio Mode  -  Close !!");
            MainActivity.this.audioLib.setAudioListener(null);
            MainActivity.this.audioLib.setCommandListener(null);
            MainActivity.this.audioLib.audioStop();
            MainActivity.this.audioLib = null;
            MainActivity.commonLib = null;
        }
    }

    /**
     * Stops whichever link is active, then finishes and kills the process, so static fields such
     * as commonLib, tv_Msg and page start fresh on the next launch.
     */
    @Override
    public void onBackPressed() {
        if (commonLib != null) {
            commonLib.setCommandListener(null);
            // A reference comparison decides the mode: commonLib equal to audioLib means audio,
            // and otherwise a non-null btLib is stopped.
            if (commonLib == audioLib) {
                audioLib.setAudioListener(null);
                audioLib.audioStop();
            } else if (btLib != null) {
                btLib.setBTListener(null);
                btLib.btStop();
            }
            commonLib = null;
        }
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause: command events reach this activity only while it is in the
        // foreground.
        if (commonLib != null) {
            commonLib.setCommandListener(this);
        }
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if (commonLib != null) {
            commonLib.setCommandListener(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same shutdown as Back, without finishing or killing the process.
        if (commonLib != null) {
            commonLib.setCommandListener(null);
            if (commonLib == audioLib) {
                audioLib.audioStop();
            } else if (btLib != null) {
                btLib.btStop();
            }
            commonLib = null;
        }
    }

    /**
     * The command callbacks below are required by CommandListener but do nothing in this activity.
     */
    @Override
    public void onTerminalStatus(int r_code, String status) {
    }

    @Override
    public void onGetTerminalVersion(String version) {
    }

    @Override
    public void onGetMagCardData(String mag_data, String track1_data, String track2_data, String track3_data) {
    }

    @Override
    public void onGetCardInfo(String card_info, String cardholder_name, String pan, String exp_date) {
    }

    @Override
    public void onICCardPowerOn(String atr) {
    }

    @Override
    public void onICCardAccess(String r_apdu) {
    }

    @Override
    public void onTransactionLogGetCount(int count) {
    }

    @Override
    public void onTransactionLogGet(String log) {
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
    public void onTransactionRequestOnlineProcess(String online_process) {
    }

    @Override
    public void onTransactionResult(int r_code, String result) {
    }

    @Override
    public void onTransactionRequestCheckServerConnectivity() {
    }

    @Override
    public void onTransactionBatchData(String batch_data) {
    }

    @Override
    public void onICCardStatus(int r_code, String status) {
    }

    @Override
    public void onGetPIN(String pin) {
    }

    /**
     * Clears both lists first so each scan starts empty; the adapter wraps scan_lst itself, so
     * addToScaningWindow only needs to append and notify.
     */
    public void createScanningWindow() {
        this.scan_lst.clear();
        this.rssi_lst.clear();
        AlertDialog.Builder builder = new AlertDialog.Builder(mPosActivity);
        builder.setTitle("Bluetooth Scanning");

        View dv = this.getLayoutInflater().inflate(R.layout.scandialog, null);
        ListView list = dv.findViewById(R.id.lv2);
        scan_ArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, scan_lst);
        list.setAdapter(scan_ArrayAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (btLib == null)
                    return;

                String name = scan_lst.get(position);
                try {
                    // Splits at the last space, so names that contain spaces survive: "My Reader
                    // 00:11:22:33:44:55" gives the name "My Reader" and the address
                    // "00:11:22:33:44:55". An entry with no space is ignored.
                    int last_space = name.lastIndexOf(" ");
                    if (last_space == -1) return;
                    mBt_name = name.substring(0, last_space);
                    mBt_address = name.substring(last_space + 1);
                    Log.d(TAG, "-------BT_name=" + mBt_name + " BT_address=" + mBt_address + "----------");
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                    return;
                }

                // Connects by the parsed address; the status changes here only when the request is
                // accepted, and later steps report through the Bluetooth callbacks.
                if (btLib.connectBTDeviceByAddress(mBt_address)) {
                    MainActivity.tv_Msg.setText("Bluetooth Mode  -  Connectting..." + name);
                }
            }
        });

        builder.setView(dv);

        // Cancel here closes only the scan window; btLib and the Bluetooth dialog stay open.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                destroyScanningWindow();
            }
        });
        mScanningDialog = builder.create();
        mScanningDialog.show();

        MainActivity.tv_Msg.setText("Bluetooth Mode  - Scanning....");
    }

    /**
     * Safe to call repeatedly: it acts only while a scan window exists and leaves mScanningDialog
     * null.
     */
    public void destroyScanningWindow() {
        if (this.mScanningDialog != null) {
            this.scan_lst.clear();
            this.rssi_lst.clear();
            mScanningDialog.dismiss();
            mScanningDialog = null;
        }
    }

    /**
     * Results that arrive when no window is open are dropped, and a duplicate "name address"
     * string is added only once, so the same device seen twice appears once.
     */
    public void addToScaningWindow(String name, String rssi) {
        if (this.mScanningDialog != null) {
            if (!scan_lst.contains(name)) {
                scan_lst.add(name);
                rssi_lst.add(rssi);
                scan_ArrayAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAudioDeviceInitialSuccess() {
        // Audio callbacks write to the view directly, unlike the Bluetooth ones, which post to the
        // handler.
        MainActivity.tv_Msg.setText("Audio Mode  -  Initial success");
    }

    @Override
    public void onAudioDeviceInitializing() {
        MainActivity.tv_Msg.setText("Audio Mode  -  Start init...");
    }

    @Override
    public void onAudioDeviceInitialFail() {
        MainActivity.tv_Msg.setText("Audio Mode  -  Initial fail !!");
    }

    @Override
    public void onAudioDeviceMode(int i) {
        // Only the high and medium rate codes produce a message; any other code leaves the status
        // unchanged.
        if (i == AudioLib.MSG_MODE_HIGH_RATE) {
            MainActivity.tv_Msg.setText("Audio Mode  -  High rate 4.4K Hz");
        } else if (i == AudioLib.MSG_MODE_MEDIUM_RATE) {
            MainActivity.tv_Msg.setText("Audio Mode  -  Medium rate 2.2K Hz");
        }
    }

    @Override
    public void onAudioHeadsetState(boolean state) {
        // On plug-in the music stream is raised to its maximum volume with no UI flag; the second
        // message replaces the first at once.
        if (state) {
            MainActivity.tv_Msg.setText("Audio Mode  -  Headset plugged");
            AudioManager audioM = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioM.setStreamVolume(AudioManager.STREAM_MUSIC, audioM.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            MainActivity.tv_Msg.setText("Audio Mode  -  Set volume to maximum");
        } else {
            MainActivity.tv_Msg.setText("Audio Mode  -  Headset unplug");
        }
    }

    @Override
    public void onBluetoothState(final boolean enable) {
        // Each Bluetooth callback posts its work to the handler, so view updates run on the
        // handler's thread.
        handler.post(new Runnable() {
            public void run() {
                MainActivity.tv_Msg.setText("Bluetooth Mode  -  bluetooth is " + ((enable) ? "enable" : "disable"));
            }
        });
    }

    @Override
    public void onBluetoothDeviceScaning() {
        handler.post(new Runnable() {
            public void run() {
                Log.v(BT_TAG, "onBluetoothDeviceScaning()");
            }
        });
    }

    @Override
    public void onBluetoothDeviceFound(final DevItem item) {
        handler.post(new Runnable() {
            public void run() {
                String name = item.dev_name;
                // An empty or null name becomes the text "null", so the entry still has the "name
                // address" form that the pick handler splits at its last space.
                if (name == null || name.isEmpty())
                    name = "null";

                MainActivity.this.addToScaningWindow(name + " " + item.dev_address, item.dev_rssi + "db");
                Log.v(BT_TAG, "onBluetoothDeviceFound()" + name + " " + item.dev_address);
            }
        });
    }

    @Override
    public void onBluetoothDeviceScanOver() {
        handler.post(new Runnable() {
            public void run() {
                Log.v(BT_TAG, "onBluetoothDeviceScanOver()");
                MainActivity.tv_Msg.setText("Bluetooth Mode  -  Scan Over");
                // The window closes only when the scan found nothing; otherwise it stays open for
                // the user to pick a device.
                if (MainActivity.this.scan_lst.isEmpty()) {
                    MainActivity.this.destroyScanningWindow();
                }
            }
        });
    }

    @Override
    public void onBluetoothDeviceBounding() {
        handler.post(new Runnable() {
            public void run() {
                MainActivity.tv_Msg.setText("Bluetooth Mode  -  Bounding...");
                Log.v(BT_TAG, "onBluetoothDeviceBounding()");
            }
        });
    }

    @Override
    public void onBluetoothDeviceBoundSuccess() {
        handler.post(new Runnable() {
            public void run() {
                MainActivity.tv_Msg.setText("Bluetooth Mode  -  Bounded");
                Log.v(BT_TAG, "onBluetoothDeviceBoundSuccess()");
            }
        });
    }

    @Override
    public void onBluetoothDeviceBoundFailed() {
        handler.post(new Runnable() {
            public void run() {
                MainActivity.tv_Msg.setText("Bluetooth Mode  -  Bound failed");
                Log.v(BT_TAG, "onBluetoothDeviceBoundFailed()");
            }
        });
    }

    @Override
    public void onBluetoothDeviceConnecting() {
        handler.post(new Runnable() {
            public void run() {
                MainActivity.tv_Msg.setText("Bluetooth Mode  -  Connectting....");
                Log.v(BT_TAG, "onBluetoothDeviceConnecting()");
            }
        });
    }

    @Override
    public void onBluetoothDeviceConnected() {
        handler.post(new Runnable() {
            public void run() {
                // Closes the scan window, then writes the connected target back into the
                // still-open Bluetooth dialog so the fields show what was used.
                MainActivity.this.destroyScanningWindow();
                if(MainActivity.this.myDialog!=null)
                {
                    edit_name.setText(mBt_name);
                    edit_address.setText(mBt_address);
                }
                MainActivity.tv_Msg.setText("Bluetooth Mode  -  Connected to :" + mBt_name);
                Log.v(BT_TAG, "onBluetoothDeviceConnected()");

                // The dialog is dismissed after 600 ms, leaving the filled fields briefly visible.
                handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because Cancel or another callback may have
                                // dismissed the dialog during the delay.
                                if(MainActivity.this.myDialog!=null) {
                                    MainActivity.this.myDialog.dismiss();
                                    MainActivity.this.myDialog = null;
                                }
                            }
                    },600);
            }
        });
    }

    @Override
    public void onBluetoothDeviceConnectFailed() {
        handler.post(new Runnable() {
            public void run() {
                // A failed connect closes the Bluetooth dialog at once, so the user reopens it to
                // try again.
                if(MainActivity.this.myDialog!=null) {
                    MainActivity.this.myDialog.dismiss();
                    MainActivity.this.myDialog = null;
                }
                MainActivity.tv_Msg.setText("Bluetooth Mode  -  Connect failed");
                Log.v(BT_TAG, "onBluetoothDeviceConnectFailed()");
            }
        });
    }

    @Override
    public void onBluetoothDeviceDisconnected() {
        handler.post(new Runnable() {
            public void run() {
                // A disconnect also closes the dialog, but btLib stays open for the next connect.
                if(MainActivity.this.myDialog!=null) {
                    MainActivity.this.myDialog.dismiss();
                    MainActivity.this.myDialog = null;
                }
                MainActivity.tv_Msg.setText("Bluetooth Mode  -  Not connect");
                Log.v(BT_TAG, "onBluetoothDeviceDisconnected()");
            }
        });
    }

}
