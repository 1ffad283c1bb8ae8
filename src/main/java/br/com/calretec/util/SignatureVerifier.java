package br.com.calretec.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureVerifier {

    /**
     * True when signature is the HMAC-SHA256 of data under key. Any failure counts as invalid.
     */
    public boolean verify(byte[] signature, String key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return MessageDigest.isEqual(mac.doFinal(data), signature);
        } catch (Exception e) {
            return false;
        }
    }
}
