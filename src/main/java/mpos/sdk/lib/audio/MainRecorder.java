package mpos.sdk.lib.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.util.Log;

import java.io.DataOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mpos.sdk.lib.CommonLib;
import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.model.AudioParam;
import mpos.sdk.lib.util.Commands;
import mpos.sdk.lib.util.Util;

/**
 * One / Zero encoding and decoding main implementation
 * 
 */
public class MainRecorder
{
  
  /**
   * These static switches stay false unless changed here; the raw dump also needs rawOut and
   * bitOut, which this class never opens.
   */
  private static boolean recordingDebug = false;
  private static boolean fileLogEnabled = false;
  private static boolean rawDumpEnabled = false;
  
  // SDK log TAG
  public static final String Recorder_TAG = "Recorder";  
  
   // Manchester Synchronous code           
  public static final String SYNC_MODE_NEGATIVE = "10";
  public static final String SYNC_MODE_POSITIVE = "01";

  public static int SAMPLE_RATE = 44100;  
  
  /**
   * Static, so every recorder shares one command buffer and each constructor replaces it.
   */
  private static StringBuilder commandBuffer = null;
  DataOutputStream rawOut, bitOut;
  boolean trackingEnabled = false;
  // size of the buffer holding samples received from recorder
  final int recordBufferSize = 5 *AudioRecord.getMinBufferSize(MainPlayer.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
  // command mode
  private String bitMode = SYNC_MODE_POSITIVE; // it's resolution method
  private String startMarker = SYNC_MODE_NEGATIVE, endMarker = SYNC_MODE_POSITIVE, guardBits = "111"; // it's per resolution method
  /**
   * Lazily matches from the frame start marker up to the first end marker followed by the guard
   * bits.
   */
  private String framePattern = "10(.*?)01111"; // pattern to extract frame   
  private int syncCount = 80; // number of sync codes (01 pairs)  
  private String searchRegex = "0101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101"+ framePattern; // sync plus pattern 
  int halfBitTime = 0;
  short vRange = 1500; // amplitude threshold to determine between 0 and 1
  private short lastLevel = 0; // reference level the sample sign is compared against
  int toleranceTime = 2; // to adjust frequency variations and adjust pulse tracking
  private StringBuilder pendingBits = new StringBuilder();

  DataListener listener = null;

  // stores the raw data received from recorder
  short[] sampleBuffer = new short[recordBufferSize];

  // to get activity and access context and UI
  Context context = null;
  AudioRecord recorder = null;

  // recorder thread logic
  private RecordLoop recordLoop = null;

  // interaction with other thread to dispatch command received notification(recorder thread has no access to activity and UI)
  private RecordHandler handler;

  /**
   * Required when decoding
   * 
   * @param listener to notify of received data on main thread (uses handler)
   * @param context to get to main thread looper and create handler to notify of the command received arrival
   */
  public MainRecorder(DataListener listener, Context context)
  {
    this.listener = listener;
    this.context = context;
    commandBuffer = new StringBuilder();
    handler = new RecordHandler(this);
  }
  
  /**
   * Takes thresholds from audioParam, which must not be null here.
   */
  public MainRecorder(DataListener listener, Context context,AudioParam audioParam)
  {
    this.listener = listener;
    this.context = context;
    this.vRange = audioParam.v_range;
    this.toleranceTime = audioParam.tolerance_time;
    
    commandBuffer = new StringBuilder();
    
    Log.e("tracer", "recode buffer=" +recordBufferSize);
    // to activate listener on main thread
    handler = new RecordHandler(this);
  }

  static boolean isRecordingDebug()
  {
    return recordingDebug;
  }

  static boolean isFileLogEnabled()
  {
    return fileLogEnabled;
  }

  static boolean isRawDumpEnabled()
  {
    return rawDumpEnabled;
  }

  short getLastLevel()
  {
    return lastLevel;
  }

  /**
   * Take the string data having 1s and 0s and find a frame. Decode bits
   * according to encoding method and then create out string out of bits.
   * 
   * @param dataIn
   */
  private void decodeFrames(String dataIn)
  {
    // ******* works with positive and negative sync mode
    // command mode
    Pattern p = Pattern.compile(searchRegex);
    Matcher m = p.matcher(dataIn);
    if (m.find())
    {
      // extract the frame
      String dataString = startMarker + m.group(1) + endMarker;

      // check start and end markers of each 20-bit frame
      for (int i = 0; i < dataString.length(); i = i + 20)
      {
        String thisFrame = null;
        try
        {
          // A final frame shorter than 20 bits makes substring throw, and the rest of the string
          // is used instead.
          thisFrame = dataString.substring(i, i + 20); // these are manchester
                                                   // coded frames
        }
        catch (IndexOutOfBoundsException e)
        {
          thisFrame = dataString.substring(i, dataString.length());
        }
        String sMarker = null;
        try
        {
          sMarker = thisFrame.substring(0, 2);
        }
        catch (StringIndexOutOfBoundsException e)
        {
          // An empty final frame ends decoding without notifying the listener.
          e.printStackTrace();
          return;
        }
        String eMarker = thisFrame
            .substring(thisFrame.length() - 2, thisFrame.length());

        String trailer = null;
        if (startMarker.equals(sMarker) && endMarker.equals(eMarker))
        {
          trailer = thisFrame.substring(2, thisFrame.length() - 2); // 16
                                                                    // manchester
                                                                    // coded bits
          try
          {
            String h = Util.binaryToHex(Util.manchesterToBin(trailer, bitMode));
            commandBuffer.append(h);
          }
          catch (StringIndexOutOfBoundsException e)
          {
            e.printStackTrace();
          }

        }
      }

      // The listener is notified once per match, even if no frame passed the marker check.
      handler.sendEmptyMessage(0);
      return;
    }
  }

  public void clearCommand()
  {
    commandBuffer.delete(0, commandBuffer.length());
  }

  public String getBitMode()
  {
    return bitMode;
  }

  public String getCommand()
  {
    return commandBuffer.toString().toUpperCase();
  }

  public int getSyncCount()
  {
    return syncCount;
  }
  
  public short getVRange()
  {
    return vRange;
  }
  
  /**
   * With no audioParam, per-model thresholds are used; Nexus 4 keeps the current vRange and only
   * narrows the tolerance.
   */
  public boolean init(AudioParam audioParam)
  {
    
    boolean ok = true;
    
    if(audioParam == null){
      if(Build.MODEL.equalsIgnoreCase("SHV-E270L")
          || Build.MODEL.equalsIgnoreCase("SHV-E270K") 
          || Build.MODEL.equalsIgnoreCase("SHV-E270S") 
          || Build.MODEL.equalsIgnoreCase("Hol-T00")
          || Build.MODEL.equalsIgnoreCase("vivo Y13")
          || Build.MODEL.equalsIgnoreCase("vivo X3t")
          || Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00")
          || Build.MODEL.equalsIgnoreCase("ZTE M901C")
          || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e")
          || Build.MODEL.equalsIgnoreCase("XM50t")
          || Build.MODEL.equalsIgnoreCase("IM-A870L")
          
          || Build.MODEL.equalsIgnoreCase("SM-G900F") 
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
          || Build.MODEL.equalsIgnoreCase("SM-N916L")
          
          ){
          this.vRange = 800;
        }else if(Build.MODEL.equalsIgnoreCase("SM-P605L")  
            || Build.MODEL.equalsIgnoreCase("SHV-E230L")
            || Build.MODEL.equalsIgnoreCase("SM-P600")){
          this.vRange = 3000;
        }else if(Build.MODEL.equalsIgnoreCase("Nexus 4")){
          toleranceTime = 1;
        }else {
          this.vRange = 1500;
        }
    }else{
      this.vRange = audioParam.v_range;
      this.toleranceTime = audioParam.tolerance_time;
    }
    try
    {
      // only use mono chanel to record and save 2X memory
      recorder = new AudioRecord(AudioSource.MIC, 
          MainPlayer.SAMPLE_RATE, 
          AudioFormat.CHANNEL_IN_MONO, 
          AudioFormat.ENCODING_PCM_16BIT, 
          recordBufferSize * 2);
      recordLoop = new RecordLoop(this);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      try
      {
        // If the constructor threw, recorder may still be null; that exception is caught here as
        // well.
        recorder.release();
      }
      catch (Exception e1)
      {
        e1.printStackTrace();
      }
      ok = false;
    }
    return ok;
  }

  public boolean isRecording()
  {
    boolean rcording = false;
    if(recordLoop != null){
    rcording = recordLoop.recordStarted && recordLoop.keepRecording;
    }
    return rcording;
  }

  /**
   * Synchronized because RecordLoop calls it from the recording thread; bits build up until a
   * frame end is seen, then the whole buffer is decoded and cleared.
   */
  public synchronized void pushData(String data)
  {
    if(data.equals("")){
      return;
    }
    pendingBits.append(data);
    
    if(trackingEnabled){
      Log.d(Recorder_TAG, "Data in queue: " + pendingBits.toString());
    }
    
    // During the action named by the first basic command, the sync pattern found decides the bit
    // mode before decoding.
    if(Commands.BASIC_COPMMANDS[0].split(";")[2].equals(CommonLib.currentAction)){
      int syncPosInt = pendingBits.indexOf("10100110011001100101111");
      int endPosInt = pendingBits.indexOf("01011001100110011010000");
      if(syncPosInt != -1){
        setBitMode(SYNC_MODE_POSITIVE);
        decodeFrames(pendingBits.toString());
        // reset
        pendingBits.delete(0, pendingBits.length());
      }else if(endPosInt != -1){
        setBitMode(SYNC_MODE_NEGATIVE);
        decodeFrames(pendingBits.toString());
        // reset
        pendingBits.delete(0, pendingBits.length());
      }
    }else{
      // A frame ends with the end marker and guard bits of the current mode.
      if(pendingBits.indexOf(endMarker + guardBits) != -1){
        decodeFrames(pendingBits.toString());
        // reset
        pendingBits.delete(0, pendingBits.length());
      }
    }
  }

  public void setBitMode(String bit)
  {
    this.bitMode = bit;
    if (SYNC_MODE_POSITIVE.equals(bit))
    {
      startMarker = SYNC_MODE_NEGATIVE; // take reverse
      endMarker = SYNC_MODE_POSITIVE;
      guardBits = "111";
      framePattern = "10(.*?)01111";
      // Cleared here because setSyncCount below rebuilds it for the new mode.
      searchRegex = "";
    }
    if (SYNC_MODE_NEGATIVE.equals(bit))
    {
      startMarker = SYNC_MODE_POSITIVE; // take reverse
      endMarker = SYNC_MODE_NEGATIVE; // take reverse
      guardBits = "000";
      framePattern = "01(.*?)10000";
    }
    setSyncCount(80); // adjust the search pattern
  }

  public void setHalfBitTimein(int ht){
    this.halfBitTime = ht;
  }

  /**
   * Rebuilds the search pattern as count sync pairs in the current mode's order followed by the
   * frame pattern.
   */
  public void setSyncCount(int count)
  {
    StringBuilder effectiveSync = new StringBuilder();
    if (SYNC_MODE_POSITIVE.equals(bitMode))
    {
      for (int i = 0; i < count; i++)
      {
        effectiveSync.append("01");
      }
    }
    if (SYNC_MODE_NEGATIVE.equals(bitMode))
    {
      for (int i = 0; i < count; i++)
      {
        effectiveSync.append("10");
      }
    }
    searchRegex = effectiveSync.append(framePattern).toString();
  }

  public void setTracking(boolean enabled)
  {
    this.trackingEnabled = enabled;
  }

  public void setVRange(short vrange){
    this.vRange = vrange;
  }
  
  public void startRecord()
  {
    if (recordLoop != null)
    {
      new Thread(recordLoop).start();
    }
  }

  /**
   * Only asks the loop to stop; the recorder is released by the loop after its current read
   * returns. Throws if init did not create the loop.
   */
  public void stopRecord()
  {
    this.recordLoop.keepRecording = false;
  }
}
