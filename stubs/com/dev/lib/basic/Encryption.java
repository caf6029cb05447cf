/*
 * Stand-in for com.dev.lib.basic, which no registry serves: the MD5 digest the app names.
 */
package com.dev.lib.basic;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encryption {

    private static final Encryption INSTANCE = new Encryption();

    public static Encryption getInstance() {
        return INSTANCE;
    }

    /** The MD5 digest of the text's UTF-8 bytes as 32 lower-case hex digits. */
    public String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
