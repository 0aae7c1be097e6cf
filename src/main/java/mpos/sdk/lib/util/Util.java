/*
 * Converts between hex strings, binary strings, byte arrays and numbers; builds hex command
 * strings with length fields and one-byte checks; and turns bit strings into Manchester pairs and
 * square-wave sample buffers. Every method is static and stateless, and the class fields are
 * constants only. Commands are hex text where two characters make one byte. getCommandCRC and
 * isCRCCorrect use the same XOR check from opposite sides. The Manchester helpers can be chained:
 * toBinary or manchesterEncodeToString give a bit string, binToManchester and
 * addManchesterSyncCode produce and frame pair strings, and a wrapToShortSquareWave method expands
 * each character into samples.
 */
package mpos.sdk.lib.util;

import android.util.Log;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	public static final String Util_TAG = "Util";
	/**
	 * Alternating preamble that addManchesterSyncCode puts before the framed groups; read as "01"
	 * pairs, manchesterToBin with sub "01" would turn it into a run of zeros.
	 */
	public static final String MANCHESTER_SYNC = "01010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101";
	/**
	 * binToManchester encodes a '0' bit as this pair and a '1' bit as MANCHESTER_1, so each pair
	 * always holds one transition.
	 */
	public static final String MANCHESTER_0 = "01";
	public static final String MANCHESTER_1 = "10";
	/**
	 * Each framed group of up to 16 characters starts with this marker and ends with
	 * MANCHESTER_BIT_END; the two markers have the same text as MANCHESTER_1 and MANCHESTER_0.
	 */
	public static final String MANCHESTER_BIT_START = "10";
	public static final String MANCHESTER_BIT_END = "01";
	/**
	 * As signed bytes these are 127 and -128, the two extremes of an 8-bit signed sample.
	 */
	public static final byte MANCHESTER_HIGH = (byte) 0x7F;
	public static final byte MANCHESTER_LOW = (byte) 0x80;
	
	
	/**
	 * Swaps the two bytes of a four-character hex value, e.g. "1234" becomes "3412"; any other
	 * length returns null.
	 */
	public static String ReverseShorthex(String orignal) {
		if (orignal.length() != 4) {
			return null;
		}
		return orignal.substring(2, 4) + orignal.substring(0, 2);
	}

	/**
	 * Gives the byte count of a hex string (two characters per byte) as uppercase hex, padded to
	 * at least four characters and an even length. "AABBCC" gives 3, "3", "003", then "0003"; 300
	 * bytes give "12C" and then "012C".
	 */
	public static String StringForLen(String sTem){
		String len = "";
		// A null argument lands in the catch and leaves len empty, which the padding below turns
		// into "00".
		try {
			len = Integer.toHexString(sTem.length()/2).toUpperCase();
		} catch (Exception e) {

		}
		
		if (len.length() < 3) {
			len = "00" + len;
			if (len.length() % 2 != 0) {
				len = "0" + len;
			}
		} else {
			if (len.length() % 2 != 0) {
				len = "0" + len;
			}
		}
		
		return len;
	}
	
	
	/**
	 * Wraps each 16-character slice of the input in the start and end markers, then the leftover
	 * slice the same way. A 20-character input gives the preamble, one 16-character group and one
	 * 4-character group, each as "10"+bits+"01", then the trailing run. An empty input gives only
	 * the preamble and the trailing run.
	 */
	public static String addManchesterSyncCode(String binary) {
		StringBuilder builder = new StringBuilder();
		builder.append(MANCHESTER_SYNC);
		for(int i = 0; i < binary.length() / 16; i++) {
			builder.append(MANCHESTER_BIT_START);
			builder.append(binary.substring( i * 16 ,  (i * 16 + 16)));
			builder.append(MANCHESTER_BIT_END);
		}
		// The remainder is taken from the end of the string, which is the same slice the loop
		// stopped at, since the loop covers the first length/16*16 characters.
		int remainder = binary.length() % 16;
		
		if(remainder != 0) {
			builder.append(MANCHESTER_BIT_START);
			builder.append(binary.substring( binary.length() - remainder , binary.length()));
			builder.append(MANCHESTER_BIT_END);
		}
		builder.append("0101010101010101");//collection sync insert two bytes "0101010101010101" appearing in the end
		return builder.toString();
	}
	
	
	/**
	 * Reads each four bytes as one little-endian int; {1,0,0,0} gives 1. Trailing bytes beyond a
	 * multiple of four are left out, because the int view holds only length/4 values.
	 */
	public static int[] array2ByteToInt(byte[] data) {

		IntBuffer intBuf =
			ByteBuffer.wrap(data)
			.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
			int[] array = new int[intBuf.remaining()];
			intBuf.get(array);
			return array;
	}
	/**
	 * Appends each character's code in lowercase hex without padding, so "A" gives "41" but a
	 * character below 0x10 gives one digit. It returns the same text as convertStringToHex.
	 */
	public static String asciiToHex(String ascii)
	{
		StringBuilder hex = new StringBuilder();
		for(int i=0; i<ascii.length(); i++)
		{
			char c = ascii.charAt(i);
			hex.append(Integer.toHexString(c));
		}
		return hex.toString();
	}
	
	/**
	 * Characters other than '0' and '1' are skipped without output, so "1x0" gives "1001".
	 */
	public static String binToManchester(String binary) {
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < binary.length(); i++) {
			char bit = binary.charAt(i);
			if('0' == bit) {
				builder.append(MANCHESTER_0);
				
			}
			if('1' == bit) {
				builder.append(MANCHESTER_1);
			}
		}
		return builder.toString();
	}
	
	/**
	 * Parses the bits as a long and pads only to two digits: "1111" gives "f" then "0f", and
	 * "100000000" gives "100". Output is lowercase; a value that needs more than 63 bits throws
	 * NumberFormatException.
	 */
	public static String binaryToHex(String binary) {
		if (binary.equals("")) {
			return "";
		} else {
			long hex = Long.parseLong(binary, 2);
			String result = Long.toHexString(hex);
			if (result.length() == 1) {
				result = "0" + result;
			}
			return result;
		}
	}
	
	public static String byte2hex(byte[] b) {
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF keeps negative bytes from sign-extending, so (byte) -1 gives "ff"
			// rather than "ffffffff".
			stmp = (Integer.toHexString(b[n] & 0XFF));
			if (stmp.length() == 1) {
				hs = hs + "0" + stmp;
			} else {
				hs = hs + stmp;
			}
		}
		return hs.toUpperCase();
	}
	
	/**
	 * Same output as byte2hex, but only for the first length bytes; a length above b.length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String bytes2HexString(byte[] b, int length) {
		String ret = "";
		for (int i = 0; i < length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();
		}
		return ret;
	}
	
	/**
	 * Produces the same uppercase two-digit-per-byte text as byte2hex, using a buffer instead of
	 * string concatenation.
	 */
	public static String bytesToHexString(byte[] src){   
		StringBuffer stringBuilder = new StringBuffer();   
		for (int i = 0; i < src.length; i++) {   
			int v = src[i] & 0xFF;   
			String hv = Integer.toHexString(v);   
			if (hv.length() < 2) {   
				stringBuilder.append(0);   
			}   
			stringBuilder.append(hv.toUpperCase());   
		}   
		return stringBuilder.toString();   
	}
	
	// big-endian: b[0] is the most significant byte
	public static long bytesToLong(byte[] b) {
	        // Requires at least eight bytes and reads only the first eight; {0,0,0,0,0,0,1,0}
	        // gives 256. The mask keeps each byte to 0..255 before it is ORed into the shifted
	        // total.
	        long s = 0;
	        for (int i = 0; i < 8; i++) {
	            s = s << 8 | b[i] & 0xff;
	        }
	        return s;
	    }
	
	/**
	 * Turns each hex pair into one character: "4142" gives "AB". An odd length throws
	 * StringIndexOutOfBoundsException on the last substring.
	 */
	public static String changeHexString2CharString(String strHex) {
		char[] strChar = new char[] { };
		String strRet = "";
		for (int i = 0; i < strHex.length(); i = i + 2) {
			int k = Integer.parseInt(strHex.substring(i, i + 2), 16);
			strChar = Character.toChars(k);
			strRet = strRet + strChar[0];
		}
		return strRet;
	}
	
	/**
	 * Unlike hexToInt, invalid text or a value above 7FFFFFFF throws NumberFormatException instead
	 * of returning -1.
	 */
	public static int convertHexStringToInt(String hex){
		return Integer.parseInt(hex, 0x10);
	}
	
	public static String convertStringToHex(String s) {

		char[] chars = s.toCharArray();
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			hex.append(Integer.toHexString((int) chars[i]));
		}

		return hex.toString();
	}
	
	/**
	 * Skips the first six characters (three bytes), adds the remaining bytes and appends the low
	 * byte of the sum to the full command. For "AABBCC0102FF" the sum is 0x102, the text "102" is
	 * cut to "02", and the result ends in "02".
	 */
	public static String getCommandBCC(String command) {
		String dataString = command.substring(6);
		long temp = 0;
		for (int i = 0; i < dataString.length(); i = i + 2) {
			temp = temp + Long.parseLong(dataString.substring(i, i + 2), 16);
		}
		String sumCheck = Long.toHexString(temp).toUpperCase();
		if (sumCheck.length() == 1) {
			sumCheck = "0" + sumCheck;
		} else if (sumCheck.length() > 2) {
			sumCheck = sumCheck.substring(sumCheck.length() - 2, sumCheck.length());
		}
		return command + sumCheck;
	}
	
	/**
	 * XORs every byte of the command, including its first bytes, and appends the result, which
	 * always fits in one byte: "0102" gives 03, so "010203".
	 */
	public static String getCommandCRC(String command) {
		long crcCount = 0;
		for (int j = 0; j < command.length(); j = j + 2) {
			crcCount = crcCount ^ Long.parseLong(command.substring(j, j + 2), 16);
		}
		String crcHex = Long.toHexString(crcCount).toUpperCase();
		if (crcHex.length() == 1) {
			crcHex = "0" + crcHex;
		}
		return command + crcHex;
	}
	
	/**
	 * Returns the two lowest bytes of the binary value, lowest first. toByteArray is big-endian
	 * and may add a leading zero byte: "11111111" gives {0x00,0xFF}, so roger is {-1,0};
	 * "100000000" gives {0x01,0x00}, so roger is {0,1}; "101" gives {5,0}. Higher bytes are
	 * dropped.
	 */
	public static byte[] getRoger(String bin){
		byte[] roger = new byte[2];
		
		byte[] b = new BigInteger(bin,2).toByteArray();
		if (b.length == 1) {
			roger[0] = b[0];
		}else if (b.length > 1) {
			roger[1] = b[b.length-2];
			roger[0] = b[b.length-1];
		}
		return roger;
	}
	
	/**
	 * Returns the last length characters; null, empty or shorter input is returned unchanged, e.g.
	 * ("ABCDEF",2) gives "EF".
	 */
	public static String getStringRightPart(String str , int length) {
		if (str == null || "".equals(str)) {
			return str;
		} else {
			if (str.length() > length ) {
				return str.substring(str.length() - length, str.length());
			} else {
				return str;
			}
		}
	}

	/**
	 * True only when the fourth byte (characters 6 and 7) is "0A" in either case; null or input
	 * shorter than eight characters is caught and gives false.
	 */
	public static boolean haveNextPackageToSend(String content){
		boolean j = false;
		try {
			String temp = content.substring(6,8).toUpperCase().trim();
			if ("0A".equals(temp)) {
				j = true;
			}
		} catch (Exception e) {

		}
		return j;
	}
	
	/**
	 * Pads the binary text to at least eight digits: "5" gives "101" then "00000101". Wider values
	 * are not cut, so "1FF" gives nine digits.
	 */
	public static String hexStringToBinary(String hexString) {
		String binary = Integer.toBinaryString(Integer.parseInt(hexString, 16));
		while (binary.length() < 8) {
			binary = "0" + binary;
		}
		return binary;
	}

	/**
	 * Packs each hex pair into one byte, high digit first: "0AFF" gives {10,-1}. An odd length
	 * throws on the charAt of the missing second digit.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
	
	/**
	 * An odd-length input returns "" instead of converting; each pair otherwise becomes one
	 * character, so "4869" gives "Hi".
	 */
	public static String hexToASCII(String hexString) {
		if (hexString.length() % 2 == 0) {
			StringBuilder output  = new StringBuilder();

			for (int i = 0; i < hexString.length() - 1; i += 2) {
				String str = hexString.substring(i, i + 2);
				output.append((char) Integer.parseInt(str, 16));
			}
			return output.toString();
		} else {
			return "";
		}
	}
	
	/**
	 * No padding is added, so "0F" gives "1111"; a value needing more than 63 bits throws
	 * NumberFormatException.
	 */
	public static String hexToBinary(String hex){
		return Long.toBinaryString(Long.parseLong(hex, 16));
	}
	
	/**
	 * Returns -1 for any text Integer.parseInt rejects, including null and values above 7FFFFFFF
	 * such as "FFFFFFFF", so -1 cannot be told apart from a real result.
	 */
	public static int hexToInt(String hexString) {
		int i = -1;

		try {
			i = Integer.parseInt(hexString, 16);
		} catch (NumberFormatException e) {

		}

		return i;
	}
	
	/**
	 * Pads uppercase hex to an even length: 10 gives "0A" and 256 gives "100" then "0100"; -1
	 * gives "FFFFFFFF".
	 */
	public static String intToHex(int value) {

		String result = "";

		try {
			result = Integer.toHexString(value).toUpperCase();
		} catch (Exception e) {

		}
		
		if (result.length() % 2 != 0) {
			result = "0" + result;
		}
		
		return result;
	}
	
	/**
	 * Like StringForLen, but the byte count is increased by two before formatting: "AABB" gives
	 * 2+2=4 and then "0004".
	 */
	public static String intToHexForLen(String sTem){
		int length = sTem.length()/2 + 2;
		String result = "";

		try {
			result = Integer.toHexString(length).toUpperCase();
		} catch (Exception e) {

		}
		
		if (result.length() < 3) {
			result = "00" + result;
			if (result.length() % 2 != 0) {
				result = "0" + result;
			}
		} else {
			if (result.length() % 2 != 0) {
				result = "0" + result;
			}
		}
		
		return result;
	}
	
	/**
	 * Pads odd-length hex with one zero, except that 256 becomes "00", so the length fits one
	 * byte: 5 gives "05", 256 gives "00", 300 gives "012C".
	 */
	public static String intToHexForReversalLen(int length) {

		String result = "";

		try {
			result = Integer.toHexString(length).toUpperCase();
		} catch (Exception e) {

		}
		
		if (result.length() % 2 != 0) {
			if (length == 256) {
				result = "00";
			} else {
				result = "0" + result;
			}
			
		}
		
		return result;
	}
	
	/**
	 * Raw uppercase hex with no padding: 1 gives "1", 255 gives "FF".
	 */
	public static String intToHexNoFormat(int value) {

		String result = "";

		try {
			result = Integer.toHexString(value).toUpperCase();
		} catch (Exception e) {

		}
		
		return result;
	}
	
	/**
	 * Splits off the last two characters as the check and XORs the remaining bytes, as
	 * getCommandCRC does. "010203" gives 01^02=03 and matches "03". The comparison is
	 * case-sensitive against uppercase, so a lowercase check fails; input under two characters
	 * throws.
	 */
	public static boolean isCRCCorrect(String response) {
		String crcHex = response.substring(response.length() - 2, response.length());
		response = response.substring(0, response.length() - 2);
		long crcCount = 0;
		for (int j = 0; j < response.length(); j = j + 2) {
			crcCount = crcCount ^ Long.parseLong(response.substring(j, j + 2), 16);
		}
		String tempCRC = Long.toHexString(crcCount).toUpperCase();
		if (tempCRC.length() == 1) {
			tempCRC = "0" + tempCRC;
		}
		return crcHex.equals(tempCRC);
	}

	public static boolean isPackageFinished(String content) {
		boolean isfinished = true;
		try {
			// Compares the two hex digits of the second byte: "AA11..." gives "1" equal to "1" and
			// so true.
			String strH = content.substring(2,3).toUpperCase().trim();
			String strL = content.substring(3,4).toUpperCase().trim();
			// Input too short for these substrings, or null, is caught and keeps the default true.
			isfinished = strH.equals(strL);
		} catch (Exception e) {

		}
		return isfinished;
	}

	public static boolean isStringEmpty(String str) {
		// Trimming first means whitespace-only text and the literal word "null" with spaces around
		// it also count as empty.
		if (str == null || "".equals(str.trim()) || "null".equals(str.trim())) {
			return true;
		}
		return false;
	}

	/**
	 * Writes the value most significant byte first, the reverse of bytesToLong: 256 gives
	 * {0,0,0,0,0,0,1,0}.
	 */
	public static byte[] longToBytes(long x) {
        byte[] buffer = new byte[8];
        for (int i = 7; i >= 0; i--) {
            buffer[i] = (byte) (x & 0xFF);
            x >>= 8;
        }
        return buffer;
    }
	
	/**
	 * Left-pads the uppercase hex with zeros to length, where -1 turns padding off; (255,4) gives
	 * "00FF". Longer results are not cut.
	 */
	public static String longToHex(long value, int length) {

		String result = "";

		try {
			result = Long.toHexString(value).toUpperCase();
		} catch (Exception e) {

		}
		
		if (length!=-1) {
			int diff = length - result.length();
			String other = "";
			if (diff > 0) {
				for (int i = 0; i < diff; i++) {
					other = other + "0";
				}
			}
			result = other + result;
		}
		
		return result;
	}
	
	/**
	 * Expands the bytes into bits, most significant first, and maps each bit as binToManchester
	 * does: byte 0x01 gives seven "01" pairs then "10", 16 characters in all.
	 */
	public static String manchesterEncodeToString(byte[] dataBytes) {
		StringBuffer buffer = new StringBuffer();
		String binarys = toBinary(dataBytes);
		for (int i = 0; i < binarys.length(); i++) {
			if (binarys.charAt(i) == '0'){
				buffer.append("01");
			} else {
				buffer.append("10");
			}
		}
		return buffer.toString();
	}

	/**
	 * With sub "01", pair "01" is 0 and "10" is 1, which reverses binToManchester; with sub "10"
	 * the mapping is swapped. Pairs "00" and "11" are dropped, any other sub returns "", and an
	 * odd length throws at the last pair. "0110" gives "01" under "01" and "10" under "10".
	 */
	public static String manchesterToBin(String content,String sub) {
		if ("".equals(content.trim())) {
			return "";
		} else {
			StringBuilder b =new StringBuilder();
			if("01".equals(sub)){
				for (int i=0; i < content.length(); i=i+2) {
					String str = content.substring(i, i+2);
					if ("01".equals(str)) {
						b.append("0");
					}
					if ("10".equals(str)) {
						b.append("1");
					}
				}
			}
			if("10".equals(sub)){
				for (int i=0; i < content.length(); i=i+2) {
					String str = content.substring(i, i+2);
					if ("10".equals(str)) {
						b.append("0");
					}
					if ("01".equals(str)) {
						b.append("1");
					}
				}
			}
			return b.toString();
		}
	}
	
	public static String[] splitCommandInLength(String command,String content, int len){
		// Splits content into chunks of at most len characters; the dot does not match line
		// terminators, so those characters are never copied into a chunk.
		Pattern p = Pattern.compile(".{1," + String.valueOf(len) + "}");
		Matcher m = p.matcher(content);
		int i = 0;
		LinkedList<String> list = new LinkedList<String>();
		while (m.find()) {
			 // Each chunk replaces the "<DATA>" placeholder in a fresh copy of the command
			 // template; i counts the chunks.
			 list.add(command.replaceAll("<DATA>", content.substring(m.start(), m.end())));
			 i++;
		}
		String[] b =  list.toArray(new String[list.size()]);
		String temp = intToHexNoFormat(i);
		
		// A command sent in a single chunk gets "00" for its ND field instead of the part number
		// and total.
		if (b.length == 1) {
			b[0] = b[0].replaceAll("ND", "00");
		}
		
		for (int j = 0; j < b.length; j++) {
			// ND becomes the one-based part number followed by the total, both unpadded hex:
			// content "AABBCC" with len 4 gives chunks "AABB" and "CC", and ND becomes "12" then
			// "22".
			b[j] = b[j].replaceAll("ND", intToHexNoFormat(j+1)+temp);
			// NN is set after ND, so the byte count counts the final ND digits. It is the number
			// of bytes after the first six characters, padded to even hex length.
			b[j] = b[j].replaceAll("NN", intToHex((b[j].length()-6)/2));
		}
		return b;
	}
	
	/**
	 * Reads bits most significant first: shifting left by i%8 moves the wanted bit to 0x80, so
	 * byte 0x80 gives "10000000".
	 */
	public static String toBinary(byte[] bytes) {
	    StringBuilder sb = new StringBuilder(bytes.length * 8);
	    for (int i = 0; i < bytes.length * 8; i++) {
	    	sb.append((bytes[i / 8] << i % 8 & 0x80) == 0 ? '0' : '1');
	    }
	    return sb.toString();
	}
	
	 /**
	  * Each character expands to 10 samples: '0' is positive full scale and anything
	  * else is negative. size must be at least ten times the string length. Negative is
	  * -MAX_VALUE, so the two levels are symmetric.
	  */
	 public static short[] wrapToShortSquareWave10(String sendBytes,int size){
		 // The new array starts at zero, so any samples past ten times the string length stay
		 // silent: "01" with size 30 gives 10 positive, 10 negative and 10 zero samples.
		 short[] squareWave = new short[size];
		      for (int i = 0; i < sendBytes.length(); i++) {
		        if (sendBytes.charAt(i) == '0') {
		          squareWave[(i * 10)] = Short.MAX_VALUE;
		          squareWave[(i * 10 + 1)] = Short.MAX_VALUE;
		          squareWave[(i * 10 + 2)] = Short.MAX_VALUE;
		          squareWave[(i * 10 + 3)] = Short.MAX_VALUE;
		          squareWave[(i * 10 + 4)] = Short.MAX_VALUE;
		          squareWave[(i * 10 + 5)] = Short.MAX_VALUE;
		          squareWave[(i * 10 + 6)] = Short.MAX_VALUE;
		          squareWave[(i * 10 + 7)] = Short.MAX_VALUE;
		          squareWave[(i * 10 + 8)] = Short.MAX_VALUE;
		          squareWave[(i * 10 + 9)] = Short.MAX_VALUE;
		        } else {
		          squareWave[(i * 10)] = -Short.MAX_VALUE;
		          squareWave[(i * 10 + 1)] = -Short.MAX_VALUE;
		          squareWave[(i * 10 + 2)] = -Short.MAX_VALUE;
		          squareWave[(i * 10 + 3)] = -Short.MAX_VALUE;
		          squareWave[(i * 10 + 4)] = -Short.MAX_VALUE;
		          squareWave[(i * 10 + 5)] = -Short.MAX_VALUE;
		          squareWave[(i * 10 + 6)] = -Short.MAX_VALUE;
		          squareWave[(i * 10 + 7)] = -Short.MAX_VALUE;
		          squareWave[(i * 10 + 8)] = -Short.MAX_VALUE;
		          squareWave[(i * 10 + 9)] = -Short.MAX_VALUE;
		        }
		      }
		      return squareWave;
		 }
	    
	/**
	 * Same square wave as wrapToShortSquareWave10 with 20 samples per character; size must be at
	 * least 20 times the string length, or ArrayIndexOutOfBoundsException is thrown.
	 */
	public static short[] wrapToShortSquareWave20(String sendBytes, int size) {
        short[] squareWave = new short[size];
        Log.d(Util_TAG, "squareWave: " + size);
        for (int i = 0; i < sendBytes.length(); i++) {
            if (sendBytes.charAt(i)
                    == '0') {
                // '0' fills its 20 slots with Short.MAX_VALUE; any other character fills them with
                // -Short.MAX_VALUE, so both levels have equal size.
                squareWave[(i * 20)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 1)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 2)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 3)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 4)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 5)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 6)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 7)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 8)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 9)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 10)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 11)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 12)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 13)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 14)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 15)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 16)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 17)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 18)] = Short.MAX_VALUE;
                squareWave[(i * 20 + 19)] = Short.MAX_VALUE;
            } else {
                squareWave[(i * 20)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 1)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 2)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 3)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 4)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 5)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 6)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 7)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 8)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 9)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 10)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 11)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 12)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 13)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 14)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 15)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 16)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 17)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 18)] = -Short.MAX_VALUE;
                squareWave[(i * 20 + 19)] = -Short.MAX_VALUE;
            }
        }
        return squareWave;
    }
    
    /**
     * Same square wave with 40 samples per character; size below 40 times the string length throws
     * ArrayIndexOutOfBoundsException, and extra slots stay zero.
     */
    public static short[] wrapToShortSquareWave40(String sendBytes, int size){
        short[] squareWave = new short[size];
        Log.d(Util_TAG, "squareWave: " + size);
        for (int i = 0; i < sendBytes.length(); i++) {
            if (sendBytes.charAt(i)
                    == '0') {
                // A '0' gives 40 samples at Short.MAX_VALUE; any other character gives 40 at
                // -Short.MAX_VALUE.
                squareWave[(i * 40)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 1)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 2)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 3)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 4)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 5)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 6)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 7)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 8)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 9)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 10)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 11)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 12)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 13)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 14)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 15)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 16)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 17)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 18)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 19)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 20)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 21)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 22)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 23)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 24)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 25)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 26)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 27)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 28)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 29)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 30)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 31)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 32)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 33)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 34)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 35)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 36)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 37)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 38)] = Short.MAX_VALUE;
                squareWave[(i * 40 + 39)] = Short.MAX_VALUE;
            } else {
                squareWave[(i * 40)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 1)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 2)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 3)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 4)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 5)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 6)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 7)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 8)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 9)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 10)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 11)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 12)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 13)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 14)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 15)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 16)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 17)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 18)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 19)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 20)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 21)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 22)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 23)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 24)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 25)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 26)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 27)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 28)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 29)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 30)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 31)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 32)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 33)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 34)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 35)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 36)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 37)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 38)] = -Short.MAX_VALUE;
                squareWave[(i * 40 + 39)] = -Short.MAX_VALUE;
            }
        }
        return squareWave;
    }
	
}
