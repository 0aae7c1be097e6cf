/*
 * Turns the reader's hex-text replies into CommandListener callbacks. Subclasses supply the
 * received text through getCommand and clear it through clearCommand; onDataReceived, the
 * DataListener hook, waits for the header and the whole package, checks the CRC, then picks a
 * callback from the result code, the command ID and the static currentAction set before a command
 * is sent. Multi-package replies are either collected in dataBuffer across calls or driven on
 * through NextListener.onBoardReadyReceiveNext. Handled replies end with clearAll, which empties
 * dataBuffer and the subclass's received text together.
 */
package mpos.sdk.lib;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;

import mpos.sdk.lib.interfaces.CommandListener;
import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.interfaces.NextListener;
import mpos.sdk.lib.util.Commands;
import mpos.sdk.lib.util.Util;

/**
 * Subclasses own the transport: they fill the text behind getCommand, implement the cmd methods,
 * and through isStreamMode decide whether a short package is waited on or reported.
 */
public abstract class CommonLib implements DataListener{
	public static final String CommonLib_TAG = "CommonLib";
	/**
	 * Static, so one value is shared by every instance; the parser compares it with names taken
	 * from the Commands tables and with literal strings, so the value set must match one of them
	 * exactly.
	 */
	public static String currentAction = "";
	public static File fpath;
	public Context context = null;
	// read 
	private StringBuilder dataBuffer = new StringBuilder();
	/**
	 * While null, onDataReceived ignores all incoming data and leaves the buffers untouched.
	 */
	public CommandListener cmdCall = null;
	/**
	 * Called without a null check whenever a reply says more packages are pending, so it must be
	 * set before any multi-package exchange.
	 */
	private NextListener nextListener = null;
	
	public CommonLib()
	{
	}


	

	/**
	 * Returns the hex text received so far; onDataReceived reads the result code at characters
	 * 0–1, the length at 4–5 and the command ID at 6–9.
	 */
	public abstract String getCommand();
	public static String getLibraryVersion()
	{
		return "MPos_Lib_V1.4";

	}

	/**
	 * Clears both buffers, so the next reply starts from an empty string with no earlier package
	 * data in front of it.
	 */
	public void clearAll()
	{

		dataBuffer.delete(0, dataBuffer.length());

		clearCommand();
	}

	/**
	 * Clears only the subclass's received text, leaving dataBuffer intact.
	 */
	public abstract void clearCommand();
	/*
	 * Set current Action
	 */
	public void setCurrentAction(String command){
		// Writes the shared static field, so the latest call on any instance decides how the next
		// reply is read.
		CommonLib.currentAction = command;
	}

	// get the command
	public abstract void cmdGetDeviceInfo(int command_id);
	// set the command
	public abstract void cmdSetDeviceInfo(int command_id, String data);
	public abstract void cmdGetMagCardData();
	public abstract void cmdICCardStatus();
	public abstract void cmdICCardPowerOn();
	public abstract void cmdICCardAccess(String command);
	public abstract void cmdICCardPowerOff();
	public abstract void cmdGetTerminalVersion();
	public abstract void cmdGetPIN();
	public abstract void cmdGetCardInfo();
	// emv
	public abstract void cmdTransactionStart(int idleTime,boolean needCheckPin,int operationType,long expectedAmount, long otherAmount, String currencyCode, String date );
	public abstract void cmdTransactionCancel();
	public abstract void cmdTransactionPinEntry();
	public abstract void cmdTransactionSelectAid(int listSize);
	public abstract void cmdTransactionServerConnectivity(boolean result);
	public abstract void cmdTransactionOnlineProcessResult(String remainData);
	public abstract void cmdTransactionLogGetCount();
	public abstract void cmdTransactionLogGet(int logIndex);
	public abstract void cmdTransactionLogReset();
	/**
	 * When true an incomplete package is left in place to await more data; when false it is
	 * reported as a length error and dropped.
	 */
	public abstract boolean isStreamMode();
	/**
	 * Called each time data arrives; with fewer than six characters nothing happens and the text
	 * is kept for the next call.
	 */
	@Override
	public void onDataReceived()
	{
		int headerPlusApduLength;
		String tempCmd;
		String ResultCommand;
		String cmdRecvtWithoutHeadInfo;
		if(cmdCall != null)
		{
			tempCmd = getCommand();
			String termianlResponseMessage;
			String CommandID;
			String[] cardInfo;

			if(tempCmd.length() >= 6) // full header received, check pacakge
			{
				// Needed length is 8 characters plus two per byte counted by the field at
				// characters 4–5, read by Util.hexToInt; a field read as 5 gives 8 + 10 = 18
				// characters.
				headerPlusApduLength = 8 + (Util.hexToInt(tempCmd.substring(4, 6))<<1);

				// A minimum only: text longer than the computed length still counts as a full
				// package.
				if(tempCmd.length()>=headerPlusApduLength) // full package Received
				{
					if(Util.isCRCCorrect(tempCmd))
					{
						// Each RE_EMV_COPMMANDS entry holds a sample reply before its first ';',
						// so characters 6–9 of that sample are the ID matched against characters
						// 6–9 here.
						ResultCommand = tempCmd.substring(0,2);
						CommandID = tempCmd.substring(6,10);
						if(ResultCommand.equals("2C")) // EMV mode response
						{
							// Table entries 1 to 12 are tested in turn; a 2C reply whose ID
							// matches none of them is left in the buffers.
							if(CommandID.equals(Commands.RE_EMV_COPMMANDS[1].split(";")[0].substring(6,10)))
							{
								termianlResponseMessage= Commands.getResponseIndex2(tempCmd);
								cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getErrorCodeResponseMessage(termianlResponseMessage));
								clearAll();
							}
							else if(CommandID.equals(Commands.RE_EMV_COPMMANDS[2].split(";")[0].substring(6,10)))
							{
								// splitCardInfodData must return at least four fields, passed in
								// order to onGetCardInfo.
								cardInfo = Commands.splitCardInfodData(Commands.getEMVModeDataParameters(tempCmd));

								cmdCall.onGetCardInfo(cardInfo[0], cardInfo[1],cardInfo[2],cardInfo[3]);
								clearAll();
							}
							else if(CommandID.equals(Commands.RE_EMV_COPMMANDS[3].split(";")[0].substring(6,10)))
							{
								termianlResponseMessage=Commands.getResponseIndex2(tempCmd);
								cmdCall.onTransactionRequestDisplay(Util.hexToInt(termianlResponseMessage), Commands.getDisplayResponseMessage(termianlResponseMessage));
								clearAll();
							}
							else if(CommandID.equals(Commands.RE_EMV_COPMMANDS[4].split(";")[0].substring(6,10)))
							{
								// Replaces every separator byte FF with ';' once the data is decoded,
								// so the AID list can be split on ';' below.
								cmdRecvtWithoutHeadInfo = Commands.getEMVModeDataParameters(tempCmd);
								ResultCommand = Util.hexToASCII(cmdRecvtWithoutHeadInfo).replace((char) 0xFF, ';');


								// String.split drops trailing empty fields, so decoded text "A;B;"
								// yields the two entries A and B.
								cardInfo = ResultCommand.split(";");
								cmdCall.onTransactionAid(cardInfo);
								clearAll();
							} // pin entry request
							else if(CommandID.equals(Commands.RE_EMV_COPMMANDS[5].split(";")[0].substring(6,10)))
							{

								cmdCall.onTransactionRequestPin();
								clearAll();
							}
							else if(CommandID.equals(Commands.RE_EMV_COPMMANDS[6].split(";")[0].substring(6,10)))
							{

								cmdCall.onTransactionPinEnter();
								clearAll();
							}
							else if(CommandID.equals(Commands.RE_EMV_COPMMANDS[7].split(";")[0].substring(6,10)))
							{
								cmdCall.onTransactionRequestCheckServerConnectivity();
								clearAll();
							}

							else if(CommandID.equals(Commands.RE_EMV_COPMMANDS[8].split(";")[0].substring(6,10)))
							{

								// The EMV data parameters go to the listener still hex-encoded, as
								// do the batch and log data below.
								cmdCall.onTransactionRequestOnlineProcess(Commands.getEMVModeDataParameters(tempCmd));

								clearAll();
							}
							else if(CommandID.equals(Commands.RE_EMV_COPMMANDS[9].split(";")[0].substring(6,10)))
							{

								termianlResponseMessage=Commands.getResponseIndex2(tempCmd);
								cmdCall.onTransactionResult(Util.hexToInt(termianlResponseMessage), Commands.getResultResponseMessage(termianlResponseMessage));
								clearAll();
							}
							else if(CommandID.equals(Commands.RE_EMV_COPMMANDS[10].split(";")[0].substring(6,10)))
							{

								cmdCall.onTransactionBatchData(Commands.getEMVModeDataParameters(tempCmd));
								clearAll();
							}

							else if(CommandID.equals(Commands.RE_EMV_COPMMANDS[11].split(";")[0].substring(6,10)))
							{

								// The log count is the data parameters read as one number by
								// Util.hexToInt.
								int transactionLogCount = Util.hexToInt(Commands.getEMVModeDataParameters(tempCmd));

								cmdCall.onTransactionLogGetCount(transactionLogCount);
								clearAll();
							}
							else if(CommandID.equals(Commands.RE_EMV_COPMMANDS[12].split(";")[0].substring(6,10)))
							{

								cmdCall.onTransactionLogGet(Commands.getEMVModeDataParameters(tempCmd));
								clearAll();
							}



						}
						// emv command sent responsed
						else if(Commands.EMV_COPMMANDS[7].split(";")[1].equals(currentAction))
						{
							// For this action and the next, any reply that is not 2C lands here
							// before the 1C check and is read with getResponseIndex instead of
							// getResponseIndex2; a reply that matches neither these actions nor 1C
							// is left in the buffers.
							termianlResponseMessage=Commands.getResponseIndex(tempCmd);
							if(Util.haveNextPackageToSend(tempCmd)) // more packages pending
							{
								// A 500 ms pause comes before asking for the next package.
								SystemClock.sleep(500);
								nextListener.onBoardReadyReceiveNext();
								clearAll();
							}
							else // package finished
							{
								cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
								clearAll();
								clearCommand();
							}
						}
						else if(Commands.EMV_COPMMANDS[11].split(";")[1].equals(currentAction))
						{
							// Same sequence as the branch above, for EMV_COPMMANDS entry 11.
							termianlResponseMessage=Commands.getResponseIndex(tempCmd);
							if(Util.haveNextPackageToSend(tempCmd)) // more packages pending
							{
								SystemClock.sleep(500);
								nextListener.onBoardReadyReceiveNext();
								clearAll();
							}
							else // package finished
							{
								cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
								clearAll();
								clearCommand();
							}
						}
						else
						{
							// basic command sent responsed
							if(ResultCommand.equals("1C")) // is the Board ready message
							{
								// Every branch below uses this status: 00 leads to the data
								// callback and any other value to onTerminalStatus; if
								// currentAction matches no branch, the reply stays in the buffers.
								termianlResponseMessage=Commands.getResponseIndex(tempCmd); 
								// if response the ready hex, check the current action
								if(termianlResponseMessage.equals("18"))
								{
									// Checked before the action, so status 18 is reported the same
									// way whatever command is running.
									cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
									clearAll();
								}
								// get terminal version
								else if(Commands.BASIC_COPMMANDS[1].split(";")[2].equals(currentAction))						
								{
									if(termianlResponseMessage.equals("00"))
									{
										// The version data parameters are decoded to ASCII text
										// before delivery.
										cmdCall.onGetTerminalVersion(Util.hexToASCII(Commands.getDataParameters(tempCmd)));
										clearAll();
									}
									else // other state
									{
										cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
										clearAll();
									}
								}
								// get magnetic stripe information
								else if(Commands.BASIC_COPMMANDS[2].split(";")[2].equals(currentAction))						
								{
									if(Util.haveNextPackageToSend(tempCmd)) // more packages pending
									{
										// Unlike the IC access and EMV paths, no pause precedes
										// this request.
										nextListener.onBoardReadyReceiveNext();
										clearAll();
									}
									else if(Util.isPackageFinished(tempCmd)) // if last package
									{
										// The last package's data is appended first, so the split
										// sees the whole stream in arrival order.
										dataBuffer.append(Commands.getDataParameters(tempCmd)); 

										if(termianlResponseMessage.equals("00"))
										{
											// splitMagneticCardData must return at least four
											// fields for the callback.
											cardInfo=Commands.splitMagneticCardData(dataBuffer.toString());
											cmdCall.onGetMagCardData(cardInfo[0], cardInfo[1],cardInfo[2],cardInfo[3]);
											clearAll();
										}
										else // other state
										{
											cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
											clearAll();
										}
									}
									else // package not finished, continue fetch
									{
										// Dropping only the received text keeps dataBuffer, so the
										// next package appends behind this one; clearAll here
										// would lose the earlier parts.
										dataBuffer.append(Commands.getDataParameters(tempCmd)); 	// save received data
										clearCommand(); // clear commmand, continue fetch
									}	
								}
								// get ic card state
								else if(Commands.BASIC_COPMMANDS[3].split(";")[2].equals(currentAction))						
								{
									if(termianlResponseMessage.equals("00"))
									{
										// The data parameters are used twice: once as a number and
										// once mapped to a status text.
										cmdCall.onICCardStatus(Util.hexToInt(Commands.getDataParameters(tempCmd)), Commands.getICCStatusResponseMessage(Commands.getDataParameters(tempCmd)));
										clearAll();
									}
									else // other state
									{
										cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
										clearAll();
									}

								}
								// IC Card power on
								else if(Commands.BASIC_COPMMANDS[4].split(";")[2].equals(currentAction))						
								{
									if(termianlResponseMessage.equals("00"))
									{
										// The power-on data parameters are passed through still
										// hex-encoded.
										cmdCall.onICCardPowerOn( Commands.getDataParameters(tempCmd));
										clearAll();
									}
									else // other state
									{
										cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
										clearAll();
									}
								}
								// IC Card power off
								else if(Commands.BASIC_COPMMANDS[5].split(";")[2].equals(currentAction))						
								{
									// No 00 check: the status is reported whatever it is.
									cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
									clearAll();
								}
								// IC Card access
								else if(Commands.BASIC_COPMMANDS[6].split(";")[2].equals(currentAction))						
								{
									// Same 500 ms pause and next-package request as the EMV paths,
									// so the remaining command data can be sent.
									if(Util.haveNextPackageToSend(tempCmd)) // more packages pending
									{
										SystemClock.sleep(500); 
										nextListener.onBoardReadyReceiveNext();// continue to send the reset of Total Command Data
										clearAll();
									}
									else if(Util.isPackageFinished(tempCmd)) // if last package
									{
										dataBuffer.append(Commands.getDataParameters(tempCmd));

										if(termianlResponseMessage.equals("00"))
										{
											cmdCall.onICCardAccess(dataBuffer.toString());
											clearAll();
										}
										else // other state
										{
											cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
										}
										// Runs on both outcomes, so after a non-00 status on the
										// last package the collected data is discarded without an
										// onICCardAccess call.
										clearAll();
									}
									else // package not finished, continue fetch
									{ 
										dataBuffer.append(Commands.getDataParameters(tempCmd)); 
										clearCommand(); // clear commmand, continue fetch
										// A non-00 status on an intermediate package is reported
										// while collection goes on, so onTerminalStatus can fire
										// before the final onICCardAccess.
										if(!termianlResponseMessage.equals("00")) // other state
										{
											cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
										}
									}


								}
								// get the pin entry
								else if(Commands.BASIC_COPMMANDS[7].split(";")[2].equals(currentAction))						
								{
									if(termianlResponseMessage.equals("00"))
									{
										// The PIN data parameters are passed through unchanged.
										cmdCall.onGetPIN(Commands.getDataParameters(tempCmd));
										clearAll();
									}
									else // other state
									{
										cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
										clearAll();
									}
								}
								// Device information
								else if("SerialNumber".equals(currentAction))						
								{
									// These three device-info branches match literal names, so the
									// action set for those commands must be exactly these strings.
									if(termianlResponseMessage.equals("00"))
									{
										cmdCall.onGetDeviceSN(Commands.getDataParameters(tempCmd));
										clearAll();
									}
									else // other state
									{
										cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
										clearAll();
									}
								}
								// Device information
								else if("BatteryLevel".equals(currentAction))						
								{
									if(termianlResponseMessage.equals("00"))
									{
										// The battery value is passed both as a number and mapped
										// to a status text.
										cmdCall.onGetDeviceBattery(Util.hexToInt(Commands.getDataParameters(tempCmd)), Commands.getBatteryStatusResponseMessage(Commands.getDataParameters(tempCmd)));
										clearAll();
									}
									else // other state
									{
										cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
										clearAll();
									}
								}
								// Device information
								else if("SleepTimer".equals(currentAction))						
								{
									if(termianlResponseMessage.equals("00"))
									{
										// The sleep time is the data parameters read as one
										// number.
										cmdCall.onGetDeviceSleepTime(Util.hexToInt(Commands.getDataParameters(tempCmd)));
										clearAll();
									}
									else // other state
									{
										cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
										clearAll();
									}
								}
								// stop read IC Card
								else if(Commands.BASIC_COPMMANDS[9].split(";")[2].equals(currentAction))						
								{
									// As with power off, the status is reported whatever it is.
									cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
									clearAll();
								}
								// emv command responses
								else if(Commands.EMV_COPMMANDS[1].split(";")[1].equals(currentAction))
								{
									// Each of these EMV actions only needs its acknowledgment,
									// which goes to onTerminalStatus.
									cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
									clearAll();
								}
								else if(Commands.EMV_COPMMANDS[2].split(";")[1].equals(currentAction))
								{
									cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
									clearAll();
								}
								else if(Commands.EMV_COPMMANDS[3].split(";")[1].equals(currentAction))
								{
									cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
									clearAll();
								}
								else if(Commands.EMV_COPMMANDS[4].split(";")[1].equals(currentAction))
								{
									cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
									clearAll();
								}
								else if(Commands.EMV_COPMMANDS[5].split(";")[1].equals(currentAction))
								{
									cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
									clearAll();
								}
								else if(Commands.EMV_COPMMANDS[6].split(";")[1].equals(currentAction))
								{
									cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
									clearAll();
								}
								else if(Commands.EMV_COPMMANDS[7].split(";")[1].equals(currentAction))
								{
									cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
									clearAll();
								}
								else if(Commands.EMV_COPMMANDS[8].split(";")[1].equals(currentAction))
								{
									cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
									clearAll();
								}
								else if(Commands.EMV_COPMMANDS[9].split(";")[1].equals(currentAction))
								{
									cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
									clearAll();
								}
								else if(Commands.EMV_COPMMANDS[10].split(";")[1].equals(currentAction))
								{
									cmdCall.onTerminalStatus(Util.hexToInt(termianlResponseMessage), Commands.getResponseMessage(termianlResponseMessage));
									clearAll();
								}
							}
						}

					}
					else // a bad checksum is reported and dropped, so the next reply is read
					{
						cmdCall.onTerminalStatus(3, Commands.getResponseMessage("03"));
						clearAll();
					}
				}
				else // package not fully received, stop emv or continue to receive
				{
					if(!isStreamMode())
					{
						// Clearing discards the partial package, so the next call starts from
						// whatever arrives after it.
						cmdCall.onTerminalStatus(-128, Commands.getReceiveLengthErrorMessage());
						clearAll();
					}
				}

			}

		}
	}
	public void setNextListener( NextListener nextListener)
	{
		this.nextListener = nextListener;
	}
	public void setCommandListener(CommandListener cmdCall)
	{
		this.cmdCall = cmdCall;
	}


}
