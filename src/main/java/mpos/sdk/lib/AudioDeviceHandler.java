package mpos.sdk.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Delivers reader state to audioListener on the given looper. Messages arriving while no listener
 * is set are dropped.
 */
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
		if(audioLib.audioListener != null)
		{
			// The message codes match those posted by ReaderInitThread: 1 and 2 for the rate mode,
			// 5 for failure, 4 for initializing.
			switch (message.what) 
			{
			case 5: // initialization failed
				audioLib.audioListener.onAudioDeviceInitialFail();
				break;

			case 1: // high rate mode
				audioLib.audioListener.onAudioDeviceMode(1);
				break;

			case 2: // medium rate mode
				audioLib.audioListener.onAudioDeviceMode(2);
				break;

			case 4: // initializing
				audioLib.audioListener.onAudioDeviceInitializing();
				break;

			default:
				break;
			}
		}
	}
}
