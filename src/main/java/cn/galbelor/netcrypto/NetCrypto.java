/*
 * One static call computes an MD5 digest over the body's UTF-8 bytes and formats it as 32
 * lowercase hex digits. It then joins the digest to the URL with "?" or "&", depending on whether
 * a query is already present.
 */
package cn.galbelor.netcrypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs request URLs with a digest of the request body.
 */
public class NetCrypto {

    /**
     * Returns the url with "sign" = lowercase hex MD5 of the body (UTF-8) added as a query parameter.
     */
    public static String signUrl(String url, String body) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on every Java platform, so the checked exception is
            // wrapped as unchecked.
            throw new IllegalStateException(e);
        }
        byte[] digest = md5.digest(body.getBytes(StandardCharsets.UTF_8));
        StringBuilder sign = new StringBuilder();
        for (byte b : digest) {
            sign.append(String.format("%02x", b & 0xff));
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "sign=" + sign;
    }
}
