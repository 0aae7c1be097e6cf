/*
 * Runs the reader handshake on its own thread: after a one-second power-up wait it plays the first
 * basic command up to three times per round for three rounds, round one at high rate and the later
 * two at medium rate, posting mode and failure messages to AudioLib's handler. Success is seen
 * only through audioLib.initialized.
 */
package mpos.sdk.lib;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.TimeoutException;

import mpos.sdk.lib.util.Commands;

final class ReaderInitThread extends Thread
{
	private AudioLib audioLib;

	ReaderInitThread(AudioLib lib) 
	{
		audioLib = lib;
	}
	
	@Override
	public final void run() 
	{
		if (AudioLib.isDebugEnabled())
		{
			Log.d("AudioLib", "sleep 1000ms for power on....");
			Log.d("AudioLib", "now="+SystemClock.uptimeMillis());
			Log.d("AudioLib", "High rate  mode...");
		}
		
		SystemClock.sleep(1000L);
		AudioLib.MSG_SYNC_MODE = AudioLib.MSG_MODE_HIGH_RATE;
		audioLib.applySyncMode(AudioLib.SYNC_MODE_HIGH_RATE);
		// Tells the listener that high rate mode is in use.
		audioLib.handler.obtainMessage(AudioLib.MSG_MODE_HIGH_RATE).sendToTarget();
		
		int round = 1;
		int cntTime;
		if (AudioLib.isDebugEnabled())
		{
			Log.d("AudioLib", "start Init...");
		}
		// initing is checked before every attempt, so clearing it elsewhere ends the handshake
		// early.
		while(round < 4 && audioLib.initing)
		{
			for (cntTime = 1; cntTime < 4 && audioLib.initing; cntTime++)
			{
				try
				{
					if (AudioLib.isDebugEnabled())
						Log.d("AudioLib", "Init"+round+"."+cntTime+"...");
					if (audioLib.initialized) 
					{
						if (AudioLib.isDebugEnabled()) 
						{
							Log.d("AudioLib", "Init OK!!!");
						}
						break;
					}
					// Each attempt clears leftover reply data and sets the action so the reply is
					// matched to this command.
					audioLib.clearAll();
					audioLib.currentAction = Commands.BASIC_COPMMANDS[0].split(";")[2];
					audioLib.setCurrentAction(audioLib.currentAction);
					audioLib.player.play(Commands.BASIC_COPMMANDS[0].split(";")[0], false);
					/* wait response */
					if (audioLib.initialized) 
					{
						if (AudioLib.isDebugEnabled())
						Log.d("AudioLib", "Init OK!!!");
						break;
					}
					
					// Two seconds are allowed for a reply before the next attempt.
					sleep(2000L);
				}
				catch (Exception e) 
				{
					if (e instanceof TimeoutException) 
					{
						if (AudioLib.isDebugEnabled())
							Log.e("AudioLib", "Init timeout"+round+"."+cntTime);
						// A timeout on the third attempt of round 2 ends that round; other
						// timeouts pause 50 ms and retry.
						if ((round == 2) && (cntTime == 3)) 
						{
							break;
						}
						try 
						{
							sleep(50L);
						} 
						catch (InterruptedException e1) 
						{
							e1.printStackTrace();
						}
						
					} 
					else
					{
						if (AudioLib.isDebugEnabled())
							Log.d("AudioLib", "Reader initial fail");
						// Any other exception, an interrupted sleep included, returns at once
						// without stopIniting or the failure message.
						return;
					}
				}
			}

			if (audioLib.initialized) 
			{
				break;
			}

			round++;
			if (round == 2)
			{
				AudioLib.MSG_SYNC_MODE = AudioLib.MSG_MODE_MEDIUM_RATE;
				audioLib.applySyncMode(AudioLib.SYNC_MODE_MEDIUM_RATE);
				// cntTime is 4 here when all three attempts of round one ran.
				audioLib.handler.obtainMessage(AudioLib.MSG_MODE_MEDIUM_RATE, Integer.valueOf(cntTime)).sendToTarget();
				if (AudioLib.isDebugEnabled())
					Log.d("AudioLib", "Medium rate  mode...");
			}
		}
		// The handshake ends whether it succeeded or not, so a later Initial can run again.
		audioLib.stopIniting(false);
		if (audioLib.initialized) 
		{
			return;
		}

		if (AudioLib.isDebugEnabled())
			Log.d("AudioLib", "Reader initial fail");
		/* send message */
		audioLib.handler.obtainMessage(AudioLib.MSG_FAIL_INIT).sendToTarget();
	}
}
