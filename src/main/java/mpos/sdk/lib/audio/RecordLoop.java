/*
 * Runs on its own thread after MainRecorder.startRecord and turns microphone samples into a bit
 * string. It starts the AudioRecord that MainRecorder.init created, then repeatedly reads into the
 * recorder's shared sampleBuffer. Samples at or above vRange in magnitude are turned into bits by
 * timing runs of equal level against halfBitTime and toleranceTime. Each read's bits go to
 * MainRecorder.pushData for frame decoding. The loop ends when stopRecord clears keepRecording,
 * and the AudioRecord is then stopped, released and set to null.
 */
package mpos.sdk.lib.audio;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

import mpos.sdk.lib.util.FileUtil;

/**
 * Record thread is implemented here
 * 
 * uses MainRecorder object
 * 
 */
final class RecordLoop implements Runnable
{
  /**
   * Read by MainRecorder.isRecording on another thread, and keepRecording is cleared by
   * stopRecord on another thread, so both are volatile.
   */
  volatile boolean recordStarted = false, keepRecording = true;
  /**
   * The loop reads this recorder's AudioRecord, buffer, thresholds and streams directly.
   */
  private MainRecorder recorder = null;

  RecordLoop(MainRecorder recorder)
  {
    this.recorder = recorder;
    recordStarted = false;
    keepRecording = true;
  }

  @Override
  public final void run()
  {
    if (MainRecorder.isRecordingDebug())
      Log.d(MainRecorder.Recorder_TAG, "Recorder starting...");
    
    if(MainRecorder.isFileLogEnabled())
      FileUtil.appendLog("Recorder starting...");
    
    try
    {
      // give recorder time to be ready
      SystemClock.sleep(10);
      // If this throws, recordStarted stays false and run returns without reading.
      recorder.recorder.startRecording();
      recordStarted = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      recordStarted = false;
      if (MainRecorder.isRecordingDebug())
      {
        Log.d(MainRecorder.Recorder_TAG, "Unable to start recorder !");
      }
    }
    
    if (recordStarted)
    {
      if (MainRecorder.isRecordingDebug())
      {
        Log.d(MainRecorder.Recorder_TAG, "Recorder started.");
      }
      StringBuilder sb = new StringBuilder();

      // These persist across reads, so a run split between two buffers keeps counting.
      int bit = 0, reading = 0, halfBitCount = 0;
      int previousBit = 0;
      // start reading bytes
      while (keepRecording)
      {
        // read data into buffer
        Arrays.fill(recorder.sampleBuffer, (short)0);
        sb.delete(0, sb.length());
        // A zero or negative count skips the inner loop.
        reading = recorder.recorder.read(recorder.sampleBuffer, 0,
            recorder.recordBufferSize);
        
        for (int index = 0; index < reading; index++)
        {
          short thisShort = recorder.sampleBuffer[index];

          if (MainRecorder.isRawDumpEnabled())
          {
            try
            {
              recorder.rawOut.writeShort(thisShort);
            }
            catch (IOException e)
            {
              e.printStackTrace();
            }
          }

          if (recorder.trackingEnabled)
          {
            Log.d(MainRecorder.Recorder_TAG, "RAW data: " + thisShort);
          }
          // Quieter samples are ignored entirely and change neither the level nor the counter.
          if (Math.abs(thisShort) >= recorder.vRange)
          {
            // determine logical level 1 or 0 from the sample sign against the reference level
            bit = (thisShort > 0 ? 7000 : -7000) >= recorder.getLastLevel() ? 0 : 1;
            if (MainRecorder.isRawDumpEnabled())
            {
              try
              {
                recorder.bitOut.writeShort(bit);
              }
              catch (IOException e)
              {
                e.printStackTrace();
              }
            }

            if (bit != previousBit)
            {// 0 && 1
              // The ending run emits previousBit only if its length fits halfBitTime plus or minus
              // toleranceTime. For example, with 10 and 2, runs of 8 to 12 count.
              if (halfBitCount >= recorder.halfBitTime - recorder.toleranceTime
                  && halfBitCount <= recorder.halfBitTime + recorder.toleranceTime)
              {
                sb.append(String.valueOf(previousBit));
              }
              halfBitCount = 1;
              previousBit = bit;
            }
            else
            {
              halfBitCount++;
              
              // Each full half-bit inside a run emits a bit and resets the count. With halfBitTime
              // 10, a 20-sample run emits two bits, and the count of 0 left at the change emits
              // nothing more.
              if (halfBitCount == recorder.halfBitTime)
              {
                sb.append(String.valueOf(bit));
                halfBitCount = 0;
              }
            }
          }
        }
        // to store incoming data
        if (sb.length() > 0)
        {
          // pushData is synchronized and may decode a frame and post to the handler.
          recorder.pushData(sb.toString());
        }

      }
      // release the recorder resource here
      if (recorder.recorder != null)
      {
        // Set to null afterwards, so init must create a new recorder before recording again.
        recorder.recorder.stop();
        recorder.recorder.release();
        recorder.recorder = null;
      }
    }
  }
}
