/*
 * Static helpers in three groups. The first is MD5 hex digests under several names. The second is
 * SHA-256 key derivation and AES-CBC encryption with the random IV placed in front of the output.
 * The third is input checks and length rules for phone numbers, passwords, codes and post text.
 * Checked crypto exceptions are rethrown as IllegalStateException.
 */
package cn.galbelor.genpai.util;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests, the QQ userdata cipher, and checks of what the user types on the sign-in screens.
 */
public class CryptoUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private CryptoUtils() {
    }

    /**
     * Lowercase hex of the MD5 digest of the text's UTF-8 bytes.
     */
    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The mask after the shift drops the sign bits that Java extends into a negative
                // byte; for example, byte 0xA3 gives 'a' then '3'.
                out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX[digest[i] & 0x0f];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 32 hex characters identifying the text (a cache key).
     */
    public static String digest(String text) {
        // digest, hash, encryptPassword and encode all return the same md5Hex output for the same
        // input.
        return md5Hex(text);
    }

    /**
     * The auth key: md5hex(password + nonce + mid), computed the same way by the server.
     */
    public static String hash(String text) {
        return md5Hex(text);
    }

    /**
     * The "pw" sent to the server: md5hex of the plain password.
     */
    public static String encryptPassword(String password) {
        return md5Hex(password);
    }

    /**
     * The stored password made from a secret the user typed (an SMS code), in the same md5hex form as "pw".
     */
    public static String encode(String secret) {
        return md5Hex(secret);
    }

    /**
     * A 128-bit AES key: the first 16 bytes of the SHA-256 digest of the seed.
     */
    public static byte[] deriveKey(String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(UTF_8));
            // Keeps the first 16 of the 32 digest bytes, the key size AES-128 needs.
            return Arrays.copyOf(digest, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES/CBC/PKCS5Padding with a random IV; returns Base64 (no wrap) of IV followed by the cipher text.
     */
    public static String encrypt(String plain, byte[] key) {
        try {
            byte[] iv = new byte[16];
            // A new IV on each call makes equal inputs encrypt differently, so a reader must take
            // the first 16 decoded bytes as the IV.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A key that is not 16, 24 or 32 bytes makes init throw, which surfaces as
            // IllegalStateException.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(UTF_8));
            // The output is 16 bytes plus the padded length. For example, 5 bytes of plaintext pad
            // to 16, giving 32 bytes and 44 Base64 characters.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 6 to 16 visible ASCII characters (letters, digits and symbols, no spaces).
     */
    public static boolean isValidPassword(String password) {
        // matches tests the whole string, so a space or a non-ASCII character anywhere fails.
        return password != null && password.matches("[\\x21-\\x7e]{6,16}");
    }

    /**
     * Region 86: 11 digits starting with 1; other regions: 5 to 15 digits; an unknown region (-1) fails.
     */
    public static boolean isValidPhone(int regionCode, String phone) {
        // Rejects the -1 that parseCode returns for unreadable text, and also zero.
        if (regionCode <= 0 || TextUtils.isEmpty(phone)) {
            return false;
        }
        if (regionCode == 86) {
            // For region 86 the number must be exactly 11 digits starting with 1. A plus sign,
            // space or dash fails in any region, because only digits are allowed.
            return phone.matches("1\\d{10}");
        }
        return phone.matches("\\d{5,15}");
    }

    /**
     * The SMS code: 4 to 6 digits.
     */
    public static boolean isValidVerifyCode(String code) {
        return code != null && code.matches("\\d{4,6}");
    }

    /**
     * Country-code text such as "+86" as an int, or -1 when it is empty or not a number.
     */
    public static int parseCode(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return -1;
        }
        try {
            // Removes every '+', not only a leading one, and then trims; "+86 " gives 86, while
            // "86a" gives -1.
            return Integer.parseInt(text.toString().replace("+", "").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Weibo length of one character: ASCII counts 0.5, anything else (CJK) 1.
     */
    private static double charLength(char c) {
        // The test runs on UTF-16 code units, so a character outside the BMP counts as 2.
        return c < 128 ? 0.5 : 1;
    }

    /**
     * Weibo length of the text: one unit per CJK character, half a unit per ASCII character.
     */
    public static double textLength(String text) {
        double length = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                length += charLength(text.charAt(i));
            }
        }
        return length;
    }

    /**
     * The longest start of the text whose textLength is at most maxLength.
     */
    public static String truncate(String text, double maxLength) {
        if (text == null) {
            return null;
        }
        double length = 0;
        int end = 0;
        while (end < text.length()) {
            // Greedy scan: "ab中" with maxLength 1 keeps a and b at 0.5 each, then stops because 中
            // would bring the total to 2.
            double next = length + charLength(text.charAt(end));
            if (next > maxLength) {
                break;
            }
            length = next;
            end++;
        }
        // Keeps a surrogate pair whole.
        if (end > 0 && end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
            end--;
        }
        // end never passes the text's length, so substring cannot throw. A maxLength below 0.5
        // gives an empty string.
        return text.substring(0, end);
    }
}
