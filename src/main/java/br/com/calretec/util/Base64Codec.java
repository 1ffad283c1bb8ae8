/*
 * Wraps Android's Base64. encode gives unwrapped text, while decode takes the caller's flags, so
 * both sides must agree on them.
 */
package br.com.calretec.util;

import android.util.Base64;

public class Base64Codec {

    /**
     * One line, no trailing newline (Base64.NO_WRAP).
     */
    public String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public byte[] decode(String text, int flags) {
        return Base64.decode(text, flags);
    }
}
