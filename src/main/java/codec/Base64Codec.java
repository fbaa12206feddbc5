package codec;

import android.util.Base64;

/**
 * Base64 through android.util.Base64, without line breaks in the encoded text.
 */
public class Base64Codec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) throws CodecException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException ex) {
            throw new CodecException("Bad Base64 text", ex);
        }
    }
}
