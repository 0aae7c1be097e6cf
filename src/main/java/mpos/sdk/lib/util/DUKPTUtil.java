/*
 * Derives DUKPT keys from hex strings. GenerateIPEK turns a base key and the left 8 bytes of a key
 * serial number into a 16-byte initial key. GenerateCTKey walks the 21-bit transaction counter in
 * a serial number to derive the current transaction key from that initial key, then applies a
 * variant chosen by keyType. Both do every block encryption by round-tripping through hex with
 * DESUtil. main shows the call order: the initial key first, then the transaction key, then
 * decryptionTriDesCBC. The static derivation never reads the instance fields.
 */
package mpos.sdk.lib.util;

import android.util.Log;

public class DUKPTUtil
{
    public static final String DUKPTUtil_TAG = "DUKPTUtil";

    private String bdk = "0123456789ABCDEFFEDCBA9876543210";
    private String ksn = "FFFF9876543210E00000";
    
    public static String GenerateCTKey(String ipek, String ksn, int keyType)
    {
        ipek = ipek.replace(" ", "");
        
        // This array holds the working 16-byte key, left half 0–7 and right half 8–15. Each set
        // counter bit rewrites it in place.
        byte[] bytesIPEK = Util.hexStringToByteArray(ipek);
        // The ksn must give at least 8 bytes, because indexes 5–7 are read. The register keeps the
        // serial bits and starts with its counter cleared.
        byte[] bytesKSNReg = Util.hexStringToByteArray(ksn.substring(0, 16));
        long longKSNReg = 0;
        long longReg8 = 0;

        bytesKSNReg[7] = 0;
        bytesKSNReg[6] = 0;
        bytesKSNReg[5] = (byte)(bytesKSNReg[5] & 0xE0);
        byte[] bytesKSN = Util.hexStringToByteArray(ksn);
        byte[] bytesDataL = null;
        byte[] bytesDataR = null;
        byte[] bytesEncryData = null;

        // 21-bit transaction counter from the last three KSN bytes
        longKSNReg = ((bytesKSN[7] & 0xFF) | ((bytesKSN[6] & 0xFF) << 8 ) | (bytesKSN[5] & 0x1F) << 16);
        // The mask starts at the counter's highest bit (bit 20) and shifts right once per pass, so
        // the loop runs 21 times. With ksn "9876543210E0000B" the counter is 0x0B. Bits 3, 1 and 0
        // are set, so three key updates run, and each one adds the next set bit to the register.
        longReg8 = 0x00100000;


        bytesDataL = new byte[8];
        bytesDataR = new byte[8];
        do
        {
            if((longKSNReg & longReg8 ) != 0)
            {
                bytesKSNReg[5] = (byte)(bytesKSNReg[5] | (longReg8 >>> 16  & 0x1F ));
                bytesKSNReg[6] = (byte)(bytesKSNReg[6] | (longReg8 >>> 8   & 0xFF ));
                bytesKSNReg[7] = (byte)(bytesKSNReg[7] | (longReg8 & 0xFF ));
                //step 2
                for(int i = 0 ; i < 8 ; i ++ )
                {
                    bytesDataL[i] = (byte)(bytesKSNReg[i] ^ bytesIPEK[i+8]);
                }
                // The full key is passed in, but DES uses only its left half. The result XORed
                // with the right half becomes the new right half.
                bytesDataL = Util.hexStringToByteArray(DESUtil.encryptionDes(Util.bytesToHexString(bytesIPEK), Util.bytesToHexString(bytesDataL)));
                for(int i = 0 ; i < 8 ; i ++ )
                {
                    bytesDataL[i] = (byte)((bytesDataL[i] & 0xFF) ^ (bytesIPEK[i+8] & 0xFF));
                } 
                // step 3
                for(int i = 0 ; i < 4 ; i ++ )
                {
                    // XORs both halves with C0C0C0C0 00000000. The same steps then run under this
                    // altered key to produce the new left half.
                    bytesIPEK[i]   = (byte)(bytesIPEK[i]   ^ 0xC0);
                    bytesIPEK[i+8] = (byte)(bytesIPEK[i+8] ^ 0xC0);
                }
                // step 4
                for(int i = 0 ; i < 8 ; i ++ )
                {
                    bytesDataR[i] = (byte)((bytesIPEK[i+8] & 0xFF) ^ (bytesKSNReg[i] & 0xFF));
                }
                bytesEncryData = Util.hexStringToByteArray(DESUtil.encryptionDes(Util.bytesToHexString(bytesIPEK), Util.bytesToHexString(bytesDataR)));
                for(int i = 0 ; i < 8 ; i ++ )
                {
                    bytesEncryData[i] = (byte)(bytesEncryData[i] ^ (bytesIPEK[i+8] & 0xFF));
                } 
                for(int i = 0 ; i < 8 ; i ++ )
                {
                    bytesIPEK[i+8] = bytesDataL[i];
                }
                for(int i = 0 ; i < 8 ; i ++ )
                {
                    bytesIPEK[i] = bytesEncryData[i];
                }
            }   
            longReg8 = longReg8 >> 1;
        }while(longReg8 > 0 );
        bytesDataL = new byte[8];
        bytesDataR = new byte[8];
        // The variant XORs one byte in each half with 0xFF. Type 0 changes bytes 7 and 15, type 1
        // bytes 6 and 14, type 2 bytes 4 and 12, type 3 bytes 5 and 13, and type 4 bytes 3 and 11.
        // Any other value returns the key with no variant.
        if(keyType==0)//PIN Key
        {
            bytesIPEK[7] = (byte)(bytesIPEK[7] ^ 0xFF);
            bytesIPEK[15] = (byte)(bytesIPEK[15] ^ 0xFF);
        }
        else if(keyType==1)//MAC Key
        {
            bytesIPEK[6] = (byte)(bytesIPEK[6] ^ 0xFF);
            bytesIPEK[14] = (byte)(bytesIPEK[14] ^ 0xFF);
        }
        else if(keyType==2)
        {
            bytesIPEK[4] = (byte)(bytesIPEK[4] ^ 0xFF);
            bytesIPEK[12] = (byte)(bytesIPEK[12] ^ 0xFF);
        }
        else if(keyType==3)//DATA Key variant
        {
            bytesIPEK[5] = (byte)(bytesIPEK[5] ^ 0xFF);
            bytesIPEK[13] = (byte)(bytesIPEK[13] ^ 0xFF);

            // Each half of the varied key is encrypted with triple-DES under the whole varied key.
            // The two results replace the left and right halves.
            System.arraycopy(bytesIPEK, 0, bytesDataL, 0, 8);
            bytesEncryData = Util.hexStringToByteArray(DESUtil.encryptionTriDes(Util.bytesToHexString(bytesIPEK),Util.bytesToHexString(bytesDataL)));

            System.arraycopy(bytesIPEK,8,bytesDataR,0,8);
            byte[] bytesEncryDataR = Util.hexStringToByteArray(DESUtil.encryptionTriDes(Util.bytesToHexString(bytesIPEK),Util.bytesToHexString(bytesDataR)));

            System.arraycopy(bytesEncryData, 0, bytesIPEK, 0, 8);
            System.arraycopy(bytesEncryDataR, 0, bytesIPEK, 8, 8);
        }
        else if(keyType==4)
        {
            bytesIPEK[3] = (byte)(bytesIPEK[3] ^ 0xFF);
            bytesIPEK[11] = (byte)(bytesIPEK[11] ^ 0xFF);

            System.arraycopy(bytesIPEK, 0, bytesDataL, 0, 8);
            bytesEncryData = Util.hexStringToByteArray(DESUtil.encryptionTriDes(Util.bytesToHexString(bytesIPEK),Util.bytesToHexString(bytesDataL)));

            System.arraycopy(bytesIPEK,8,bytesDataR,0,8);
            byte[] bytesEncryDataR = Util.hexStringToByteArray(DESUtil.encryptionTriDes(Util.bytesToHexString(bytesIPEK),Util.bytesToHexString(bytesDataR)));

            System.arraycopy(bytesEncryData, 0, bytesIPEK, 0, 8);
            System.arraycopy(bytesEncryDataR, 0, bytesIPEK, 8, 8);
        }
        
        return Util.bytesToHexString(bytesIPEK);
    }

    public static String GenerateIPEK(String bdk, String ksn)
    {
        bdk = bdk.replace(" ", "");
        ksn = ksn.replace(" ", "");
        // The top five bits of the transaction counter are masked off the KSN's leftmost 8 bytes.
        String strKSNL = ksn.substring(0, 14) + String.format("%02X", Integer.parseInt(ksn.substring(14, 16), 16) & 0xE0);
        // Triple-DES of that block under the base key gives the left 8 bytes of the result. The
        // base key XORed with C0C0C0C0 00000000 in each half gives the right 8 bytes.
        String strEncryData1 = DESUtil.encryptionTriDes(bdk, strKSNL);
        byte[] bytesBDK = Util.hexStringToByteArray(bdk);
        for(int i = 0 ; i < 4 ; i ++ )
        {
            bytesBDK[i]   = (byte)(bytesBDK[i]   ^ 0xC0);
            bytesBDK[i+8] = (byte)(bytesBDK[i+8] ^ 0xC0);
        }
        String strEncryData2 = DESUtil.encryptionTriDes(Util.bytesToHexString(bytesBDK), strKSNL);
        
        return strEncryData1+strEncryData2;
    }
    
    public static void main(String[] args)
    {
        String strKSNL = "FFFF9876543210E0000B";
        String strEncryData = "40AA90B0DBE8A26C58C8FEC035D2D335EB1B7809BF81A86EBF8F2D897FF8DDC1217CB85DE909E290007AFB7C1F37442FF3D1FA8DE69F13FFA9B1BE212ADBB2C64E5DCB6F68451684";
        
        Log.v(DUKPTUtil_TAG, "KSN=" + strKSNL);
        Log.v(DUKPTUtil_TAG, "Encrypt DUKPT =" + strEncryData);
        String bdk = "0123456789ABCDEFFEDCBA9876543210";
        Log.v(DUKPTUtil_TAG, "BDK=" + bdk);
        // GenerateIPEK is given the leftmost 16 hex digits. GenerateCTKey below is given the
        // serial without its first 4 digits, so its counter sits in the last bytes it reads.
        strKSNL = strKSNL.substring(0, 16);
        Log.v(DUKPTUtil_TAG, "LMKSN="+strKSNL);
        String strIpekData = GenerateIPEK(bdk, strKSNL);
        Log.v(DUKPTUtil_TAG, "IPEK="+strIpekData);
        strKSNL = "FFFF9876543210E0000B";
        strKSNL = strKSNL.substring(4);
        Log.v(DUKPTUtil_TAG, "CTKSN="+strKSNL);
        String strCtkey = GenerateCTKey(strIpekData,strKSNL,3);
        Log.v(DUKPTUtil_TAG, "CTKEY="+strCtkey);

        String strDecryReslut = DESUtil.decryptionTriDesCBC(strCtkey, strEncryData);
        Log.v(DUKPTUtil_TAG, "Decrypt :" + strDecryReslut);
    }


    /**
     * These accessors only read and write the instance fields. No static method in this class uses
     * those fields.
     */
    public String GetBDK() {
        return this.bdk;
    }

    public String GetKSN() {
        return this.ksn;
    }

    public void SetBDK(String bdk) {
        this.bdk = bdk;
    }

    public void SetKSN(String ksn) {
        this.ksn = ksn;
    }
}
