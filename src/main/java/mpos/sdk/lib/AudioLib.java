/*
 * Drives a card reader over the headphone jack: commands go out as sound through MainPlayer, and
 * MainRecorder decodes replies from the microphone and calls back onDataReceived. Construction
 * saves the music volume and raises it to maximum, can register a headset-plug receiver, turns off
 * vendor sound effects and builds the recorder; audioStop undoes these steps. Each cmd method
 * resets state, stores the expected action name from a Commands table entry and plays that entry's
 * command, splitting long payloads into chunks. audioInitial starts a handshake on a background
 * thread, onDataReceived completes it, and the two share the initing and initialized flags.
 */
package mpos.sdk.lib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import mpos.sdk.lib.audio.MainPlayer;
import mpos.sdk.lib.audio.MainRecorder;
import mpos.sdk.lib.interfaces.AudioListener;
import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.model.AudioParam;
import mpos.sdk.lib.util.Commands;
import mpos.sdk.lib.util.Util;

/**
 * Audio 形式 SDK类
 *
 */
public class AudioLib extends CommonLib implements
		AudioManager.OnAudioFocusChangeListener, DataListener {
	/**
	 * Runs on the main looper and receives MSG_START_INIT when a handshake begins.
	 */
	AudioDeviceHandler handler;
	/**
	 * SDK日志标签
	 */
	public static final String Audio_TAG = "AudioLib";

	public static final String DATA_CRC_ERROR = "CRC_ERROR";

	/**
	 * 码率模式，高速
	 */
	public static final String SYNC_MODE_HIGH_RATE = "01";

	/**
	 * 码率模式，中速
	 */
	public static final String SYNC_MODE_MEDIUM_RATE = "02";

	/**
	 * 码率模式，低速
	 */
	public static final String SYNC_MODE_LOW_RATE = "03";

	public static File fpath;

	/**
	 * Reflection handles for android.media.audiofx.DiracSound: acQ is the instance, and acR, acSet
	 * and acGet are its release, setMusic and getMusic methods, all filled in by initDirac.
	 */
	public Method acR;
	public Method acSet;
	public Method acGet;
	public Object acQ;
	public Method dbGet;
	public Method dbSet;
	public Object dbS;
	public Method dbListener;
	public Method dbBind;
	public Method dbUnBind;

	private static boolean debugMode = false;

	static boolean isDebugEnabled() {
		return debugMode;
	}

	/**
	 * File logging is on while fpath names the log file that FileUtil.appendLog writes to.
	 */
	static boolean isFileLogEnabled() {
		// Any non-null path turns logging on. A null path turns it off.
		return fpath != null;
	}

	private AudioManager audioManager;

	/**
	 * Payload chunk size in hex characters. The value 0x36 (54) is what setCommandLength(32)
	 * produces: 32 * 2 - 10 = 54.
	 */
	private int commandLength = 0x36;
	/**
	 * The handshake sets initialized when it succeeds. initing is true from audioInitial until a
	 * matching reply arrives or stopIniting runs.
	 */
	boolean initialized = false;
	boolean initing = false;
	AudioListener audioListener = null;

	private HeadsetPlugReceiver headsetReceiver = null;
	private boolean listenHeadset = false;

	/**
	 * The music-stream volume read at construction, before it is raised to maximum.
	 * adjustVolume(false) restores it.
	 */
	private int savedVolume;

	/**
	 * 同步命令模式常量，高速
	 */
	public static final int MSG_MODE_HIGH_RATE = 0x01;

	/**
	 * 同步命令模式常量，中速
	 */
	public static final int MSG_MODE_MEDIUM_RATE = 0x02;

	/**
	 * 同步命令模式常量，低速
	 */
	public static final int MSG_MODE_LOW_RATE = 0x03;

	/**
	 * 开始初始化消息
	 */
	public static final int MSG_START_INIT = 0x04;
	/**
	 * 初始化失败消息
	 */
	public static final int MSG_FAIL_INIT = 0x05;

	/**
	 * 音频输出API类
	 */
	MainPlayer player = null;

	/**
	 * 音频输入API类
	 */
	MainRecorder recorder = null;

	/**
	 * The action name of the last command sent. onDataReceived uses it to tell a handshake reply
	 * from other replies.
	 */
	String currentAction = "";

	/**
	 * 当前码率模式
	 */
	public static int MSG_SYNC_MODE;

	public AudioLib(Context context, boolean listenHeadset) throws Exception {
		// The player must exist before disableSoundEffects, which reads its audio session id.
		setNextListener(player = new MainPlayer());
		// The volume is read before adjustVolume raises it, so audioStop can restore the user's
		// level.
		savedVolume = getCurrentVolume(context);
		adjustVolume(context, true);
		this.context = context;
		handler = new AudioDeviceHandler(this, context.getMainLooper());
		this.listenHeadset = listenHeadset;
		if (listenHeadset)
			resumeListenHeadset();
		// This runs after this.context is assigned because it reads system services through the
		// field.
		disableSoundEffects();
		try {
			initRecorder(null);
		} catch (Exception e) {
			// Undoes the receiver, volume and effect changes above before failing.
			audioStop();
			throw e;
		}
	}

	public AudioLib(Context context, boolean listenHeadset, AudioParam param)
			throws Exception {
		// With a null param there is no default fallback. The caller gets an exception before any
		// system setting is changed.
		if (param == null)
			throw new Exception("null AudioParam");
		setNextListener(player = new MainPlayer(param.sample_rate,
				param.issound_effect));
		savedVolume = getCurrentVolume(context);
		adjustVolume(context, true);
		this.context = context;
		handler = new AudioDeviceHandler(this, context.getMainLooper());
		this.listenHeadset = listenHeadset;
		if (listenHeadset)
			resumeListenHeadset();
		disableSoundEffects();
		try {
			initRecorder(param);
		} catch (Exception e) {
			audioStop();
			throw e;
		}
	}

	/**
	 * Reads STREAM_MUSIC, the same stream that adjustVolume changes.
	 */
	private static int getCurrentVolume(Context context) {
		AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	private void resetEffect(int val) {
		try {
			Object[] params = { 0 };
			// Calls DiracSound.setMusic with 0 on the instance that initDirac built. If that call
			// fails, the stack trace is printed and nothing else happens.
			acSet.invoke(acQ, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void adjustVolume(Context context, boolean isSetMax) {
		AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// volume
		int max_volume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Maximum volume gives the strongest signal to the reader. The false branch puts back the
		// level saved at construction.
		if (isSetMax)
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, max_volume, 0);
		else
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
	}

	/**
	 * 按码率模式设置录音和播放的半位时长
	 */
	void applySyncMode(String mode) {
		// With no player the call is a no-op. With a player but no recorder it throws.
		if (this.player != null) {
			if (recorder == null)
				throw new IllegalStateException(
						"JsLib recorder is null, you should call initRecord() at first.");
			// The player's half-bit time is always twice the recorder's: 5/10 at high rate, 10/20
			// at medium rate, 20/40 at low rate. Any other mode string leaves both values
			// unchanged.
			if (mode == SYNC_MODE_HIGH_RATE) {
				this.recorder.setHalfBitTimein(5);
				this.player.setHalfBitTimeOut(10);
			} else if (mode == SYNC_MODE_HIGH_RATE) {
				this.recorder.setHalfBitTimein(5);
				this.player.setHalfBitTimeOut(10);
			} else if (mode == SYNC_MODE_MEDIUM_RATE) {
				this.recorder.setHalfBitTimein(10);
				this.player.setHalfBitTimeOut(20);
			} else if (mode == SYNC_MODE_LOW_RATE) {
				this.recorder.setHalfBitTimein(20);
				this.player.setHalfBitTimeOut(40);
			}
		}
	}

	void stopIniting(boolean success) {
		// This clears the re-entry guard so audioInitial can start a new handshake. The success
		// argument does not affect the result.
		this.initing = false;
	}

	private void initRecorder(AudioParam audioParam) throws Exception {
		if (audioParam == null)
			recorder = new MainRecorder(this, this.context);
		else
			recorder = new MainRecorder(this, this.context, audioParam);
		// A null audioParam selects the recorder's default constructor. Either way, a false result
		// from init aborts construction, and the constructor's catch then calls audioStop.
		if (!recorder.init(audioParam))
			throw new Exception("Init record error！");

	}

	private void disableSoundEffects() {
		// SRS settings
		String srsMatch = ((AudioManager) (this.context
				.getSystemService(Context.AUDIO_SERVICE)))
				.getParameters("srs_cfg:trumedia_enable");
		// Each vendor effect is switched off only when its getParameters reply begins with its
		// enabled form (key=1). Empty or null replies leave the effect untouched.
		if (srsMatch != null && !srsMatch.isEmpty()
				&& srsMatch.startsWith("srs_cfg:trumedia_enable=1")) {
			((AudioManager) (this.context
					.getSystemService(Context.AUDIO_SERVICE)))
					.setParameters("srs_cfg:trumedia_enable=0");
		}

		// Dirac settings
		srsMatch = ((AudioManager) (this.context
				.getSystemService(Context.AUDIO_SERVICE)))
				.getParameters("dirac_enabled");
		if (srsMatch != null && !srsMatch.isEmpty()
				&& srsMatch.startsWith("dirac_enabled=1")) {
			((AudioManager) (this.context
					.getSystemService(Context.AUDIO_SERVICE)))
					.setParameters("dirac_enabled=0");
		}

		srsMatch = ((AudioManager) (this.context
				.getSystemService(Context.AUDIO_SERVICE)))
				.getParameters("dirac");
		if (srsMatch != null && !srsMatch.isEmpty()
				&& srsMatch.startsWith("dirac=1")) {
			((AudioManager) (this.context
					.getSystemService(Context.AUDIO_SERVICE)))
					.setParameters("dirac=0");
		}

		// DiracSound is reset only when the class is present and its music mode reads 1.
		// getMusicMode returns 0 on any reflection failure, so no reset happens then.
		if (initDirac()) {
			if (getMusicMode() == 1)
				resetEffect(0);
		}

		// Global Setting
		Intent i = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
		// Asks effect control panels to close their session for the player's audio session id.
		i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, this.player.getAudioSessionId());
		i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, this.context.getPackageName());
		this.context.sendBroadcast(i);

		// A broadcast with a plain string action and extras. No receiver for it appears here.
		Intent disableAll = new Intent("AudioEffect.ACTION_SET_PARAM");
		disableAll.putExtra("AudioEffect.EXTRA_PARAM", "GLOBAL_ENABLED");
		disableAll.putExtra("AudioEffect.EXTRA_VALUE", false);
		this.context.sendBroadcast(disableAll);

		// Hifi Audio Settings
		srsMatch = ((AudioManager) (this.context
				.getSystemService(Context.AUDIO_SERVICE)))
				.getParameters("hifi_mode");
		if (srsMatch != null && !srsMatch.isEmpty()
				&& srsMatch.startsWith("hifi_mode=1")) {
			((AudioManager) (this.context
					.getSystemService(Context.AUDIO_SERVICE)))
					.setParameters("hifi_mode=0");
		}

	}

	private boolean initDirac()
	{
		boolean ok = true;
		try
		{
			// The class is loaded by name because it exists only on some devices. When it is
			// missing, the catch returns false and the acQ fields stay as they were.
			Class acC = Class.forName("android.media.audiofx.DiracSound");
			Constructor mConstructorMethod1 = acC.getConstructor(new Class[] { Integer.TYPE, Integer.TYPE });
			// Builds the instance with the two int arguments 0 and 0.
			this.acQ = mConstructorMethod1.newInstance(new Object[] { Integer.valueOf(0), Integer.valueOf(0) });
			this.acR = acC.getMethod("release", new Class[0]);
			this.acSet = acC.getMethod("setMusic", new Class[] { Integer.TYPE });
			this.acGet = acC.getMethod("getMusic", new Class[0]);
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}

	private int getMusicMode() {
		try {
			return ((Integer) this.acGet.invoke(this.acQ, new Object[0]))
					.intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public boolean abandonAudioFocus() {
		try {
			// audioManager is set only by getAudioFocus. Before that call this line throws, the
			// catch logs it, and the method returns false. The value 1 is
			// AudioManager.AUDIOFOCUS_REQUEST_GRANTED.
			int result = this.audioManager.abandonAudioFocus(this);
			if (1 == result)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 开始初始化
	 */
	public void audioInitial() {
		// Re-entry is blocked while a handshake is pending. The initing flag is cleared by a
		// matching reply in onDataReceived, or when ReaderInitThread gives up.
		if (!this.initing) {
			// initing is set after the message is posted but on the same thread, so a second call
			// from this thread cannot start a second thread.
			this.handler.obtainMessage(MSG_START_INIT).sendToTarget();
			this.initing = true;
			this.initialized = false;
			// The thread receives this instance and shares the initing and initialized fields with
			// onDataReceived.
			new ReaderInitThread(this).start();
		}
	}

	/**
	 * 开始录音
	 */
	public boolean audioStart() {
		// Returns false when no recorder exists. Otherwise it returns true without checking
		// whether recording actually started.
		if (recorder != null) {
			recorder.startRecord();
			return true;
		}
		return false;
	}

	public void audioStop() {
		try {
			// The recorder is stopped only inside the player check. Once player is set to null,
			// later calls skip both stops but still run the cleanup below.
			if (this.player != null) {
				this.player.stopPlay();
				this.recorder.stopRecord();

				this.player = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		pauseListenHeadset();
		// Restores the volume saved at construction. Raising it again needs a new instance.
		this.adjustVolume(context, false);
		// Releases the DiracSound instance if one was made. Reflection failures are printed and
		// ignored.
		if (this.acQ != null) {
			try {
				this.acR.invoke(this.acQ, new Object[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void clearCommand() {
		this.recorder.clearCommand();
	}

	@Override
	public void cmdGetCardInfo() {
		clearAll();
		// EMV table entries keep the command in field 0 and the action name in field 1. BASIC
		// entries keep the action name in field 2.
		currentAction = Commands.EMV_COPMMANDS[1].split(";")[1];
		this.setCurrentAction(currentAction);
		this.player.play(Commands.EMV_COPMMANDS[1].split(";")[0], true);
	}

	@Override
	public void cmdGetDeviceInfo(int tag) {
		clearAll();
		clearAll();
		// Tags 0, 1 and 2 name the expected reply. For any other tag currentAction is not assigned
		// here, yet the command is still sent with that tag's hex in place of "II".
		if (tag == 0x00) {
			currentAction = "SerialNumber";
		} else if (tag == 0x01)
			currentAction = "BatteryLevel";
		else if (tag == 0x02)
			currentAction = "SleepTimer";
		this.setCurrentAction(currentAction);
		String cmd = Commands.BASIC_COPMMANDS[8].split(";")[0].replaceAll("II",
				Util.intToHex(tag));
		this.player.play(cmd, true);
	}

	@Override
	public void cmdGetMagCardData() {
		clearAll();
		// currentAction is stored before play so a reply that arrives during playback is matched
		// against the right action.
		currentAction = Commands.BASIC_COPMMANDS[2].split(";")[2];
		this.setCurrentAction(currentAction);
		this.player.play(Commands.BASIC_COPMMANDS[2].split(";")[0], true);
	}

	@Override
	public void cmdGetPIN() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[7].split(";")[2];
		this.setCurrentAction(currentAction);
		this.player.play(Commands.BASIC_COPMMANDS[7].split(";")[0], true);
	}

	public void cmdGetTagsFromICCard(String hexTags) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[11].split(";")[1];
		this.setCurrentAction(currentAction);
		// Long hex payloads are split into chunks of commandLength characters after the base
		// command, and the chunks are played in sequence.
		String[] commands = Util.splitCommandInLength(
				Commands.EMV_COPMMANDS[11].split(";")[0], hexTags,
				this.commandLength);
		this.player.play(commands);
	}

	@Override
	public void cmdGetTerminalVersion() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[1].split(";")[2];
		this.setCurrentAction(currentAction);
		this.player.play(Commands.BASIC_COPMMANDS[1].split(";")[0], true);
	}

	@Override
	public void cmdICCardAccess(String apdu) {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[6].split(";")[2];
		this.setCurrentAction(currentAction);
		String[] commands = Util.splitCommandInLength(
				Commands.BASIC_COPMMANDS[6].split(";")[0], apdu,
				this.commandLength);
		this.player.play(commands);
	}

	@Override
	public void cmdICCardPowerOff() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[5].split(";")[2];
		this.setCurrentAction(currentAction);
		this.player.play(Commands.BASIC_COPMMANDS[5].split(";")[0], true);
	}

	@Override
	public void cmdICCardPowerOn() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[4].split(";")[2];
		this.setCurrentAction(currentAction);
		this.player.play(Commands.BASIC_COPMMANDS[4].split(";")[0], true);
	}

	@Override
	public void cmdICCardStatus() {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[3].split(";")[2];
		this.setCurrentAction(currentAction);
		this.player.play(Commands.BASIC_COPMMANDS[3].split(";")[0], true);
	}

	@Override
	public void cmdSetDeviceInfo(int tag, String value) {
		clearAll();
		currentAction = Commands.BASIC_COPMMANDS[9].split(";")[2];
		this.setCurrentAction(currentAction);
		String[] commands = Util.splitCommandInLength(
				Commands.BASIC_COPMMANDS[9].split(";")[0], Util.intToHex(tag)
						+ value, this.commandLength);
		this.player.play(commands);
	}

	@Override
	public void cmdTransactionCancel() {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[2].split(";")[1];
		this.setCurrentAction(currentAction);
		this.player.play(Commands.EMV_COPMMANDS[2].split(";")[0], true);
	}

	@Override
	public void cmdTransactionLogGet(int tag) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[10].split(";")[1];
		this.setCurrentAction(currentAction);
		String cmd = Commands.EMV_COPMMANDS[10].split(";")[0].replaceAll("II",
				Util.intToHex(tag));
		this.player.play(cmd, true);
	}

	@Override
	public void cmdTransactionLogGetCount() {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[9].split(";")[1];
		this.setCurrentAction(currentAction);
		this.player.play(Commands.EMV_COPMMANDS[9].split(";")[0], true);
	}

	@Override
	public void cmdTransactionLogReset() {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[8].split(";")[1];
		this.setCurrentAction(currentAction);
		this.player.play(Commands.EMV_COPMMANDS[8].split(";")[0], true);
	}

	@Override
	public void cmdTransactionOnlineProcessResult(String TLVTags) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[7].split(";")[1];
		this.setCurrentAction(currentAction);
		String[] commands = Util.splitCommandInLength(
				Commands.EMV_COPMMANDS[7].split(";")[0], TLVTags,
				this.commandLength);
		this.player.play(commands);
	}

	@Override
	public void cmdTransactionPinEntry() {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[5].split(";")[1];
		this.setCurrentAction(currentAction);
		this.player.play(Commands.EMV_COPMMANDS[5].split(";")[0], true);
	}

	@Override
	public void cmdTransactionSelectAid(int index) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[4].split(";")[1];
		this.setCurrentAction(currentAction);
		String cmd = Commands.EMV_COPMMANDS[4].split(";")[0].replaceAll("II",
				Util.intToHex(index));
		this.player.play(cmd, true);
	}

	@Override
	public void cmdTransactionServerConnectivity(boolean isConnected) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[6].split(";")[1];
		this.setCurrentAction(currentAction);
		// The "CT" placeholder becomes the hex of 1 when connected and of 0 when not.
		String cmd = Commands.EMV_COPMMANDS[6].split(";")[0].replaceAll("CT",
				Util.intToHex(isConnected ? 1 : 0));

		this.player.play(cmd, true);
	}

	@Override
	public void cmdTransactionStart(int allowedInterface,
			boolean forceOnline, int trxType, long amount, long otherAmount,
			String amount_pos, String CURR_CODE) {
		clearAll();
		currentAction = Commands.EMV_COPMMANDS[3].split(";")[1];
		this.setCurrentAction(currentAction);
		// The payload is allowed interface, force-online flag and transaction type as hex, then
		// both amounts from longToHex with width 8, then amount_pos and CURR_CODE appended
		// unchanged.
		String[] commands = Util.splitCommandInLength(
				Commands.EMV_COPMMANDS[3].split(";")[0], Util
						.intToHex(allowedInterface)
						+ Util.intToHex(forceOnline ? 1 : 0)
						+ Util.intToHex(trxType)
						+ Util.longToHex(amount, 8)
						+ Util.longToHex(otherAmount, 8) + amount_pos
						+ CURR_CODE, this.commandLength);
		this.player.play(commands);
	}

	public boolean getAudioFocus() {
		// This is the only place that sets audioManager, which abandonAudioFocus and
		// requestAudioFocus need.
		this.audioManager = ((AudioManager) this.context
				.getSystemService(Context.AUDIO_SERVICE));
		int result = this.audioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result)
			return true;
		else
			return false;
	}

	/**
	 * 获取最新的一个命令
	 */
	@Override
	public String getCommand() {
		return this.recorder.getCommand();
	}

	/**
	 * 获取当前命令长度
	 */
	public int getCommandLength() {
		// Adds 12 to the stored chunk size. With the default of 54 this returns 66, not the value
		// passed to setCommandLength.
		return this.commandLength + 12;
	}

	/**
	 * 获取录音器的幅度阈值
	 */
	public short getRecorderVRange() {
		if (recorder == null)
			throw new IllegalStateException(
					"JsLib recorder is null, you should call initRecord() at first.");
		return this.recorder.getVRange();
	}

	/**
	 * 获取同步参数个数
	 */
	public int getSyncCount() {
		if (recorder == null)
			throw new IllegalStateException(
					"JsLib recorder is null, you should call initRecord() at first.");
		return this.recorder.getSyncCount();
	}

	/**
	 * 获取当前音频解码模式
	 */
	public String getSyncMode() {
		if (recorder == null)
			throw new IllegalStateException(
					"JsLib recorder is null, you should call initRecord() at first.");
		return this.recorder.getBitMode();
	}

	public boolean isIniting() {
		return this.initing;
	}

	@Override
	public boolean isStreamMode() {
		return false;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {

	}

	@Override
	public void onDataReceived() {
		String data = this.getCommand();
		// During the handshake only the exact expected reply in field 1 of BASIC entry 0 completes
		// it. Any other data is dropped, not passed to the superclass.
		if (Commands.BASIC_COPMMANDS[0].split(";")[2].equals(currentAction)) {
			if (Commands.BASIC_COPMMANDS[0].split(";")[1].equals(data)) {
				this.initialized = true;
				if(audioListener!=null)
					audioListener.onAudioDeviceInitialSuccess();
				// initing is cleared after the listener is notified, so a listener that calls
				// audioInitial from the callback is still blocked.
				this.initing = false;
				this.clearAll();
			}
		} else
			super.onDataReceived();
	}

	public void pauseListenHeadset() {
		try {
			// The null check lets this run repeatedly, including from audioStop after the listener
			// was never started.
			if (headsetReceiver != null) {
				context.unregisterReceiver(headsetReceiver);
				headsetReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean requestAudioFocus() {
		try {
			// Reuses audioManager from getAudioFocus. If that has not run, the call fails inside
			// the try and the method returns false.
			int result = this.audioManager.requestAudioFocus(this,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
			if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A receiver registered earlier is unregistered first, so only one is registered at a time.
	 */
	public void resumeListenHeadset() {
		pauseListenHeadset();
		headsetReceiver = new HeadsetPlugReceiver(this);
		IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		context.registerReceiver(headsetReceiver, headsetFilter);
	}

	public void setAudioListener(AudioListener l){
		this.audioListener = l;
	}
	/**
	 * 设置命令长度，传入范围为[6-32]，超出范围时使用32
	 * 
	 * @param length
	 * @see #getCommandLength()
	 */
	public int setCommandLength(int length) {
		// Values outside [6,32] become 32. The stored chunk size is length * 2 - 10, so 6 gives 2
		// and 20 gives 30. The method returns the length after clamping.
		if (length > 32 || length < 6)
			length = 32;
		this.commandLength = (length << 1) - 10;
		return length;
	}

	/**
	 * 设置录音器的幅度阈值
	 */
	public void setRecorderVRange(short range) {
		if (recorder == null)
			throw new IllegalStateException(
					"JsLib recorder is null, you should call initRecord() at first.");
		this.recorder.setVRange(range);
	}

	/**
	 * 设置同步参数个数，有效范围为[40,80]，超出范围时使用80
	 * 
	 * @see #getSyncCount()
	 */
	public int setSyncCount(int count) {
		if (recorder == null)
			throw new IllegalStateException(
					"JsLib recorder is null, you should call initRecord() at first.");
		// Values outside [40,80] become 80. For example, 30 returns and sets 80, while 60 stays
		// 60.
		if (count > 80 || count < 40)
			count = 80;
		this.recorder.setSyncCount(count);
		return count;
	}

	/**
	 * 开始跟踪峰值
	 */
	public void startTracking() {
		if (recorder == null)
			throw new IllegalStateException(
					"JsLib recorder is null, you should call initRecord() at first.");
		// Only switches the recorder's tracking flag. The recorder must already exist.
		this.recorder.setTracking(true);
	}

	/**
	 * 停止跟踪峰值
	 */
	public void stopTracking() {
		if (recorder == null)
			throw new IllegalStateException(
					"JsLib recorder is null, you should call initRecord() at first.");
		this.recorder.setTracking(false);
	}

}
