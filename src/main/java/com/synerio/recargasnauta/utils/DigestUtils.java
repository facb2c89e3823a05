/*
 * md5 forwards to md5Raw, which hashes the text and then hex-encodes the digest byte by byte.
 */
package com.synerio.recargasnauta.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the UTF-8 bytes of a text, as 32 lower-case hex digits. The code gives no hint of how
 * md5 and md5Raw should differ, so both return the same value.
 */
public class DigestUtils {

    public static String md5(String s) {
        return md5Raw(s);
    }

    public static String md5Raw(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255 and %02x pads it to two digits: byte
                // -1 gives "ff" and byte 10 gives "0a", so the text is always 32 characters long.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
