/*
 * Parses a BER-TLV hex string into a flat map of tag hex to value hex, and looks up EMV tag hex in
 * a table of text descriptions. decodeTLV reads the first tag, its length and its value, and
 * stores them in tlvMap. It recurses into the value when bit 0x20 marks the tag as constructed,
 * and it recurses on the remaining bytes to reach sibling tags, so nested and sibling entries land
 * in the same map in the order they are met. tlvMap is instance state that grows across calls
 * until setTlvMap replaces it; gettagEMVMessage is static and only reads TAG_EMV_TABLE.
 */
package com.singular.mpos.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class TLVDecoder {

	public static final String TLV_TAG = "Tlv";
	/**
	 * Each entry is "tag;description" with the tag in uppercase hex; gettagEMVMessage splits on
	 * ';' and compares the first part, so entry order would matter only if a tag were listed
	 * twice, where the first listing would win.
	 */
	public final static String[] TAG_EMV_TABLE = new String[] { 			
			"06;Object Identifier (OID)",
			"41;Country Code",
			"42;Issuer Identification Number (IIN)",
			"4F;Application Identifier (AID) - card",
			"50;Application Label",
			"51;File reference data element",
			"52;Command APDU",
			"53;Discretionary data (or template)",
			"61;Application Template",
			"6F;File Control Information (FCI) Template",
			"73;Directory Discretionary Template",
			"84;Dedicated File (DF) Name",
			"88;Short File Identifier (SFI)",
			"A5;File Control Information (FCI) Proprietary Template",
			"5F50;Issuer URL",
			"57;Track 2 Equivalent Data",
			"5A;Application Primary Account Number (PAN)",
			"70;Record Template (EMV Proprietary)",
			"71;Issuer Script Template 1",
			"72;Issuer Script Template 2",
			"77;Response Message Template Format 2",
			"80;Response Message Template Format 1",
			"81;Amount, Authorised (Binary)",
			"82;Application Interchange Profile",
			"83;Command Template",
			"86;Issuer Script Command",
			"87;Application Priority Indicator",
			"89;Authorisation Code",
			"8A;Authorisation Response Code",
			"8C;Card Risk Management Data Object List 1 (CDOL1)",
			"8D;Card Risk Management Data Object List 2 (CDOL2)",
			"8E;Cardholder Verification Method (CVM) List",
			"8F;Certification Authority Public Key Index - card",
			"90;Issuer Public Key Certificate",
			"91;Issuer Authentication Data",
			"92;Issuer Public Key Remainder",
			"93;Signed Static Application Data",
			"94;Application File Locator (AFL)",
			"95;Terminal Verification Results (TVR)",
			"97;Transaction Certificate Data Object List (TDOL)",
			"98;Transaction Certificate (TC) Hash Value",
			"99;Transaction Personal Identification Number (PIN) Data",
			"9A;Transaction Date",
			"9B;Transaction Status Information",
			"9C;Transaction Type",
			"9D;Directory Definition File (DDF) Name",
			"5F20;Cardholder Name",
			"5F24;Application Expiration Date",
			"5F25;Application Effective Date",
			"5F28;Issuer Country Code",
			"5F2A;Transaction Currency Code",
			"5F2D;Language Preference",
			"5F30;Service Code",
			"5F34;Application Primary Account Number (PAN) Sequence Number",
			"5F36;Transaction Currency Exponent",
			"5F53;International Bank Account Number (IBAN)",
			"5F54;Bank Identifier Code (BIC)",
			"5F55;Issuer Country Code (alpha2 format)",
			"5F56;Issuer Country Code (alpha3 format)",
			"9F01;Acquirer Identifier",
			"9F02;Amount, Authorised (Numeric)",
			"9F03;Amount, Other (Numeric)",
			"9F04;Amount, Other (Binary)",
			"9F05;Application Discretionary Data",
			"9F06;Application Identifier (AID) - terminal",
			"9F07;Application Usage Control",
			"9F08;Application Version Number - card",
			"9F09;Application Version Number - terminal",
			"9F0B;Cardholder Name Extended",
			"9F0D;Issuer Action Code - Default",
			"9F0E;Issuer Action Code - Denial",
			"9F0F;Issuer Action Code - Online",
			"9F10;Issuer Application Data",
			"9F11;Issuer Code Table Index",
			"9F12;Application Preferred Name",
			"9F13;Last Online Application Transaction Counter (ATC) Register",
			"9F14;Lower Consecutive Offline Limit",
			"9F15;Merchant Category Code",
			"9F16;Merchant Identifier",
			"9F17;Personal Identification Number (PIN) Try Counter",
			"9F18;Issuer Script Identifier",
			"9F1A;Terminal Country Code",
			"9F1B;Terminal Floor Limit",
			"9F1C;Terminal Identification",
			"9F1D;Terminal Risk Management Data",
			"9F1E;Interface Device (IFD) Serial Number",
			"9F1F;[Magnetic Stripe] Track 1 Discretionary Data",
			"9F20;[Magnetic Stripe] Track 2 Discretionary Data",
			"9F21;Transaction Time (HHMMSS)",
			"9F22;Certification Authority Public Key Index - Terminal",
			"9F23;Upper Consecutive Offline Limit",
			"9F26;Application Cryptogram",
			"9F27;Cryptogram Information Data",
			"9F2D;ICC PIN Encipherment Public Key Certificate",
			"9F2E;ICC PIN Encipherment Public Key Exponent",
			"9F2F;ICC PIN Encipherment Public Key Remainder",
			"9F32;Issuer Public Key Exponent",
			"9F33;Terminal Capabilities",
			"9F34;Cardholder Verification (CVM) Results",
			"9F35;Terminal Type",
			"9F36;Application Transaction Counter (ATC)",
			"9F37;Unpredictable Number",
			"9F38;Processing Options Data Object List (PDOL)",
			"9F39;Point-of-Service (POS) Entry Mode",
			"9F3A;Amount, Reference Currency",
			"9F3B;Application Reference Currency",
			"9F3C;Transaction Reference Currency Code",
			"9F3D;Transaction Reference Currency Exponent",
			"9F40;Additional Terminal Capabilities",
			"9F41;Transaction Sequence Counter",
			"9F42;Application Currency Code",
			"9F43;Application Reference Currency Exponent",
			"9F44;Application Currency Exponent",
			"9F45;Data Authentication Code",
			"9F46;ICC Public Key Certificate",
			"9F47;ICC Public Key Exponent",
			"9F48;ICC Public Key Remainder",
			"9F49;Dynamic Data Authentication Data Object List (DDOL)",
			"9F4A;Static Data Authentication Tag List",
			"9F4B;Signed Dynamic Application Data",
			"9F4C;ICC Dynamic Number",
			"9F4D;Log Entry",
			"9F4E;Merchant Name and Location",
			"9F4F;Log Format",
			"BF0C;File Control Information (FCI) Issuer Discretionary Data",
			"56;Track 1 Data",
			"9F66;Terminal Transaction Qualifiers",
			"9F6B;Track 2 Data",
			"9F6E;Visa Low-Value Payment (VLP) Issuer Authorisation Code",
			"9F2A;Indicates the card's preference for the kernel on which the contactless application can be processed",
			"9F29;The value to be appended to the ADF Name in the data field of the SELECT command, if the Extended Selection Support flag is present and set to 1",
									};

	/**
	 * Keys are the tag hex exactly as it appeared in the input, with case preserved, and values
	 * are the value hex. A tag met twice keeps its first position in iteration order but takes the
	 * later value, because LinkedHashMap.put on an existing key replaces the value without
	 * reordering. Nothing clears the map, so successive decodeTLV calls merge into it.
	 */
	public Map<String, String> tlvMap = new LinkedHashMap<String, String>();
	
	// 解析十六進位TLV字串存入tlvMap，Constructed Tag 的內容會再遞迴解析
	public void decodeTLV(String srcTLV, int len){
		
		// The input is read as hex, two characters per byte. An odd trailing character is dropped,
		// and an empty string stores nothing.
		// Here len and the array size come from the string itself. The len argument is used only
		// to decide whether a sibling TLV follows.
		int matchTagLenNum = srcTLV.length() / 2;
		
		if(matchTagLenNum > 0){
			
			// Each element holds one byte as two hex characters, e.g. "9F0201FF" becomes [9F, 02,
			// 01, FF].
			String tlvData[] = new String[matchTagLenNum];
			for (int i = 0; i < (srcTLV.length() / 2); i++){
				tlvData[i] = srcTLV.substring(i * 2 ,(i * 2 ) + 2);
			}
			
			// Bit 0x20 of the first tag byte marks a constructed tag, and only these branches
			// recurse into the value; e.g. 0x6F has the bit set, while 0x9F and 0x84 do not. A
			// pair that is not valid hex makes Integer.valueOf throw NumberFormatException, and
			// entries stored before that stay in tlvMap.
			if((Integer.valueOf(tlvData[0], 16) & 0x20) == 0x20){
				
				// Low five bits all set (0x1F) mean a two-byte tag; exactly one following byte is
				// joined to it, so the length byte is read at index 2.
				if((Integer.valueOf(tlvData[0], 16) & 0x1f) == 0x1f){
//					Tag 兩個Byte
					StringBuilder sb_value = new StringBuilder();
					int startIdx;		//Start index of Value
					int o_len;
					
					// Guards the reads of index 2, and of index 3 after a 0x81 prefix, so input
					// too short for a header returns without storing anything.
					if(tlvData.length < 3 || (Integer.valueOf(tlvData[2], 16) == 0x81 && tlvData.length < 4))
						return;
					
					// The length is always a single byte, ranging from 0 to 255: the byte after
					// the tag, or the byte after a 0x81 prefix.
					if(Integer.valueOf(tlvData[2], 16) == 0x81)
						o_len = Integer.valueOf(tlvData[3], 16);
					else
						o_len = Integer.valueOf(tlvData[2], 16);
					
					// The value starts one byte later when the 0x81 prefix was seen.
					if(Integer.valueOf(tlvData[2], 16) == 0x81)
						startIdx = 4;
					else
						startIdx = 3;
					
					// A declared length that runs past the available bytes abandons this TLV and
					// any siblings after it, while entries stored earlier remain.
					if(startIdx + o_len > tlvData.length)
						return;
					
					for(int i = startIdx; i < (startIdx + o_len); i++){
						sb_value.append(tlvData[i]);
					}
					
					// The constructed tag is stored with its whole value before its children are
					// parsed, so the parent key precedes its children in iteration order.
					tlvMap.put(tlvData[0]+tlvData[1], sb_value.toString());
					// Children are parsed with len set to the value's byte count, so inside the
					// value a sibling is looked for only when bytes remain after the first child.
					decodeTLV(sb_value.toString(), sb_value.length() / 2);
					
					// A sibling is parsed when len exceeds o_len + 4, and the bytes after the
					// value are passed on with the full tlvData.length as their len.
					if(len > o_len + 4){
						StringBuilder sb_nextTLV = new StringBuilder();
						for(int i = (o_len + startIdx); i < tlvData.length; i++){
							sb_nextTLV.append(tlvData[i]);
						}
						decodeTLV(sb_nextTLV.toString(), tlvData.length);
					}
					
				}else{
//					Tag 一個Byte
					StringBuilder sb_value = new StringBuilder();
					int startIdx;		//Start index of Value
					int o_len;
					
					// One-byte constructed tag: the header is the tag plus one length byte, or
					// three bytes with 0x81. Example "6F038401AA": length 03, startIdx 2, so value
					// "8401AA" is stored under "6F", and the recursion then stores "AA" under
					// "84".
					if(tlvData.length < 2 || (Integer.valueOf(tlvData[1], 16) == 0x81 && tlvData.length < 3))
						return;
					
					if(Integer.valueOf(tlvData[1], 16) == 0x81)
						o_len = Integer.valueOf(tlvData[2], 16);
					else
						o_len = Integer.valueOf(tlvData[1], 16);
					
					if(Integer.valueOf(tlvData[1], 16) == 0x81)
						startIdx = 3;
					else
						startIdx = 2;
					
					if(startIdx + o_len > tlvData.length)
						return;
					
					for(int i = startIdx; i < (startIdx + o_len); i++){
						sb_value.append(tlvData[i]);
					}
					
					tlvMap.put(tlvData[0], sb_value.toString());
					decodeTLV(sb_value.toString(), sb_value.length() / 2);
					
					// With the example above and len 5, the test 5 > 3 + 2 fails, so parsing stops
					// after the one TLV.
					if(len > o_len + startIdx){
						StringBuilder sb_nextTLV = new StringBuilder();
						for(int i = (o_len + startIdx); i < tlvData.length; i++){
							sb_nextTLV.append(tlvData[i]);
						}
						decodeTLV(sb_nextTLV.toString(), tlvData.length);
					}
					
				}
				
			}else{
				// Primitive tags are stored without recursing into the value. Example "9F0201FF":
				// 0x9F has 0x20 clear and low bits 0x1F, so the tag is "9F02", the length is 01
				// and the value is "FF".
				if((Integer.valueOf(tlvData[0], 16) & 0x1f) == 0x1f){
//					Tag 兩個Byte
					
					StringBuilder sb_value = new StringBuilder();
					int startIdx;		//Start index of Value
					int o_len;
					
					if(tlvData.length < 3 || (Integer.valueOf(tlvData[2], 16) == 0x81 && tlvData.length < 4))
						return;
					
					if(Integer.valueOf(tlvData[2], 16) == 0x81)
						o_len = Integer.valueOf(tlvData[3], 16);
					else
						o_len = Integer.valueOf(tlvData[2], 16);
					
					if(Integer.valueOf(tlvData[2], 16) == 0x81)
						startIdx = 4;
					else
						startIdx = 3;
					
					if(startIdx + o_len > tlvData.length)
						return;
					
					for(int i = startIdx; i < (startIdx + o_len); i++){
						sb_value.append(tlvData[i]);
					}
					
					tlvMap.put(tlvData[0]+tlvData[1], sb_value.toString());
					
					if(len > o_len + startIdx){
						StringBuilder sb_nextTLV = new StringBuilder();
						for(int i = (o_len + startIdx); i < tlvData.length; i++){
							sb_nextTLV.append(tlvData[i]);
						}
						// For primitive tags, the len passed on is the count of bytes left, so the
						// next call stops once its own TLV fills the rest.
						decodeTLV(sb_nextTLV.toString(), tlvData.length - (o_len + startIdx));
					}
					
				}else{
//					Tag 一個Byte
					StringBuilder sb_value = new StringBuilder();
					int startIdx;		//Start index of Value
					int o_len;
					
					if(tlvData.length < 2 || (Integer.valueOf(tlvData[1], 16) == 0x81 && tlvData.length < 3))
						return;
					
					// Example "5A8101AA": the byte after the tag is 0x81, so the length 01 comes
					// from index 2, the value starts at index 3, and "AA" is stored under "5A".
					if(Integer.valueOf(tlvData[1], 16) == 0x81)
						o_len = Integer.valueOf(tlvData[2], 16);
					else
						o_len = Integer.valueOf(tlvData[1], 16);
					
					if(Integer.valueOf(tlvData[1], 16) == 0x81)
						startIdx = 3;
					else
						startIdx = 2;
					
					if(startIdx + o_len > tlvData.length)
						return;
					
					for(int i = startIdx; i < (startIdx + o_len); i++){
						sb_value.append(tlvData[i]);
					}
					tlvMap.put(tlvData[0], sb_value.toString());
					if(len > o_len + startIdx){
						StringBuilder sb_nextTLV = new StringBuilder();
						for(int i = (o_len + startIdx); i < tlvData.length; i++){
							sb_nextTLV.append(tlvData[i]);
						}
						decodeTLV(sb_nextTLV.toString(), tlvData.length - (o_len + startIdx));
					}
					
				}
			}
			
		}
		
	}

	/**
	 * Returns the same map object that decodeTLV writes into, so later decodes show up through a
	 * reference obtained earlier.
	 */
	public Map<String, String> getTlvMap() {
		return tlvMap;
	}

	/**
	 * Later decodeTLV calls write into the supplied map; passing null makes the next put throw
	 * NullPointerException.
	 */
	public void setTlvMap(Map<String, String> tlvMap) {
		this.tlvMap = tlvMap;
	}
	
	/**
	 * The argument is uppercased before comparison against the uppercase table tags, so "9f02"
	 * yields "Amount, Authorised (Numeric)". An unknown tag returns an empty string, and a null
	 * argument throws NullPointerException, which the catch does not handle.
	 */
	public static String gettagEMVMessage(String data) {
		String tagMessage = "";
		try{
			data = data.toUpperCase();
			for (int i = 0; i < TAG_EMV_TABLE.length; i++) {
				String[] s = TAG_EMV_TABLE[i].split(";");
				if (s[0].equals(data)) {
					tagMessage = s[1];
					break;
				}
			}
		} catch(IndexOutOfBoundsException e){
			// Reached when the matching entry has nothing after ';', because split then returns
			// one element and s[1] is out of range; the description of the second table entry is
			// returned instead.
			tagMessage = TAG_EMV_TABLE[1].split(";")[1];
		}
		return tagMessage;
	}
	
}
