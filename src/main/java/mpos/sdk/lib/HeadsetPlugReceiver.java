package mpos.sdk.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mpos.sdk.lib.util.FileUtil;

/**
 * Tracks the headset jack state. On unplug, a running handshake stops before the listener is told.
 */
final class HeadsetPlugReceiver extends BroadcastReceiver
{
	private AudioLib audioLib;

	HeadsetPlugReceiver(AudioLib lib)
	{
		audioLib = lib;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_HEADSET_PLUG))
		{
			// -1 is used when the extra is missing. It falls through to the default case.
			int state = intent.getIntExtra("state", -1);
			switch (state)
			{
			case 0:
				// Without a listener, the handshake is not stopped on unplug and nothing is logged.
				if(audioLib.audioListener != null)
				{
					audioLib.stopIniting(false);
					audioLib.audioListener.onAudioHeadsetState(false);
					if (AudioLib.isFileLogEnabled()) 
					{
						FileUtil.appendLog("Headset Unplug ...");
					}
				}
				break;

			case 1:
				if(audioLib.audioListener != null)
				{
					audioLib.audioListener.onAudioHeadsetState(true);
					if (AudioLib.isFileLogEnabled()) 
					{
						FileUtil.appendLog("Headset Plugged ...");
					}
				}
				break;
				
			default:
				if (AudioLib.isDebugEnabled())
					Log.d("AudioLib","No idea what the headset state is...");
				break;
			}
		}
	}
}
