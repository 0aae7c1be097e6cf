/*
 * Delivers reader initialisation events on the looper's thread: each message code becomes the
 * matching AudioLib listener call, and unknown codes are ignored.
 */
package mpos.sdk.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class AudioDeviceHandler extends Handler
{
	private AudioLib audioLib;

	public AudioDeviceHandler(AudioLib lib, Looper looper)
	{
		super(looper);
		audioLib = lib;
	}
	
	@Override
	public final void handleMessage(Message message) 
	{
		// The listener is read when each message is handled, so events posted while no listener is
		// set are silently dropped.
		if(audioLib.audioListener != null)
		{
			// The message codes are those posted by ReaderInitThread and audioInitial.
			switch (message.what) 
			{
			case AudioLib.MSG_FAIL_INIT:
				audioLib.audioListener.onAudioDeviceInitialFail();
				break;

			case AudioLib.MSG_MODE_HIGH_RATE:
				audioLib.audioListener.onAudioDeviceMode(AudioLib.MSG_MODE_HIGH_RATE);
				break;

			case AudioLib.MSG_MODE_MEDIUM_RATE:
				audioLib.audioListener.onAudioDeviceMode(AudioLib.MSG_MODE_MEDIUM_RATE);
				break;

			case AudioLib.MSG_START_INIT:
				audioLib.audioListener.onAudioDeviceInitializing();
				break;

			default:
				break;
			}
		}
	}
}
