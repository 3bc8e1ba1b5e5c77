package app.media2;

import java.io.UnsupportedEncodingException;

/**
 * Text helpers: bytes to a String in a named charset, and the blank check.
 */
public final class TextCodec {

    private TextCodec() {
    }

    /**
     * The length bytes from offset, decoded with the named charset.
     */
    public static String decodeString(byte[] bytes, int offset, int length, String charsetName)
            throws UnsupportedEncodingException {
        return new String(bytes, offset, length, charsetName);
    }

    /**
     * True for null, empty, or only whitespace.
     */
    public static boolean isBlank(CharSequence text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
