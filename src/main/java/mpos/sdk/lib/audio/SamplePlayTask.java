/*
 * Plays one prepared sample array through the player's shared track, off the caller's thread. The
 * sequence is: stop, optionally attach a BassBoost at strength 0, play, do a blocking write, stop,
 * then release the effect. Any exception is printed and swallowed.
 */
package mpos.sdk.lib.audio;

import android.media.audiofx.BassBoost;
import android.util.Log;

// another thread to play samples
final class SamplePlayTask implements Runnable
{
  // the samples to play
  private short samples[] = null;
  private MainPlayer player;

  SamplePlayTask(MainPlayer theplayer, short[] samples)
  {
    player = theplayer;
    this.samples = samples;
  }

  @Override
  public final void run()
  {
    try{
      // Skips playback once stopPlay has nulled the track.
      if (player.track != null)
      {
        player.track.stop();
        BassBoost bassBoost = null;
        try{
          if(player.bassBoostEnabled){
            // If creating the effect fails, only the effect is skipped and playback still
            // proceeds.
            bassBoost = new BassBoost(0,player.track.getAudioSessionId());
            bassBoost.setStrength((short)0);
            bassBoost.setEnabled(true);
          }
        }catch(Exception e){
          e.printStackTrace();
        }
        
        player.track.play();
        int sent = player.track.write(samples, 0, samples.length); // this
        // call
        // is
        // blocking
        if (MainPlayer.isDebugPlayer())
        {
          Log.d(MainPlayer.Player_TAG, "Short sent: " + sent);
        }
        player.track.stop();
        if(bassBoost != null){
          bassBoost.release();
        }
      }
    }catch(Exception e){
      e.printStackTrace();
    }    
  }
}
