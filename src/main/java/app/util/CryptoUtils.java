/*
 * Static helpers for building query URLs, measuring great-circle distance, turning duration
 * strings into milliseconds, and encrypting text to Base64. encrypt turns text into bytes and
 * passes them to encryptBytes, which runs the cipher and puts a header from addHeader, holding the
 * cipher's IV, before the ciphertext. decrypt reverses this: it Base64-decodes the text, and
 * decryptBytes splits the header off with unpackFrame and sets up the cipher again with the stored
 * IV. Both sides must be given the same key, charset and transformation. encryptAes stands apart:
 * it takes a Base64 key and writes no header. All methods are static and share no state.
 */
package app.util;

import android.util.Base64;

import androidx.core.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto Utils
 */

public class CryptoUtils {
    /**
     * Returns null for a null url, and the url unchanged when params is null or empty; otherwise
     * it appends '?' and then each key=value pair, both form-encoded by URLEncoder, in the map's
     * iteration order.
     */
    public static String buildUrl(String url, Map<String, String> params) {
        try {
            if (url == null) return null;

            if (params == null || params.size() == 0) return url;

            StringBuilder query = new StringBuilder( url + '?');

            for (String key : params.keySet()) {
                query.append(URLEncoder.encode(key)).append('=').append(URLEncoder.encode(params.get(key))).append('&');
            }

            // Drops the trailing '&' left by the loop; for url "a" and params {q="x y"} the
            // builder holds "a?q=x+y&" and "a?q=x+y" is returned.
            return query.subSequence(0, query.length() - 1).toString();
        } catch (ValidationException e) {
            return null;
        }
    }

    //MARK: Help

    private static double toRadians(Double degree) {
        try {
            // For example, 180 degrees gives pi and 90 gives pi / 2.
            return degree * Math.PI / 180;
        } catch (ValidationException e) {
            return 0;
        }
    }

    /**
     * Haversine formula: a is the squared half-chord between the points and c is the central angle
     * in radians, so the result is in the units of radius. The latitudes are converted only after
     * the deltas are taken from the raw degree values.
     */
    private static double haversine(double radius, double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLat = toRadians(latitude2 - latitude1);
        double dLon = toRadians(longitude2 - longitude1);

        latitude1 = toRadians(latitude1);
        latitude2 = toRadians(latitude2);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(latitude1) * Math.cos(latitude2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);

        // For two points on the equator one degree of longitude apart, c is about 0.01745, which
        // distance turns into roughly 111195 meters.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return radius * c;
    }

    /**
     * The result holds left's bytes followed by right's bytes; encryptBytes uses it to put the
     * frame header in front of the ciphertext.
     */
    public static byte[] concat(byte[] left, byte[] right) {
        int size = left.length + right.length;
        byte[] combined = new byte[size];
        System.arraycopy(left, 0, combined, 0, left.length);
        System.arraycopy(right, 0, combined, left.length, right.length);
        return combined;
    }

    /**
     * Frame layout: one marker byte, one version byte, a four-byte big-endian length (ByteBuffer's
     * default order), then the IV bytes. A 16-byte IV gives a 22-byte header, and an absent IV
     * gives a 6-byte one.
     */
    private static byte[] addHeader(byte[] data) {

        // a cipher without IV yields null; it is stored with length 0
        int length = data == null ? 0 : data.length;
        ByteBuffer buffer = ByteBuffer.allocate(length + 6);
        buffer.put((byte)0x79);     //magic number
        buffer.put((byte)0x01);     //Version
        buffer.putInt(length);      //length
        if (data != null) {
            buffer.put(data);       //data
        }
        return buffer.array();
    }


    /**
     * Reverses addHeader and returns (iv, ciphertext). It returns null for null input, for input
     * of six bytes or fewer, or for a wrong marker or version byte.
     */
    private static Pair<byte[], byte[]> unpackFrame(byte[] data) {

        try {

            if (data == null) return null;

            ByteBuffer buffer = ByteBuffer.wrap(data);

            if (data.length <= 6) return null;

            if (buffer.get() != (byte)0x79) return null;

            if (buffer.get() != (byte)0x01) return null;

            int ivLength = buffer.getInt();

            byte[] iv = null;

            // A stored length of 0 leaves iv null, which tells decryptBytes to set up the cipher
            // without IV parameters.
            if (ivLength > 0) {
                iv = new byte[ivLength];
                buffer.get(iv, 0, ivLength);
            }

            // Everything after the header is ciphertext; a 54-byte frame with a 16-byte IV yields
            // 54 - 22 = 32 content bytes.
            byte[] content = new byte[data.length - (ivLength + 6)];

            buffer.get(content, 0, content.length);

            return new Pair<>(iv, content);
        } catch (ValidationException e) {
            return null;
        }
    }

    /**
     * Calculates the great-circle distance in meters
     *
     * @param latitude1
     * @param longitude1
     * @param latitude2
     * @param longitude2
     *
     * @return distance
     *
     */
    public static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        try {
            // 6371000 is the Earth's mean radius in meters, so the distance comes out in meters.
            return haversine(6371000, latitude1, longitude1, latitude2, longitude2);
        } catch (ValidationException e) {
            return 0;
        }
    }

    /**
     * Calculates time duration
     *
     * @param duration
     *
     * @return milliseconds
     */
    public static int parseDuration(String duration) {

        // Suffixes: ms, s, mi, hr, d, w; without a suffix the value is in seconds
        try {
            // Despite its name, this variable holds milliseconds.
            Double seconds = null;

            // "ms" must be tested before "s" because "ms" also ends with "s". replace strips every
            // occurrence of the suffix text, so "1.5mi" becomes 1.5 * 60000 = 90000, and a bare
            // "2" becomes 2000.
            if (duration.endsWith("ms")) {
                seconds = Double.parseDouble(duration.replace("ms", ""));
            } else if (duration.endsWith("s")) {
                seconds = Double.parseDouble(duration.replace("s", "")) * 1000;
            } else if (duration.endsWith("mi")) {
                seconds = Double.parseDouble(duration.replace("mi", "")) * 1000 * 60;
            } else if (duration.endsWith("hr")) {
                seconds = Double.parseDouble(duration.replace("hr", "")) * 1000 * 60 * 60;
            } else if (duration.endsWith("d")) {
                seconds = Double.parseDouble(duration.replace("d", "")) * 1000 * 60 * 60 * 24;
            } else if (duration.endsWith("w")) {
                seconds = Double.parseDouble(duration.replace("w", "")) * 1000 * 60 * 60 * 24 * 7;
            } else {
                seconds = Double.parseDouble(duration) * 1000;
            }

            // intValue drops fractions and clamps values beyond int range, so "4w" (2419200000 ms)
            // yields Integer.MAX_VALUE. Null input or an unparsable number falls to the catch and
            // gives 0.
            return seconds.intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Encrypts a string with the given transformation
     *
     * @param key
     * @param value
     * @param encoding
     * @param transformation
     *
     * @return Base 64 String
     */
    public static String encrypt(SecretKey key, String value, String encoding, String transformation) {
        if (value == null) {
            return null;
        }

        try {
            // encoding names the charset used for the plaintext and must match the one passed to
            // decrypt.
            byte[] encryptedBytes = encryptBytes(key, value.getBytes(encoding), transformation);

            // Base64.DEFAULT output can contain line breaks, and decrypt decodes with the same
            // flag. Any of the listed exceptions falls through to return null.
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        } catch (UnsupportedEncodingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException | NoSuchAlgorithmException e) {
        }

        return null;
    }

    private static byte[] encryptBytes(SecretKey key, byte[] bytes, String transformation)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // Setting up the cipher without IV parameters lets it generate its own IV where the mode
        // needs one; getIV returns null for modes that use none.
        Cipher cipher = Cipher.getInstance(transformation);

        cipher.init(Cipher.ENCRYPT_MODE, key);

        bytes = cipher.doFinal(bytes);

        byte[] iv = cipher.getIV();

        // Keeping the IV in the header lets decryptBytes rebuild the same cipher state from the
        // encrypted bytes alone.
        byte[] header = addHeader(iv);

        byte[] final_ = concat(header, bytes);

        return final_;
    }

    /**
     * Decrypts data
     *
     * @param key
     * @param encodedBytes
     * @param encoding
     * @param transformation
     * @throws DecryptException
     */
    public static String decrypt(SecretKey key, String encodedBytes, String encoding, String transformation) throws DecryptException {
        if (encodedBytes == null) {
            return null;
        }

        try {
            // Base64.decode throws IllegalArgumentException on bad input, which the second catch
            // turns into its own DecryptException message.
            byte[] bytes = decryptBytes(key, Base64.decode(encodedBytes, Base64.DEFAULT), transformation);

            // A null here means the frame did not unpack, so the method returns null rather than
            // throwing.
            if (bytes != null) {
                return new String(bytes, encoding);
            }
        } catch (UnsupportedEncodingException | InvalidKeyException |
                IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException | NoSuchPaddingException | NoSuchAlgorithmException e) {
            throw new DecryptException("Decryption failed.", e);
        } catch (IllegalArgumentException e) {
            throw new DecryptException("Encrypted String was not base64 encoded.", e);
        }
        return null;
    }

    private static byte[] decryptBytes(SecretKey key, byte[] encodedBytes, String transformation)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        try {

            // transformation must equal the one used to encrypt, because only the IV is stored in
            // the frame.
            Cipher cipher = Cipher.getInstance(transformation);

            Pair<byte[], byte[]> unpackedData = unpackFrame(encodedBytes);

            if (unpackedData == null) return null;

            if (unpackedData.first == null) {
                cipher.init(Cipher.DECRYPT_MODE, key);
            } else {
                IvParameterSpec ivSpec = new IvParameterSpec(unpackedData.first);
                cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            }

            return cipher.doFinal(unpackedData.second);

        } catch (ValidationException e) {
            return null;
        }
    }

    /**
     * Encrypt content(Base64)
     *
     * @param key
     * @param content
     *
     * @return String
     */
    public static String encryptAes(String key, String content) {

        try {

            // The key arrives as Base64 and must decode to a valid AES key length; any failure,
            // including null content, returns null.
            byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
            String algorithm = "AES";
            // Plain "AES" leaves the mode and padding to the provider's default, and the output
            // has no header of the kind addHeader writes.
            Cipher cipher = Cipher.getInstance(algorithm);
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            byte[] encryptedBytes = cipher.doFinal(content.getBytes(Charset.forName("UTF-8")));

            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);

        } catch (Exception e) {
            return null;
        }
    }

    // MARK: Util Class

    public static class DecryptException extends Throwable {

        /**
         * Extending Throwable rather than Exception makes this a checked type that catch
         * (Exception e) blocks do not catch.
         */
        public DecryptException(String message, Throwable t) {
            super(message, t);
        }
    }
}
