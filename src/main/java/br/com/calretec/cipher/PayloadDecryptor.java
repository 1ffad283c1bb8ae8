package br.com.calretec.cipher;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a verification answer: AES/CBC under the request's nonce (Base64 of 16 bytes).
 */
public class PayloadDecryptor {

    public String decrypt(byte[] enc, String nonce, byte[] iv) throws DecryptionException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(Base64.decode(nonce, Base64.DEFAULT), "AES");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            return new String(cipher.doFinal(enc), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new DecryptionException(e);
        }
    }

    public static class DecryptionException extends Exception {
        public DecryptionException(Throwable cause) {
            super(cause);
        }
    }
}
