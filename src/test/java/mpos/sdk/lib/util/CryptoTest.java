/*
 * Checks DESUtil's DES, triple DES in ECB and CBC, and AES results against the JDK's Cipher on the
 * same hex key and data. It also rebuilds DUKPTUtil's key derivation step by step from JDK DES and
 * byte-wise XOR. jdk produces each reference result and xor combines hex strings. All data is
 * whole cipher blocks, so NoPadding never rejects it.
 */
package mpos.sdk.lib.util;

import org.junit.Test;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;

/** DESUtil against the JDK's own ciphers, and DUKPTUtil's keys. */
public class CryptoTest {
    /**
     * KEY8 is a single DES key. KEY16 serves as a double-length triple DES key and as a 128-bit
     * AES key.
     */
    private static final String KEY8 = "0123456789ABCDEF", KEY16 = "0123456789ABCDEFFEDCBA9876543210";
    private static final String DATA = "4E6F772069732074"; // "Now is t"

    /**
     * Encrypts or decrypts hex data with the named JDK transformation and returns hex; iv selects
     * an all-zero IV, which CBC needs.
     */
    private static String jdk(String transformation, int mode, String key, String data, boolean iv) throws Exception {
        byte[] k = Util.hexStringToByteArray(key);
        String algorithm = transformation.substring(0, transformation.indexOf('/'));
        // The JDK's DESede takes 24 bytes, so a 16-byte key K1K2 becomes K1K2K1 by appending its
        // first 16 hex characters.
        if (algorithm.equals("DESede") && k.length == 16)
            k = Util.hexStringToByteArray(key + key.substring(0, 16));
        Cipher c = Cipher.getInstance(transformation);
        if (iv)
            c.init(mode, new SecretKeySpec(k, algorithm), new IvParameterSpec(new byte[8]));
        else
            c.init(mode, new SecretKeySpec(k, algorithm));
        return Util.bytesToHexString(c.doFinal(Util.hexStringToByteArray(data)));
    }

    @Test
    public void desAndTripleDesMatchTheJdk() throws Exception {
        String des = jdk("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, KEY8, DATA, false);
        assertEquals(des, DESUtil.encryptionDes(KEY8, DATA));
        assertEquals(DATA, DESUtil.decryptionDes(KEY8, des));
        // Two DES blocks, because triple DES is checked over 16 bytes.
        String tdes = jdk("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, KEY16, DATA + DATA, false);
        assertEquals(tdes, DESUtil.encryptionTriDes(KEY16, DATA + DATA));
        assertEquals(DATA + DATA, DESUtil.decryptionTriDes(KEY16, tdes));
    }

    @Test
    public void tripleDesCbcAndAesDecryptionMatchTheJdk() throws Exception {
        String cbc = jdk("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, KEY16, DATA + DATA, true);
        // The reference encrypts with a zero IV, so DESUtil's CBC decryption gives DATA back only
        // if it uses the same IV.
        assertEquals(DATA + DATA, DESUtil.decryptionTriDesCBC(KEY16, cbc));
        String aes = jdk("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, KEY16, DATA + DATA, false);
        assertEquals(DATA + DATA, new DESUtil().decryptionAES(KEY16, aes));
    }

    @Test
    public void decryptionDropsThePaddingFromTheFirstFFByte() throws Exception {
        // The plaintext is 4142 followed by six FF bytes; decryption cuts at the first FF, which
        // leaves 4142.
        String padded = jdk("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, KEY8, "4142FFFFFFFFFFFF", false);
        assertEquals("4142", DESUtil.decryptionDes(KEY8, padded));
    }

    @Test
    public void dukptIpekIsThePublishedOneAndTheFirstPinKeyIsOneDerivationStep() throws Exception {
        // substring(0, 16) keeps FFFF9876543210E0 and drops the last four KSN characters.
        String ipek = DUKPTUtil.GenerateIPEK(KEY16, "FFFF9876543210E00000".substring(0, 16));
        assertEquals("6AC292FAA1315B4D858AB3A3D7D5933A", ipek);
        // counter 65536 (KSN ...E10000): the counter bits are not part of the IPEK
        assertEquals(ipek, DUKPTUtil.GenerateIPEK(KEY16, "FFFF9876543210E10000".substring(0, 16)));
        // counter 1: one non-reversible key generation step from the IPEK, then the PIN variant
        String reg = "9876543210E00001", key2 = xor(ipek, "C0C0C0C000000000C0C0C0C000000000");
        // Right half: the register XOR the key's right half, DES-encrypted under the key's left
        // half, then XORed with the right half again.
        String right = xor(jdk("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, ipek.substring(0, 16),
                xor(reg, ipek.substring(16)), false), ipek.substring(16));
        // Left half: the same steps under the key XORed with the C0C0C0C0 mask.
        String left = xor(jdk("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, key2.substring(0, 16),
                xor(reg, key2.substring(16)), false), key2.substring(16));
        // XOR with FF in the last byte of each half turns the derived key into what GenerateCTKey
        // returns for index 0.
        assertEquals(xor(left + right, "00000000000000FF00000000000000FF"),
                DUKPTUtil.GenerateCTKey(ipek, "9876543210E00001", 0));
    }

    @Test
    public void dukptVariantsDifferFromThePinKeyByTheirMasks() throws Exception {
        String ipek = DUKPTUtil.GenerateIPEK(KEY16, "FFFF9876543210E0");
        String ksn = "9876543210E00003";
        // Index 0 is the PIN key; indexes 1 and 2 differ from it only by the XOR masks checked
        // below.
        String pin = DUKPTUtil.GenerateCTKey(ipek, ksn, 0);
        assertEquals(xor(pin, "000000000000FFFF000000000000FFFF"), DUKPTUtil.GenerateCTKey(ipek, ksn, 1));
        assertEquals(xor(pin, "00000000FF0000FF00000000FF0000FF"), DUKPTUtil.GenerateCTKey(ipek, ksn, 2));
        // Index 3 starts from this masked key and triple-DES encrypts it under itself in ECB.
        String variant = xor(pin, "0000000000FF00FF0000000000FF00FF");
        String data = jdk("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, variant, variant, false);
        assertEquals(data, DUKPTUtil.GenerateCTKey(ipek, ksn, 3));
    }

    /**
     * b must have at least as many bytes as a, because the loop runs over a's length.
     */
    private static String xor(String a, String b) {
        byte[] x = Util.hexStringToByteArray(a), y = Util.hexStringToByteArray(b);
        for (int i = 0; i < x.length; i++)
            x[i] ^= y[i];
        return Util.bytesToHexString(x);
    }
}
