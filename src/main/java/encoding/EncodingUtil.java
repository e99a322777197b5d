// Stand-in that decodes nothing: decodeShift returns the text it is given, unchanged. No value is
// supplied for any hidden string.
package encoding;

public class EncodingUtil {

    public static String decodeShift(String text, int shift) {
        return text;
    }
}
