/*
 * Hex conversion helpers and thin reflective wrappers around BluetoothDevice pairing methods. Each
 * wrapper finds a public method by name on the passed class with getMethod, invokes it on the
 * device and unboxes the Boolean it returns. A missing method or a failing call surfaces as a
 * checked reflection exception, which callers such as PairingReceiver catch.
 */
package mpos.sdk.lib.util;

import android.bluetooth.BluetoothDevice;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BTUtil {

    public BTUtil() {
    }

    /**
     * Renders each byte as exactly two lowercase hex digits. OR-ing with 0xffffff00 fixes the
     * string at eight digits and substring(6) keeps the last two, so byte 0x0A gives ffffff0a and
     * then 0a. Null input returns null.
     */
    public static String GetResultDataAsHexString(byte[] bytes)
    {
        String resultData = null;
        if (bytes == null)
        {
        	return resultData;
        }
        resultData = "";
        for (int i = 0; i < bytes.length; i++)
        {
        	resultData = resultData + Integer.toHexString(0xffffff00 | bytes[i] & 0xff).substring(6);
        }
        return resultData;
    }

    /**
     * Reads two hex characters per byte, in either case, so 1A gives 1*16+10 = 26. An odd trailing
     * character is ignored, null or empty input returns null, and a non-hex character throws
     * NumberFormatException.
     */
    public static byte[] parseHexStr2Byte(String hexStr) {
        if (hexStr == null || hexStr.length() <= 0)
        {
        	return null;
        }
        byte[] result = new byte[hexStr.length() / 2];
        for(int i = 0; i < hexStr.length() / 2; i++) {
          int high = Integer.parseInt(hexStr.substring(i * 2, i * 2 + 1), 16);
          int low = Integer.parseInt(hexStr.substring(i * 2 + 1, i * 2 + 2), 16);
          result[i] = (byte) (high * 16 + low);
        }
        return result;
    }

    /**
     * Calls setPin(byte[]) with the PIN's UTF-8 bytes.
     */
    public static boolean autoBond(Class btClass,BluetoothDevice device,String strPin) throws UnsupportedEncodingException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Method autoBondMeth = btClass.getMethod("setPin", new Class[] {byte[].class});
        Boolean result = (Boolean)autoBondMeth.invoke(device, new Object[] {strPin.getBytes("UTF-8")});
        return result.booleanValue();
    }

    /**
     * Calls createBond() reflectively; cancelPairingUserInput and cancelBondProcess below follow
     * the same pattern.
     */
    public static boolean createBond(Class btClass,BluetoothDevice device) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException
    {
        Method createBondMethod = btClass.getMethod("createBond");
        Boolean returnValue = (Boolean)createBondMethod.invoke(device);
        return returnValue.booleanValue();
    }

    public static boolean cancelPairingUserInput(Class btClass,BluetoothDevice device) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException
    {
        Method cancelPairingMethod = btClass.getMethod("cancelPairingUserInput");
        Boolean returnValue = (Boolean)cancelPairingMethod.invoke(device);
        return returnValue.booleanValue();
    }

    public static boolean cancelBondProcess(Class btClass,BluetoothDevice device) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException
    {
        Method cancelBondMethod = btClass.getMethod("cancelBondProcess");
        Boolean returnValue = (Boolean)cancelBondMethod.invoke(device);
        return returnValue.booleanValue();
    }
}
