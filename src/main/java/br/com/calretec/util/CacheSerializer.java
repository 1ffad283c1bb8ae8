/*
 * Turns any object into JSON with a default Gson, made fresh for each call.
 */
package br.com.calretec.util;

import com.google.gson.Gson;

public final class CacheSerializer {

    private CacheSerializer() {
    }

    public static String toJson(Object value) {
        return new Gson().toJson(value);
    }
}
