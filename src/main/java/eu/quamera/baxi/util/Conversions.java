/*
 * Static helpers convert between byte and char arrays, one byte per char outside UTF-8 mode,
 * replace bytes in place and format longs as fixed-width hex.
 */
package eu.quamera.baxi.util;

import eu.quamera.baxi.client.BaxiCtrlMsgListener;

import java.nio.charset.Charset;

public class Conversions {
    public static char[] byteArr2CharArr(byte[] data, int length){
        if(data == null){
            return null;
        }
        char[] res = new char[length];
        // With the listener's UTF-8 flag set, the whole array is decoded as UTF-8; otherwise each
        // byte maps to its unsigned value, so byte -1 becomes char 255.
        if(BaxiCtrlMsgListener.IsUTF8EncodingEnabled) {
            String converted = new String(data, Charset.forName("UTF-8"));
            res = converted.toCharArray();
        }else{
            for(int i=0; i<length; i++){
                res[i] = (char)(data[i] & 0xFF);
            }
        }
        return res;
    }

    public static byte[] charArr2ByteArr(char[] data, int length){
        if(data == null){
            return null;
        }
        byte[] res = new byte[length];
        for(int i=0; i<length; i++){
            // Keeps only each char's low 8 bits, so char 0x141 becomes byte 0x41.
            res[i] = (byte)data[i];
        }
        return res;
    }

    public static void replaceCharInByteArr(char src, char dest, byte[] data, int length){
        for(int i=0; i<length; i++){
            if(data[i] == (byte)src){
                data[i] = (byte)dest;
            }
        }
    }

    private static char[] _hexSymbols = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    // Formats the value as 16 upper-case hex digits, most significant first
    public static String toHex( long i ) {
        char[] buf = new char[16];

        for(int jdx =0; jdx < 16; jdx++ ) {
            // Puts the lowest nibble into the rightmost unfilled slot, so 255 gives
            // 00000000000000FF.
            buf[(15-jdx)]  = _hexSymbols[ (int) (i & 0x0FL) ];
            i >>= 4;
        }
        return new String( buf );
    }

}
