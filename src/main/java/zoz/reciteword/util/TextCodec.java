package zoz.reciteword.util;

import java.io.UnsupportedEncodingException;

/**
 * Turns bytes into text in a named charset.
 */
public class TextCodec {
    public static String decode(byte[] bytes, String charset) throws UnsupportedEncodingException {
        return new String(bytes, charset);
    }
}
