package mpos.sdk.lib.audio;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Interacts with main activity thread and notifies of any new command received so that app can be notified - no direct access to the ui for recorder thread
 * 
 * 
 */
final class RecordHandler extends Handler
{
  /**
   * Weak so a pending message does not keep the recorder alive; a cleared reference makes
   * handleMessage throw.
   */
  private WeakReference<MainRecorder> recorderRef;

  RecordHandler(MainRecorder recorder)
  {
    super(recorder.context.getMainLooper());
    this.recorderRef = new WeakReference<MainRecorder>(recorder);
  }

  @Override
  public final void handleMessage(Message msg)
  {
    recorderRef.get().listener.onDataReceived();
  }
}
