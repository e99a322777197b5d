// Stand-in that decodes nothing: decodeShift and decode return the text they are given,
// unchanged, and seed returns a fixed non-zero number. No value is supplied for any hidden string.
package app.encoding;

public class ShiftStringDecoder {

    public static String decodeShift(String text, int shift) {
        return text;
    }

    public static String decode(String text, int shift) {
        return text;
    }

    /**
     * Non-zero, because callers divide by it.
     */
    public static int seed() {
        return 1;
    }
}
