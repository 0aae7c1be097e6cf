/*
 * Hex-string wrappers around the standard Java DES, triple-DES and AES ciphers, all with no
 * padding. Each public method turns the key and data hex into bytes through Util, runs one Cipher,
 * and returns the result as hex. The decrypt methods also pass their plaintext through
 * stripPadding, which cuts it at the first 0xFF byte. On a caught exception the methods print it
 * and return null, so callers must check for null. DUKPTUtil chains encryptionDes and
 * encryptionTriDes through hex strings to derive its keys.
 */
package mpos.sdk.lib.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESUtil
{
    public static final String DESUtil_TAG = "DESUtil";
    
    public static final String PASSWORD_ENCRYPT_NONE = "00";
    public static final String PASSWORD_ENCRYPT_DES = "10";
    public static final String PASSWORD_ENCRYPT_3DES_16_Byte = "20";
    public static final String PASSWORD_ENCRYPT_3DES_24_Byte = "21";
    public static final String PASSWORD_ENCRYPT_AES_16_Byte = "30";
    public static final String PASSWORD_ENCRYPT_AES_24_Byte = "31";
    public static final String PASSWORD_ENCRYPT_AES_32_Byte = "32";
    public static final String PASSWORD_ENCRYPT_DUKPT = "40";
    public static final String PASSWORD_ENCRYPT_RSA = "50";
    
    // Truncates the data at the first 0xFF byte
    private static byte[] stripPadding(byte[] data)
    {
        int dataLen = 0;
        for (int i=0; i<data.length; i++)
        {
            // -1 is 0xFF as a signed byte. For example, {0x12, 0xFF, 0x34} becomes {0x12}. Any
            // 0xFF inside real plaintext also ends the result there.
            if (data[i] != -1)
            {
                dataLen ++;
            }
            else
            {
                break;
            }
        }
        // With no 0xFF byte, or with empty input, the same array is returned uncopied.
        if (dataLen!=data.length)
        {
            byte[] temp = new byte[dataLen];
            System.arraycopy(data,0,temp, 0, dataLen);
            data = temp;
        }
        return data;
    }
    
    public static String decryptionDes(String hexKey, String hexData)
    {
        String strReturn = null;
        // Spaces are removed so that grouped hex such as "01 23 45" parses.
        hexKey = hexKey.replace(" ", "");
        hexData = hexData.replace(" ", "");
        byte[] result_key = Util.hexStringToByteArray(hexKey);
        // A null from the hex parser skips decryption and returns null.
        if(result_key != null)
        {
            try {
                SecureRandom sr = new SecureRandom();
                // DESKeySpec takes only the first 8 key bytes and throws if there are fewer. That
                // exception lands in the catch, and the method returns null.
                DESKeySpec dks = new DESKeySpec(result_key);
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                SecretKey key = keyFactory.generateSecret(dks);
                Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key, sr);

                // ECB with NoPadding needs data whose length is a multiple of 8 bytes. Other
                // lengths throw, and the method returns null.
                byte[] cipherByte = cipher.doFinal(Util.hexStringToByteArray(hexData));
                cipherByte = stripPadding(cipherByte);
                strReturn=Util.bytesToHexString(cipherByte);

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return strReturn;
    }

    public static String decryptionTriDes(String hexKey, String hexData)
    {
        String strReturn = null;
        hexKey = hexKey.replace(" ", "");
        hexData = hexData.replace(" ", "");

        byte[] KeyData = Util.hexStringToByteArray(hexKey);

        byte[] realKeyData = null;
        // A 16-byte key K1K2 becomes K1K2K1, which is two-key triple-DES. For example, 0011…EEFF
        // (16 bytes) becomes 0011…EEFF followed by 0011…77. Other lengths are passed through
        // unchanged, and the cipher accepts or rejects them.
        if(KeyData.length==16)
        {
            //把16bytes扩展成24bytes，否则会报异常
            realKeyData = new byte[24];

            System.arraycopy(KeyData, 0, realKeyData, 0, 16);
            System.arraycopy(KeyData, 0, realKeyData, 16, 8);
        }else
        {
            realKeyData=KeyData;
        }
        try
        {
            SecretKey deskey = new SecretKeySpec(realKeyData, "DESede");
            Cipher c1 = Cipher.getInstance("DESede/ECB/NoPadding");
            c1.init(Cipher.DECRYPT_MODE, deskey);
            // The data must be a whole number of 8-byte blocks, since NoPadding adds none.
            byte[] cipherByte = c1.doFinal(Util.hexStringToByteArray(hexData));
            cipherByte = stripPadding(cipherByte);
            strReturn=Util.bytesToHexString(cipherByte);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return strReturn;
    }

    public static String decryptionTriDesCBC(String hexKey, String hexData)
    {
        String strReturn = null;
        hexKey = hexKey.replace(" ", "");
        hexData = hexData.replace(" ", "");

        byte[] KeyData = Util.hexStringToByteArray(hexKey);

        byte[] realKeyData = null;
        if(KeyData.length==16)
        {
            //把16bytes扩展成24bytes，否则会报异常
            realKeyData = new byte[24];

            System.arraycopy(KeyData, 0, realKeyData, 0, 16);
            System.arraycopy(KeyData, 0, realKeyData, 16, 8);
        }else
        {
            realKeyData=KeyData;
        }
        // The IV is eight zero bytes, so the first block decrypts exactly as it would in ECB mode.
        // Each later block is XORed with the ciphertext block before it.
        byte iv[] = new byte[8];
        IvParameterSpec zeroIv = new IvParameterSpec(iv);
        try
        {
            SecretKey deskey = new SecretKeySpec(realKeyData, "DESede");
            Cipher c1 = Cipher.getInstance("DESede/CBC/NoPadding");
            c1.init(Cipher.DECRYPT_MODE, deskey,zeroIv);
            byte[] cipherByte = c1.doFinal(Util.hexStringToByteArray(hexData));
            cipherByte = stripPadding(cipherByte);
            strReturn=Util.bytesToHexString(cipherByte);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return strReturn;
    }

    /**
     * Unlike the decrypt methods, this method removes no spaces and strips no padding. The output
     * has the same length as the input. GenerateCTKey passes a 16-byte key here, and DESKeySpec
     * uses only its first 8 bytes.
     */
    public static String encryptionDes(String hexKey, String hexData)
    {
        String strReturn = null;

        byte[] result_key = Util.hexStringToByteArray(hexKey);
        if(result_key != null)
        {
            try {
                SecureRandom sr = new SecureRandom();
                DESKeySpec dks = new DESKeySpec(result_key);
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                SecretKey key = keyFactory.generateSecret(dks);
                Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key, sr);

                byte[] cipherByte = cipher.doFinal(Util.hexStringToByteArray(hexData));
                strReturn=Util.bytesToHexString(cipherByte);

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return strReturn;
    }

    /**
     * Expands the key like decryptionTriDes does. GenerateIPEK and GenerateCTKey rely on this to
     * encrypt one 8-byte block under a 16-byte key.
     */
    public static String encryptionTriDes(String hexKey, String hexData)
    {
        String strReturn = null;

        byte[] KeyData = Util.hexStringToByteArray(hexKey);

        byte[] realKeyData = null;
        if(KeyData.length==16)
        {
            //把16bytes扩展成24bytes，否则会报异常
            realKeyData = new byte[24];

            System.arraycopy(KeyData, 0, realKeyData, 0, 16);
            System.arraycopy(KeyData, 0, realKeyData, 16, 8);
        }else
        {
            realKeyData=KeyData;
        }
        try
        {
            SecretKey deskey = new SecretKeySpec(realKeyData, "DESede");
            Cipher c1 = Cipher.getInstance("DESede/ECB/NoPadding");
            c1.init(Cipher.ENCRYPT_MODE, deskey);
            byte[] cipherByte = c1.doFinal(Util.hexStringToByteArray(hexData));
            strReturn=Util.bytesToHexString(cipherByte);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return strReturn;
    }

    /**
     * This is an instance method, unlike the others, so it needs a DESUtil object. The key must be
     * 16, 24 or 32 bytes. The data must be a whole number of 16-byte blocks.
     */
    public String decryptionAES(String hexKey, String hexData)
    {
        String strReturn = null;
        hexKey = hexKey.replace(" ", "");
        hexData = hexData.replace(" ", "");

        byte[] result_key = Util.hexStringToByteArray(hexKey);
        if(result_key != null)
        {
            SecretKey skey = new SecretKeySpec(result_key, "AES");
            Cipher cipher=null;
            try {
                cipher = Cipher.getInstance("AES/ECB/NoPadding ");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }
            try {
                cipher.init(Cipher.DECRYPT_MODE, skey);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }

            byte[] cipherByte = Util.hexStringToByteArray(hexData);
            try {
                // Only this step's exception is turned into a null return. It is logged to
                // standard output instead of given a stack trace.
                cipherByte = cipher.doFinal(cipherByte);
                cipherByte = stripPadding(cipherByte);
                strReturn=Util.bytesToHexString(cipherByte);
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }
        return strReturn;
    }



}
