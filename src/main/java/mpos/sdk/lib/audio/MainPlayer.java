/*
 * Sends hex commands to a card reader as audio. play turns the hex into bytes, optionally adding a
 * CRC through Util.getCommandCRC, then Manchester-encodes them and adds the sync code. playBytes
 * renders the result as a square wave and hands it to a SamplePlayTask on a new thread, which
 * writes it to the shared track. play(String[]) stores a command list and sends its first entry,
 * and each onBoardReadyReceiveNext sends the next entry, wrapping around. SAMPLE_RATE and
 * HALF_BIT_TIME_OUT are static, so each constructor or setter changes them for every instance, and
 * MainRecorder reads MainPlayer.SAMPLE_RATE when it sizes and opens its recorder.
 */
package mpos.sdk.lib.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;

import mpos.sdk.lib.interfaces.NextListener;
import mpos.sdk.lib.util.Commands;
import mpos.sdk.lib.util.Util;

public class MainPlayer implements NextListener{

	/**
	 * Selects the square-wave builder in playBytes; only values equal to the 10, 20 or 40
	 * constants produce samples.
	 */
	public static int HALF_BIT_TIME_OUT = 0;
	public static int HALF_BIT_TIME_OUT_10 = 10;
	public static int HALF_BIT_TIME_OUT_20 = 20;
	public static int HALF_BIT_TIME_OUT_40 = 40;

	public static final String Player_TAG = "Player";

	// to play all audio tracks
	public static int SAMPLE_RATE = 44100;
	private static boolean debugPlayer = false;
	/**
	 * Index into commands of the entry playNextCommand sends next.
	 */
	private int commandIndex = 0;
	private String commands[] = null;
	/**
	 * Package-visible because SamplePlayTask plays through it; stopPlay sets it to null.
	 */
	AudioTrack track = null;
	private int bufferSize = 0;
	/**
	 * Read by SamplePlayTask to decide whether to attach a BassBoost effect.
	 */
	boolean bassBoostEnabled = false;

	public MainPlayer() {
		// The rate is chosen from the device model: 22050 for the first listed set, 11025 for one
		// model, and 44100 otherwise.
		if (
				Build.MODEL.equalsIgnoreCase("SM-G900F")
				|| Build.MODEL.equalsIgnoreCase("SM-G900I")
				|| Build.MODEL.equalsIgnoreCase("SM-G900K")
				|| Build.MODEL.equalsIgnoreCase("SM-G900L")
				|| Build.MODEL.equalsIgnoreCase("SM-G900S")
				|| Build.MODEL.equalsIgnoreCase("SM-G900M")
				|| Build.MODEL.equalsIgnoreCase("SM-G900A")
				|| Build.MODEL.equalsIgnoreCase("SM-G900T")
				|| Build.MODEL.equalsIgnoreCase("SM-G900W8")
				|| Build.MODEL.equalsIgnoreCase("LG-F240L")
				|| Build.MODEL.equalsIgnoreCase("IM-A870L")
				|| Build.MODEL.equalsIgnoreCase("SHV-E230L")
				|| Build.MODEL.equalsIgnoreCase("SM-P605L ")
				|| Build.MODEL.equalsIgnoreCase("HM 1S")
				|| Build.MODEL.equalsIgnoreCase("Redmi Note 2")
				|| Build.MODEL.equalsIgnoreCase("SM-A3009")
				|| Build.MODEL.equalsIgnoreCase("SM-E7000")
				|| Build.MODEL.equalsIgnoreCase("SM-A5009")
				|| Build.MODEL.equalsIgnoreCase("SM-A7000")
				|| Build.MODEL.equalsIgnoreCase("SM-A5000")
				|| Build.MODEL.equalsIgnoreCase("SM-A3000")
				|| Build.MODEL.equalsIgnoreCase("SM-G3609")
				|| Build.MODEL.equalsIgnoreCase("SM-G5309W")
				|| Build.MODEL.equalsIgnoreCase("SM-G5108")
				|| Build.MODEL.equalsIgnoreCase("SM-G5306W")
				|| Build.MODEL.equalsIgnoreCase("SM-G5308W")
				
				) {
			SAMPLE_RATE = 22050;
		} else if (Build.MODEL.equalsIgnoreCase("NX503A")) {
			SAMPLE_RATE = 11025;
		} else {
			SAMPLE_RATE = 44100;
		}
		if (Build.MODEL.equalsIgnoreCase("GEM-703LT")||Build.MODEL.equalsIgnoreCase("GEM-703L")) {
			bassBoostEnabled = true;
		} else {
			bassBoostEnabled = false;
		}
		createTrack();
	}

	/**
	 * 
	 * @param sampleRate
	 *            sample rate
	 * @param enabledBassBoost
	 *            whether bass boost is applied while playing
	 */
	public MainPlayer(int sampleRate, boolean enabledBassBoost) {
		// Overrides the static rate for every player, not just this one.
		SAMPLE_RATE = sampleRate;
		bassBoostEnabled = enabledBassBoost;
		createTrack();
	}

	static boolean isDebugPlayer() {
		return debugPlayer;
	}

	private boolean createTrack() {
		boolean bOK = true;
		// The byte minimum is multiplied by 8 and rounded up to whole frames, plus three spare
		// frames. For example, 3528 becomes 28224 bytes, which is 7056 frames, then 7059 frames,
		// or 28236 bytes.
		bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		bufferSize = bufferSize * 8;
		// count of 4-byte stereo frames, rounded up
		bufferSize = bufferSize / 4 + (bufferSize % 4 > 0 ? 1 : 0);
		// add three extra frames and convert back to bytes
		bufferSize = (bufferSize + 3) << 2;
		track = new AudioTrack(AudioManager.STREAM_MUSIC,
				SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT,
				bufferSize,
				AudioTrack.MODE_STREAM);
		if (track == null)
			bOK = false;
		return bOK;
	}

	/**
	 * play Data
	 * 
	 * @param data
	 */
	private void playBytes(byte data[]) {
		final String codes = Util.addManchesterSyncCode(Util.manchesterEncodeToString(data));
		short[] samples = null;

		if (HALF_BIT_TIME_OUT == HALF_BIT_TIME_OUT_10) {
			// bufferSize is also passed to the wave builders.
			samples = Util.wrapToShortSquareWave10(codes, bufferSize);
		}
		if (HALF_BIT_TIME_OUT == HALF_BIT_TIME_OUT_20) {
			samples = Util.wrapToShortSquareWave20(codes, bufferSize);
		}
		if (HALF_BIT_TIME_OUT == HALF_BIT_TIME_OUT_40) {
			samples = Util.wrapToShortSquareWave40(codes, bufferSize);
		}
		// Playback runs on its own thread because the track write blocks until the samples are
		// queued.
		new Thread(new SamplePlayTask(this, samples)).start();
	}

	/**
	 * Requires play(String[]) to have set commands. Each entry is sent with a CRC. With three
	 * entries, the index goes 0, 1, 2, 0.
	 */
	private void playNextCommand() {
		play(commands[commandIndex], true);
		commandIndex++;
		if (commandIndex >= commands.length)
			commandIndex = 0;
	}

	public int getAudioSessionId() {
		synchronized (this) {
			return track.getAudioSessionId();
		}
	}

	@Override
	public void onBoardReadyReceiveNext() {
		// Waits 250 ms on the calling thread before sending the next stored command.
		SystemClock.sleep(250);
		playNextCommand();
	}

	@Override
	public void onSDKReadyReceiveNext() {
		// Replies with a fixed command, with a CRC added.
		play(Commands.COMMAND_PLEASE_SEND_NEXT, true);
	}

	public void play(String hexString, boolean addCrc16) {
		if (addCrc16) {
			playBytes(Util.hexStringToByteArray(Util.getCommandCRC(hexString)));
		} else {
			playBytes(Util.hexStringToByteArray(hexString));
		}
	}

	/**
	 * Replaces any earlier list and restarts from index 0. Later entries go out one per
	 * onBoardReadyReceiveNext.
	 */
	public void play(String[] hexStrings) {
		this.commands = hexStrings;
		commandIndex = 0;
		playNextCommand();

	}

	public void setHalfBitTimeOut(int ht) {
		MainPlayer.HALF_BIT_TIME_OUT = ht;
	}

	/**
	 * Returns true only when a track exists and setting both channels to 1.0 did not throw.
	 */
	public boolean setVolumeMax() {
		boolean max = false;
		if (track != null) {
			try {
				track.setStereoVolume(1.0f, 1.0f);
				max = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return max;
	}

	/**
	 * Once track is null, SamplePlayTask skips playback. Nothing here creates a new track.
	 */
	public void stopPlay() {
		try {
			track.stop();
			track.release();
			track = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
