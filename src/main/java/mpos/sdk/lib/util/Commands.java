/*
 * Command tables and parsing helpers for a terminal protocol carried as hex text. Responses are
 * cut at fixed character offsets to get two-character codes, which the lookup methods match
 * against 'code;message' table entries to produce readable text. Card payloads are split on the
 * A1, A2 and A3 marker pairs, and each part is decoded with Util.hexToASCII. Every member is
 * static, so no instance is needed.
 */
package mpos.sdk.lib.util;

import android.util.Log;

public class Commands {
	/**
	 * Each entry has four ';'-separated fields: request pattern, response pattern, name, and a
	 * two-digit index equal to the entry's array position.
	 */
	public static final String[] BASIC_COPMMANDS = {"AA;AA;Initial;00",
			"1B00022521;1C00NNSW;GetTerminalVersion;01",
			"1B00021011;1CNDNNSW;GetMagCardData;02",
			"1B00022535;1C00NNSW;ICCardStatus;03",
			"1B00022536;1C00NNSW;ICCardPowerOn;04",
			"1B00022537;1C0001001D;ICCardPowerOff;05",
			"1BNDNN2538<DATA>;1CNDNNSW;ICCardAccess;06",
			"1B00024520;1C00NNSW;GetPIN;07",
			"1B0003252DII;1C00NNSW;GetDeviceInfo;08",
			"1BNDNN252E<DATA>;1C0001001D;SetDeviceInfo;09"};
	/**
	 * Each entry has three fields: request pattern, name, and a decimal index equal to the array
	 * position. Entry 0 is an empty placeholder, and RE_EMV_COPMMANDS uses the same layout.
	 */
	public static final String[] EMV_COPMMANDS = {";;00",
			"2B00025530;GetCardInfo;01",
			"2B00025501;TransactionCancel;02",
			"2BNDNN5502<DATA>;TransactionStart;03",
			"2B00035503II;TransactionSelectAid;04",
			"2B00025504;TransactionPinEntry;05",
			"2B00035506CT;TransactionServerConnectivity;06",
			"2BNDNN5507<DATA>;TransactionOnlineProcessResult;07",
			"2B00025520;TransactionLogReset;08",
			"2B00025521;TransactionLogGetCount;09",
			"2B00035522II;TransactionLogGet;10",
			"2BNDNN5532<DATA>;GetTagsFromICCard;11" };
	public static final String[] RE_EMV_COPMMANDS = {";;00",
			"2C00036610;TerminalStatus;01",
			"2CNDNN6630;GetCardInfo;02",
			"2C00NN6611;TransactionRequestDisplay;03",
			"2C00NN6601;TransactionAid;04",
			"2C00026602;TransactionRequestPin;05",
			"2C00026603;TransactionPinEnter;06",
			"2C00026604;TransactionRequestCheckServerConnectivity;07",
			"2C00NN6605;TransactionRequestOnlineProcess;08",
			"2C00036606;TransactionResult;09",
			"2C00NN6607;TransactionBatchData;10",
			"2C00036621;TransactionLogGetCount;11", 
			"2CNDNN6622;TransactionLogGet;12"};
	
	/**
	 * Codes are uppercase and lookups are exact string matches, so callers must pass uppercase
	 * keys, as getResponseIndex does.
	 */
	public static final String[] RESPONSE = {"00;PASS", 
		"01;Command error", 
		"02;Parameter error",
		"03;CRC error", 
		"04;Time out", 
		"05;MagCard not swipe", 
		"06;Passwords not pressed", 
		"0A;Next package",
		"0B;Re-send package",		
		"0C;Entry sleep mode",
		"10;Magnetic data error", 
		"11;Can't found RSA key", 
		"12;Smart card removed", 
		"13;Smart card power on error",
		"14;Smart card APDU error", 
		"15;Smart card power off error", 
		"16;Smart card type not support", 
		"17;Card reader lock", 
		"18;Low Battery",
		"19;Encrypt mode error", 
		"20;Audio decode fail" };
	public static final String[] ICC_STATE_RESPONSE = {"00;Card not insert", 
		"01;Card inserted" };
	/**
	 * The FF entry's message keeps its leading space, so getBatteryStatusResponseMessage returns '
	 * No Battery'.
	 */
	public static final String[] BATTERY_STATE_RESPONSE = {"00;Empty", 
		"01;1/3", "02;2/3", "03;Full",
		"04;Full & Connect USB", 
		"FF; No Battery" };
	// 表示終端機現在的狀態
	public static final String[] TERMINAL_STATE_RESPONSE = {"00;Success", 
		"01;Battery low", "02;Not support command", "03;Parameter error", 
		"04;Crc error", "05;Time out", "06;Entry sleep mode"};
	// 顯示裝置操作結果
	public static final String[] RESULT_RESPONSE = {"00;Offline approved", 
		"01;Offline decline", 
		"02;Online approved", 
		"03;Unable go online approved", 
		"04;Unable go online decline", 
		"05;Terminated", 
		"06;Not accepted", 
		"07;CAPK fail", 
		"08;Not IC card",
		"09;Select APP fail", 
		"0A;Device fail" };
	// 顯示裝置應顯示的內容
	public static final String[] DISPLAY_RESPONSE = {"00;Clear", 
		"01;Please insert card or swipe", 
		"02;Please use IC card to transaction",
		"03;IC card error please swipe", 
		"04;Card error", 
		"05;Please wait", 
		"06;Processing",
		"07;Try again", 
		"08;Call your bank", 
		"09;Processing error", 
		"0A;Remove card",
		"0B;Last pin try" };
	
	/**
	 * Log tag for splitCardInfodData and getCRCErrorMessage.
	 */
	public static final String Commands_TAG = "Commands";
	
	/* 終端機已經準備好，可以接受下一個指令	*/
	public static final String COMMAND_PLEASE_SEND_NEXT = "1B0003252600";
	/* SDK回傳給終端機，代表已經可以進行下一次接收	*/
	public static final String RESPONSE_CAN_SEND_NEXT = "1C00010A17";
	
	
	/**
	 * Formats each byte as two lowercase hex digits, with a comma after every fourth byte and a
	 * space after the others, so bytes 01 to 05 give '01 02 03 04,05 '.
	 */
	public static void LogCommand(byte[] bytes) {
		StringBuffer buffer = new StringBuffer();
		byte hex;
        for (int i = 0; i < bytes.length; i++) {
        	hex  = bytes[i];
        	buffer.append(String.format("%02x", hex));
            if ((i + 1) % 4 == 0)
            	buffer.append(",");
            else
            	buffer.append(" ");
        }
	}
	
	/**
	 * Compares two-character windows starting at beginIndex and stepping by two, so only pairs
	 * aligned with beginIndex can match, and returns -1 once fewer than two characters remain.
	 * Searching for A2 from offset 2 in A1414243A2 checks 41, 42 and 43 and returns 8. Each step
	 * adds a recursion frame.
	 */
	private static int indexOfHexPair( String source, String pattern, int beginIndex ) {

		if (beginIndex < source.length() && (beginIndex + 1) < source.length()) {		
			String sourceMatch = source.substring( beginIndex, beginIndex + 2 );
			
			if (sourceMatch.equals( pattern ))
				return beginIndex;			
		} else
			return -1;
		
		return indexOfHexPair( source, pattern, beginIndex + 2 );		
	}	
	/**
	 * Returns null unless all three markers are found in order; otherwise slot 0 holds the raw
	 * input and slots 1 to 3 hold the three track results.
	 */
	public static String[] splitMagneticCardData( String magneticCardData ) {
		/*
		Tracks are delimited by the markers A1, A2 and A3.
		F5 marks an empty track, F1 to F4 a track read error.
		*/
		
		String[] result = new String[4];
		String txtTracks = magneticCardData;
		result[0] = magneticCardData;		
		
		String txtTrack1, txtTrack2, txtTrack3;
		int indexA1, indexA2, indexA3;
		
		// Lowercase a1 also fails this check.
		if (!txtTracks.startsWith( "A1" )) {
			return null;
		}
		
		int position = 2;
		// A3 is searched only after A2, and both only on pair boundaries, so an aligned data pair
		// equal to a marker ends the track there.
		indexA2 = indexOfHexPair( txtTracks, "A2", position );
		
		if (indexA2 < 0) {
			return null;
		}
		
		position = indexA2;
		position += 2;
		indexA3 = indexOfHexPair( txtTracks, "A3", position );
		
		if (indexA3 < 0) {
			return null;
		}
		
		// For A1F5A23132A3F3, A2 is at 4 and A3 at 10, which gives track 1 F5, track 2 3132 and
		// track 3 F3.
		indexA1 = 0;
		txtTrack1 = txtTracks.substring( indexA1 + 2, indexA2 );		// skip A1
		txtTrack2 = txtTracks.substring( indexA2 + 2, indexA3 );		// skip A2
		txtTrack3 = txtTracks.substring( indexA3 + 2 );					// skip A3
		
		
		// The example gives T1 Empty, the decoded track 2 and T3 Error. These checks are
		// case-sensitive, so f5 is decoded instead of being treated as empty.
		if (txtTrack1.equals( "" ) || txtTrack1.equals( "F5" ))
			result[1] = "T1 Empty";		
		else if (txtTrack1.equals( "F1" ) || txtTrack1.equals( "F2" ) || txtTrack1.equals( "F3" ) || txtTrack1.equals( "F4" )) {
			result[1] = "T1 Error";
		} else
			result[1] = Util.hexToASCII( txtTrack1 );
		
		
		if (txtTrack2.equals( "" ) || txtTrack2.equals( "F5" ))
			result[2] = "T2 Empty";		
		else if (txtTrack2.equals( "F1" ) || txtTrack2.equals( "F2" ) || txtTrack2.equals( "F3" ) || txtTrack2.equals( "F4" )) {
			result[2] = "T2 Error";
		} else
			result[2] = Util.hexToASCII( txtTrack2 );
		
		
		if (txtTrack3.equals( "" ) || txtTrack3.equals( "F5" ))
			result[3] = "T3 Empty";		
		else if (txtTrack3.equals( "F1" ) || txtTrack3.equals( "F2" ) || txtTrack3.equals( "F3" ) || txtTrack3.equals( "F4" )) {
			result[3] = "T3 Error";
		} else
			result[3] = Util.hexToASCII( txtTrack3 );
		
		return result;
	}	
	
	
	/**
	 * Uses the same marker scan as splitMagneticCardData for holder name, PAN and expiry. It
	 * returns null on a missing marker; otherwise slot 0 is the raw input and slots 1 to 3 are the
	 * decoded fields or their NO placeholders.
	 */
	public static String[] splitCardInfodData(String resultCommand) {
		
		String[] result = new String[4];
				
		result[0] = resultCommand;
		
		// A1 <Holder Name> A2 <PAN> A3 <Expired Date>
		if (!resultCommand.startsWith( "A1" )) {
			Log.e( Commands_TAG, "no find split A1!!" );
			return null;

		} else {

			int indexA1 = 0;
			int indexA2 = -1;
			int indexA3;
			int position = 2;

			indexA2 = indexOfHexPair( resultCommand, "A2", position );

			Log.v( Commands_TAG, "A2 index=" + indexA2 );

			// When A2 is missing, this search starts from offset 1; its result is discarded by the
			// check below, which returns null.
			position = indexA2;
			position += 2;
			indexA3 = indexOfHexPair( resultCommand, "A3", position );
			Log.v( Commands_TAG, "A3 index=" + indexA3 );

			if (indexA2 < 0 || indexA3 < 0) {
				Log.e( Commands_TAG, "no find split A2/A3!!" );
				return null;
			}

			String txtHolderName = Util.hexToASCII( resultCommand.substring(
					indexA1 + 2, indexA2 ) );
			String txtPAN = Util.hexToASCII( resultCommand.substring(
					indexA2 + 2, indexA3 ) );
			String txtExpiredDate = Util.hexToASCII(
					resultCommand.substring( indexA3 + 2 ) );

			if (txtHolderName.equals( "" ))
				result[1] = "NO Holder Name";
			else
				result[1] = txtHolderName;

			if (txtPAN.equals( "" ))
				result[2] = "NO PAN";
			else
				result[2] = txtPAN;

			// Empty decoded text gets the placeholder; otherwise the first two characters go
			// before '/' and the rest after it, so ABCD becomes AB/CD.
			if (txtExpiredDate.equals( "" )) {
				result[3] = "NO Expired Date";
			} else {
				String MM = txtExpiredDate.substring( 0, 2 );
				String YY = txtExpiredDate.substring( 2, txtExpiredDate.length() );

				result[3] = MM + "/" + YY;
			}

			return result;
		}
	}
	
	/**
	 * Drops the first 8 and last 2 characters, so a 14-character response yields offsets 8 to 11.
	 * A response of under 10 characters throws StringIndexOutOfBoundsException.
	 */
	public static String getDataParameters(String response) {
		return response.substring(8, response.length() - 2);
	}
	/**
	 * Applies the same trim with a 10-character head, so the response needs at least 12
	 * characters.
	 */
	public static String getEMVModeDataParameters(String response) {
		return response.substring(10, response.length() - 2);
	}
	/**
	 * Reads offsets 6 and 7 and uppercases them to match table codes, so xxxxxx0a gives 0A.
	 */
	public static String getResponseIndex(String response) {
		return response.substring(6, 8).toUpperCase().trim();
	}
	public static String getResponseIndex2(String response) {
		return response.substring(10, 12).toUpperCase().trim();
	}
	public static String getResponseICCIndex(String response) {
		return response.substring(8, 10).toUpperCase().trim();
	}
	/**
	 * Scans RESPONSE in order and returns the message of the first matching code, or an empty
	 * string when none matches: 0A gives 'Next package' but 0a gives ''. An entry without a
	 * message field falls back to entry 1's message. The getters below follow the same pattern on
	 * their own tables.
	 */
	public static String getResponseMessage(String index) {
		String message = "";
		try {
			for (int i = 0; i < RESPONSE.length; i++) {
				String[] response = RESPONSE[i].split(";");
				if (response[0].equals(index)) {
					message = response[1];
					break;
				}
			}
		} catch (IndexOutOfBoundsException e) {
			message = RESPONSE[1].split(";")[1];
		}
		return message;
	}

	/**
	 * ICC_STATE_RESPONSE lookup, so 01 gives 'Card inserted'.
	 */
	public static String getICCStatusResponseMessage(String index) {
		String message = "";
		try {
			for (int i = 0; i < ICC_STATE_RESPONSE.length; i++) {
				String[] response = ICC_STATE_RESPONSE[i].split(";");
				if (response[0].equals(index)) {
					message = response[1];
					break;
				}
			}
		} catch (IndexOutOfBoundsException e) {
			message = ICC_STATE_RESPONSE[1].split(";")[1];
		}
		return message;
	}
	/**
	 * BATTERY_STATE_RESPONSE lookup, so 03 gives 'Full'.
	 */
	public static String getBatteryStatusResponseMessage(String index) {
		String message = "";
		try {
			for (int i = 0; i < BATTERY_STATE_RESPONSE.length; i++) {
				String[] response = BATTERY_STATE_RESPONSE[i].split(";");
				if (response[0].equals(index)) {
					message = response[1];
					break;
				}
			}
		} catch (IndexOutOfBoundsException e) {
			message = BATTERY_STATE_RESPONSE[1].split(";")[1];
		}
		return message;
	}
	/**
	 * Looks codes up in TERMINAL_STATE_RESPONSE, so 05 gives 'Time out'.
	 */
	public static String getErrorCodeResponseMessage(String index) {
		String message = "";
		try {
			for (int i = 0; i < TERMINAL_STATE_RESPONSE.length; i++) {
				String[] response = TERMINAL_STATE_RESPONSE[i].split(";");
				if (response[0].equals(index)) {
					message = response[1];
					break;
				}
			}
		} catch (IndexOutOfBoundsException e) {
			message = TERMINAL_STATE_RESPONSE[1].split(";")[1];
		}
		return message;
	}
	/**
	 * DISPLAY_RESPONSE lookup, so 0A gives 'Remove card'.
	 */
	public static String getDisplayResponseMessage(String index) {
		String message = "";
		try {
			for (int i = 0; i < DISPLAY_RESPONSE.length; i++) {
				String[] response = DISPLAY_RESPONSE[i].split(";");
				if (response[0].equals(index)) {
					message = response[1];
					break;
				}
			}
		} catch (IndexOutOfBoundsException e) {
			message = DISPLAY_RESPONSE[1].split(";")[1];
		}
		return message;
	}
	/**
	 * RESULT_RESPONSE lookup, so 02 gives 'Online approved'.
	 */
	public static String getResultResponseMessage(String index) {
		String message = "";
		try {
			for (int i = 0; i < RESULT_RESPONSE.length; i++) {
				String[] response = RESULT_RESPONSE[i].split(";");
				if (response[0].equals(index)) {
					message = response[1];
					break;
				}
			}
		} catch (IndexOutOfBoundsException e) {
			message = RESULT_RESPONSE[1].split(";")[1];
		}
		return message;
	}
	/**
	 * Logs at error level, then returns the message of RESPONSE entry 3, 'CRC error'.
	 */
	public static String getCRCErrorMessage() {
		Log.e(Commands_TAG, "CRC Error!!!!");
		return RESPONSE[3].split(";")[1];
	}
	public static String getReceiveLengthErrorMessage() {
		
		return "Receiver length error";
	}
}
