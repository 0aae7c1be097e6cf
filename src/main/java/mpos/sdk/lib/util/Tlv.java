/*
 * Parses BER-TLV style hex text, as used for EMV card data, into a flat map from tag hex to value
 * hex, and looks up tag descriptions in two tag tables. decodeTLV splits the text into byte pairs
 * and reads one tag, its length and its value. It stores them in the shared tlvMap, descends into
 * the value when the tag's constructed bit (0x20) is set, then recurses on whatever follows.
 * Nested and sibling elements all land in the same map in parse order, and decoding never clears
 * it, so successive calls accumulate. main shows the flow on a sample record and derives a byte
 * from tag 88.
 */
package mpos.sdk.lib.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * TLV封包解釋
 */
public class Tlv {
    /**
     * Shared output of decodeTLV. The key is the tag hex exactly as it appears in the input, one
     * or two bytes and in the input's case; the value is the value's hex text. LinkedHashMap keeps
     * parse order, and a repeated tag overwrites the earlier value but keeps its first position.
     * It is a raw Map, so readers cast keys and values to String, as main does.
     */
    public Map tlvMap = new LinkedHashMap();

    /**
     * Each entry is "TAG;description" with the tag in upper-case hex, and gettagEMVMessage
     * compares the part before ";". An entry with no ";" or with empty text after it makes split
     * give one element, which sends the lookup to its fallback path.
     */
    public static final String[] TAG_EMV_TABLE = {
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
        "9F29;The value to be appended to the ADF Name in the data field of the SELECT command, if the Extended Selection Support flag is present and set to 1"
    };
    /**
     * Same "TAG;description" layout as TAG_EMV_TABLE, with the descriptions written as Unicode
     * escapes; read by gettagMessage and printed by main. Its tag set differs from TAG_EMV_TABLE
     * (for example 5D and 9F50 appear only here), so a tag can be found in one table and not the
     * other.
     */
    public static final String[] TAG_TABLE = {
        "42;\u884c\u696d\u8b58\u5225\u78bc(IIN)",
        "4F;\u61c9\u7528\u6a19\u8b58\u7b26(AID)",
        "50;\u61c9\u7528\u6a19\u7c64",
        "57;\u78c1\u689d2\u7b49\u6548\u6578\u64da",
        "5A;\u61c9\u7528\u4e3b\u8cec\u865f(PAN)",
        "5D;\u76ee\u9304\u5b9a\u7fa9\u6587\u4ef6(DDF)\u540d\u7a31",
        "5F20;\u6301\u5361\u4eba\u59d3\u540d",
        "5F24;\u61c9\u7528\u5931\u6548\u65e5\u671f",
        "5F25;\u61c9\u7528\u751f\u6548\u65e5\u671f",
        "5F28;\u767c\u5361\u884c\u570b\u5bb6\u4ee3\u78bc",
        "5F2A;\u4ea4\u6613\u8ca8\u5e63\u4ee3\u78bc",
        "5F2D;\u9996\u9078\u8a9e\u8a00",
        "5F30;\u670d\u52d9\u78bc",
        "5F34;\u61c9\u7528\u4e3b\u5e33\u865f\u5e8f\u5217\u865f",
        "5F50;\u767c\u5361\u884cURL",
        "5F53;\u570b\u969b\u9280\u884c\u8cec\u865f(IBAN)",
        "5F54;\u9280\u884c\u6a19\u8b58\u7b26\u4ee3\u78bc(BIC)",
        "5F55;\u767c\u5361\u884c\u570b\u5bb6\u4ee3\u78bc(alpha2\u683c\u5f0f)",
        "5F56;\u767c\u5361\u884c\u570b\u5bb6\u4ee3\u78bc(alpha3\u683c\u5f0f)",
        "61;\u61c9\u7528\u6a21\u677f",
        "6F;\u6587\u4ef6\u63a7\u5236\u4fe1\u606f(FCI)\u6a21\u677f",
        "70;\u97ff\u61c9\u5831\u6587\u6578\u64da",
        "77;\u97ff\u61c9\u5831\u6587\u6a21\u677f\u683c\u5f0f2",
        "72;\u767c\u5361\u884c\u8173\u672c\u6a21\u677f2",
        "73;\u76ee\u9304\u81ea\u5b9a\u7fa9\u6a21\u677f",
        "80;\u97ff\u61c9\u5831\u6587\u6a21\u677f\u683c\u5f0f",
        "82;\u61c9\u7528\u4ea4\u4e92\u7279\u5fb5(AIP)",
        "84;\u5c08\u7528\u6587\u4ef6(DF)\u540d\u7a31",
        "86;\u767c\u5361\u884c\u8173\u672c\u547d\u4ee4",
        "87;\u61c9\u7528\u512a\u5148\u7d1a\u6b0a\u6307\u793a\u7b26",
        "88;\u77ed\u6587\u4ef6\u6a19\u8b58\u7b26(SFI)",
        "8A;\u6388\u6b0a\u97ff\u61c9\u78bc",
        "8C;\u5361\u7247\u98a8\u96aa\u7ba1\u7406\u6578\u64da\u5c0d\u8c61\u5217\u88681",
        "8D;\u5361\u7247\u98a8\u96aa\u7ba1\u7406\u6578\u64da\u5c0d\u8c61\u5217\u88682",
        "8E;\u6301\u5361\u4eba\u9a57\u8b49\u65b9\u6cd5(CVM)\u5217\u8868",
        "8F;CA\u516c\u9470\u7d22\u5f15(PKI)",
        "90;\u767c\u5361\u884c\u516c\u9470\u8b49\u66f8",
        "91;\u767c\u5361\u884c\u8a8d\u8b49\u6578\u64da",
        "92;\u767c\u5361\u884c\u516c\u9470\u9918\u6578",
        "93;\u7c3d\u540d\u7684\u975c\u614b\u61c9\u7528\u6578\u64da(SAD)",
        "94;\u61c9\u7528\u6587\u4ef6\u5b9a\u4f4d\u5668(AFL)",
        "97;\u4ea4\u6613\u8b49\u66f8\u6578\u64da\u5c0d\u8c61\u5217\u8868(TDOL)",
        "9A;\u4ea4\u6613\u65e5\u671f",
        "9C;\u4ea4\u6613\u985e\u578b",
        "9D;\u76ee\u9304\u6578\u64da\u6587\u4ef6(DDF)\u540d\u7a31",
        "9F02;\u6388\u6b0a\u91d1\u984d",
        "9F03;\u5176\u5b83\u91d1\u984d",
        "9F05;\u61c9\u7528\u81ea\u5b9a\u7fa9\u6578\u64da",
        "9F06;\u61c9\u7528\u6a19\u8b58\u7b26(AID)-\u7d42\u7aef",
        "9F07;\u61c9\u7528\u7528\u9014\u63a7\u5236(AUC)",
        "9F08;\u5361\u7247\u61c9\u7528\u7248\u672c\u865f",
        "9F09;\u7d42\u7aef\u61c9\u7528\u7248\u672c\u865f",
        "9F0B;\u6301\u5361\u4eba\u59d3\u540d\u64f4\u5c55",
        "9F0D;\u767c\u5361\u884c\u884c\u70ba\u4ee3\u78bc(IAC)-\u7f3a\u7701",
        "9F0E;\u767c\u5361\u884c\u884c\u70ba\u4ee3\u78bc(IAC)-\u62d2\u7d55",
        "9F0F;\u767c\u5361\u884c\u884c\u70ba\u4ee3\u78bc(IAC)-\u806f\u6a5f",
        "9F10;\u767c\u5361\u884c\u61c9\u7528\u6578\u64da",
        "9F11;\u767c\u5361\u884c\u4ee3\u78bc\u8868\u7d22\u5f15",
        "9F12;\u61c9\u7528\u9996\u9078\u540d\u7a31",
        "9F13;\u4e0a\u6b21\u806f\u6a5f\u61c9\u7528\u4ea4\u6613\u8a08\u6578\u5668(ATC)\u5bc4\u5b58\u5668",
        "9F14;\u9023\u7e8c\u812b\u6a5f\u4ea4\u6613\u4e0b\u9650",
        "9F17;PIN\u5617\u8a66\u8a08\u6578\u5668",
        "9F1A;\u7d42\u7aef\u570b\u5bb6\u4ee3\u78bc",
        "9F1B;\u7d42\u7aef\u6700\u4f4e\u9650\u984d",
        "9F1F;\u78c1\u689d1\u81ea\u5b9a\u7fa9\u6578\u64da",
        "9F21;\u4ea4\u6613\u6642\u9593",
        "9F23;\u9023\u7e8c\u812b\u6a5f\u4ea4\u6613\u4e0a\u9650",
        "9F26;\u61c9\u7528\u5bc6\u6587(AC)",
        "9F27;\u5bc6\u6587\u4fe1\u606f\u6578\u64da(CID)",
        "9F32;\u767c\u5361\u884c\u516c\u9470\u6307\u6578",
        "9F36;\u61c9\u7528\u4ea4\u6613\u8a08\u6578\u5668(ATC)",
        "9F38;\u8655\u7406\u9078\u9805\u6578\u64da\u5c0d\u8c61\u5217\u8868PDOL",
        "9F42;\u61c9\u7528\u8ca8\u5e63\u4ee3\u78bc",
        "9F44;\u61c9\u7528\u8ca8\u5e63\u6307\u6578",
        "9F45;\u6578\u64da\u8a8d\u8b49\u78bc",
        "9F46;IC\u5361\u516c\u9470\u8b49\u66f8",
        "9F47;IC\u5361\u516c\u9470\u6307\u6578",
        "9F48;IC\u5361\u516c\u9470\u9918\u6578",
        "9F49;\u52d5\u614b\u6578\u64da\u8a8d\u8b49\u6578\u64da\u5c0d\u8c61\u5217\u8868(DDOL)",
        "9F4A;\u975c\u614b\u6578\u64da\u8a8d\u8b49\u6a19\u7c64\u5217\u8868",
        "9F4B;\u7c3d\u540d\u7684\u52d5\u614b\u61c9\u7528\u6578\u64da",
        "9F4C;IC\u52d5\u614b\u6578",
        "9F4D;\u65e5\u8a8c\u5165\u53e3",
        "9F4E;\u5546\u6236\u540d\u7a31",
        "9F4F;\u65e5\u8a8c\u683c\u5f0f",
        "9F50;\u767c\u5361\u884cURL",
        "9F51;\u61c9\u7528\u8ca8\u5e63\u4ee3\u78bc",
        "9F52;\u61c9\u7528\u7f3a\u7701\u884c\u70ba(ADA)",
        "9F53;\u9023\u7e8c\u812b\u6a5f\u4ea4\u6613\u9650\u5236\u6578(\u570b\u969b-\u8ca8\u5e63)",
        "9F54;\u7d2f\u8a08\u812b\u6a5f\u4ea4\u6613\u91d1\u984d\u9650\u5236\u6578",
        "9F56;\u767c\u5361\u884c\u8a8d\u8b49\u6307\u793a\u4f4d",
        "9F57;\u767c\u5361\u884c\u570b\u5bb6\u4ee3\u78bc",
        "9F58;\u9023\u7e8c\u812b\u6a5f\u4ea4\u6613\u4e0b\u9650",
        "9F59;\u9023\u7e8c\u812b\u6a5f\u4ea4\u6613\u4e0a\u9650",
        "9F5A;\u767c\u5361\u884cURL2",
        "9F5C;\u7d2f\u8a08\u812b\u6a5f\u4ea4\u6613\u91d1\u984d\u4e0a\u9650",
        "9F61;\u6301\u5361\u4eba\u8b49\u4ef6\u865f",
        "9F62;\u6301\u5361\u4eba\u8b49\u4ef6\u985e\u578b",
        "9F63;\u5361\u7522\u54c1\u6a19\u8b58\u4fe1\u606f",
        "9F6D;\u96fb\u5b50\u73fe\u91d1\u91cd\u7f6e\u95be\u503c(EC Reset Threshold)",
        "9F72;\u9023\u7e8c\u812b\u6a5f\u4ea4\u6613\u9650\u5236\u6578(\u570b\u969b-\u570b\u5bb6)",
        "9F73;\u8ca8\u5e63\u8f49\u63db\u56e0\u5b50",
        "9F74;\u96fb\u5b50\u73fe\u91d1\u767c\u5361\u884c\u6388\u6b0a\u78bc(EC Issuer Authorization Code)",
        "9F75;\u7d2f\u8a08\u812b\u6a5f\u4ea4\u6613\u91d1\u984d\u9650\u5236\u6578(\u96d9\u8ca8\u5e63)",
        "9F76;\u7b2c2\u61c9\u7528\u8ca8\u5e63\u4ee3\u78bc",
        "9F77;\u96fb\u5b50\u73fe\u91d1\u9918\u984d\u4e0a\u9650(EC Balance Limit)",
        "9F78;\u96fb\u5b50\u73fe\u91d1\u55ae\u7b46\u4ea4\u6613\u9650\u984d(EC Single Transaction Limit)",
        "9F79;\u96fb\u5b50\u73fe\u91d1\u9918\u984d(EC Balance)",
        "9F7A;\u96fb\u5b50\u73fe\u91d1\u7d42\u7aef\u652f\u6301\u6307\u793a\u5668(EC Terminal Support Indicator)",
        "9F7B;\u96fb\u5b50\u73fe\u91d1\u7d42\u7aef\u4ea4\u6613\u9650\u984d(EC Terminal Transaction Limit)",
        "A5;\u6587\u4ef6\u63a7\u5236\u4fe1\u606f(FCI)\u5c08\u6709\u6a21\u677f",
        "BF0C;\u767c\u5361\u884c\u81ea\u5b9a\u7fa9\u6578\u64daFCI"
    };

    /**
     * Returns the live map, not a copy, so caller changes and later decodes affect each other.
     */
    public Map getTlvMap() {
        return tlvMap;
    }

    /**
     * Replaces the map that later decodeTLV calls write into; with null, the next decode that
     * stores a tag throws NullPointerException.
     */
    public void setTlvMap(Map tlvMap) {
        this.tlvMap = tlvMap;
    }

    /**
     * Linear scan of TAG_EMV_TABLE for the first entry whose tag equals the upper-cased argument,
     * so "9f02" and "9F02" match the same entry. Returns "" when nothing matches. A null tag
     * throws NullPointerException from toUpperCase, which the catch does not cover.
     */
    public static String gettagEMVMessage(String tag){
        String msg = "";
        try{
            tag = tag.toUpperCase();
            for(int i = 0; i < TAG_EMV_TABLE.length; i++) {
                String[] split = TAG_EMV_TABLE[i].split(";");
                if(split[0].equals(tag)) {
                    msg = split[1];
                    break;
                }
            }
        }catch(IndexOutOfBoundsException e) {
            // Reached only if an entry scanned before a match has nothing after its ";", so
            // split[1] is out of range; the method then returns the description of the table's
            // second entry.
            msg = TAG_EMV_TABLE[1].split(";")[1];
        }

        return msg;
    }

    /**
     * Same lookup as gettagEMVMessage but over TAG_TABLE, used by main to label decoded tags; it
     * returns "" for an absent tag and falls back to the second entry's text on a malformed entry.
     */
    public static String gettagMessage(String tag){
        String msg = "";
        try{
            tag = tag.toUpperCase();
            for(int i = 0; i < TAG_TABLE.length; i++) {
                String[] split = TAG_TABLE[i].split(";");
                if(split[0].equals(tag)) {
                    msg = split[1];
                    break;
                }
            }
        }catch(IndexOutOfBoundsException e) {
            msg = TAG_TABLE[1].split(";")[1];
        }

        return msg;
    }

    /**
     * Decodes a sample record template and prints each stored tag with its TAG_TABLE description,
     * its value size in bytes and its value, then derives a byte from the SFI under tag 88 when
     * one was decoded.
     */
    public static void main(String[] args) {
        Tlv tlv = new Tlv();

        tlv.decodeTLV("70505F25031203015F24031703319F0702FF005A0854337797151809025F3401009F0D05F050FC88009F0E0500000000009F0F05F070FC88005F280201588E0E00000000000000005E0342031F039F4A0182", 82);

        // Stays null unless tag 88 was decoded; the sample holds no 88 element, so the block below
        // does not run for it.
        String sfi = null;
        for (String key : (Set<String>) tlv.tlvMap.keySet()) {
            // Hex characters over two gives bytes, so the value "120301" prints 3.
            System.out.println(key + "(" + gettagMessage(key) + ") : " + ((String) tlv.tlvMap.get(key)).length()/2 + " " + tlv.tlvMap.get(key));
            if (key.equals("88")) {
                sfi = (String) tlv.tlvMap.get(key);
            }
        }

        if (sfi != null) {
            // The SFI hex text is parsed as hex, so "01" gives 1 and "0A" gives 10.
            int sfInt = Integer.valueOf(sfi, 16);

            // Shifting left by 3 puts the SFI in bits 3 to 7, and OR-ing 4 sets the low three bits
            // to 100, the P2 layout ISO 7816-4 READ RECORD uses when P1 is a record number; SFI 1
            // gives 8 | 4 = 12.
            sfInt = sfInt << 3;

            sfInt = sfInt | 4;
            // String concatenation, not addition: "01" and 12 print as "0112".
            System.out.println(sfi + sfInt);
        }
    }

    /**
     * 字串TLV解碼
     */
    public void decodeTLV(String exString, int length) {
        // Decodes the element at the head of exString, stores it, descends into constructed
        // values, then continues with the bytes after it. length is only compared with the
        // element's own size to decide whether a remainder exists; it never bounds reading.
        // Non-hex pairs throw NumberFormatException from Integer.valueOf.
        if (exString.length() > 0) {
            // An odd trailing hex character is dropped by the integer division.
            String[] arryStr = new String[exString.length()/2];
            for (int i = 0; i < exString.length()/2; i++) {
                arryStr[i] = exString.substring(i*2, i*2+2);
            }

            // A tag byte and a length byte are the least an element needs, which also ends the
            // recursion on a one-byte leftover.
            if (arryStr.length < 2) return;

            // 結構型標籤：內容再遞迴解析
            if ((Integer.valueOf(arryStr[0], 16)&0x20) == 0x20) {

                // Low five bits all set (0x1F) mean the tag takes a second byte, as in BF0C; only
                // one extra tag byte is read, so the key is two bytes and the length byte sits at
                // index 2.
                if ((Integer.valueOf(arryStr[0], 16)&0x1F) == 0x1F) {
                    StringBuilder sb = new StringBuilder();

                    int index = 3;
                    if (arryStr.length < index) return;
                    int valueLength = Integer.valueOf(arryStr[2], 16);
                    // Only 0x81 is read as a marker whose next byte holds the length; any other
                    // length byte, including 0x80 and above, is taken as the length itself.
                    if (valueLength == 0x81) {
                        if (arryStr.length < 4) return;
                        valueLength = Integer.valueOf(arryStr[3], 16);
                        // The value starts past the extra length byte. For example, "81 90"
                        // gives valueLength 0x90 = 144 and index 4.
                        index = 4;
                    }

                    // An element claiming more bytes than are present is dropped along with
                    // everything after it, while entries already stored stay in the map.
                    if (valueLength + index > arryStr.length) return;
                    for (int i = index; i < valueLength+index; i++) {
                        sb.append(arryStr[i]);
                    }

                    // The parent is stored with its whole encoded contents before its children are
                    // decoded, so parents precede children in map order.
                    tlvMap.put(arryStr[0]+arryStr[1], sb.toString());

                    // Children go into the same tlvMap; their call gets the value's byte count as
                    // length, so each child's remainder check follows its siblings inside the
                    // value.
                    decodeTLV(sb.toString(), sb.length()/2);

                    // Bytes after this element are decoded as a sibling when length exceeds
                    // valueLength + 4, and the copy starts right after the value.
                    if (length > valueLength+4) {
                        sb = new StringBuilder();

                        for (int i = valueLength+index; i < arryStr.length; i++) {
                            sb.append(arryStr[i]);
                        }

                        // The sibling call gets this string's full byte count rather than the
                        // remainder's size; the next level compares against that larger number,
                        // and parsing still ends once the leftover text is empty or under two
                        // bytes.
                        decodeTLV(sb.toString(), (arryStr.length));

                    }
                } else {
                    // Constructed one-byte tag such as 70 or 77: the length is at index 1 and the
                    // value starts at index 2.
                    StringBuilder sb = new StringBuilder();

                    int index = 2;
                    int valueLength = Integer.valueOf(arryStr[1], 16);
                    // With "81 xx" the real length is the following byte and the value starts one
                    // byte later, at index 3.
                    if (valueLength == 0x81) {
                        if (arryStr.length < 3) return;
                        valueLength = Integer.valueOf(arryStr[2], 16);
                        index = 3;
                    }

                    if (valueLength + index > arryStr.length) return;
                    for (int i = index; i < valueLength+index; i++) {
                        sb.append(arryStr[i]);
                    }

                    // The key is the single tag byte, for example "70".
                    tlvMap.put(arryStr[0], sb.toString());

                    // Descending before the remainder call makes map order depth-first: a
                    // template's children come before its later siblings.
                    decodeTLV(sb.toString(), sb.length()/2);


                    // The sample's 70 50 element has 80 value bytes plus 2 header bytes, and main
                    // passes 82; since 82 > 82 is false, no sibling is sought after it.
                    if (length > valueLength+index) {
                        sb = new StringBuilder();

                        for (int i = index+valueLength; i < arryStr.length; i++) {
                            sb.append(arryStr[i]);
                        }

                        decodeTLV(sb.toString(), (arryStr.length));
                    }
                }
            } else if ((Integer.valueOf(arryStr[0], 16)&0x1F) == 0x1F) {
                // Primitive two-byte tag such as 5F25 or 9F07 (bit 0x20 clear, low bits 0x1F). For
                // "5F25 03 120301" the length byte at index 2 is 3, bytes 3 to 5 give "120301"
                // under key "5F25", and the next element starts at byte 6.
                StringBuilder sb = new StringBuilder();

                int index = 3;
                if (arryStr.length < index) return;
                int valueLength = Integer.valueOf(arryStr[2], 16);
                if (valueLength == 0x81) {
                    if (arryStr.length < 4) return;
                    valueLength = Integer.valueOf(arryStr[3], 16);
                    index = 4;
                }
                if (valueLength + index > arryStr.length) return;

                for (int i = index; i < valueLength+index; i++) {
                    sb.append(arryStr[i]);
                }

                tlvMap.put(arryStr[0]+arryStr[1], sb.toString());

                // Primitive branches pass the remainder's true byte count. Inside the sample's
                // 80-byte template, 5F25 takes 6 bytes, so 80 > 6 and the rest is decoded with
                // length 74; the final 9F4A 01 82 arrives with length 4, and 4 > 4 is false, so
                // the chain ends.
                if (length > valueLength+index) {
                    sb = new StringBuilder();

                    for (int i = valueLength+index; i < arryStr.length; i++) {
                        sb.append(arryStr[i]);
                    }

                    decodeTLV(sb.toString(), arryStr.length - (valueLength+index));

                }
            } else {
                // Primitive one-byte tag such as 5A or 8E; its value is kept as raw hex even when
                // its bytes look like TLV, as with the sample's 8E contents.
                StringBuilder sb = new StringBuilder();

                int index = 2;
                int valueLength = Integer.valueOf(arryStr[1], 16);
                if (valueLength == 0x81) {
                    if (arryStr.length < 3) return;
                    valueLength = Integer.valueOf(arryStr[2], 16);
                    index = 3;
                }
                if (valueLength + index > arryStr.length) return;

                for (int i = index; i < valueLength+index; i++) {
                    sb.append(arryStr[i]);
                }

                // A repeated tag overwrites the value stored for it earlier, so the last one
                // decoded wins.
                tlvMap.put(arryStr[0], sb.toString());

                // In the sample, 5A arrives with length 63 and takes 2 + 8 = 10 bytes, so 63 > 10
                // and the rest is decoded with length 53.
                if (length > valueLength+index) {
                    sb = new StringBuilder();

                    for (int i = index+valueLength; i < arryStr.length; i++) {
                        sb.append(arryStr[i]);
                    }

                    decodeTLV(sb.toString(), arryStr.length - (valueLength+index));
                }
            }
        }
    }
}
