/*
 * A cache kept as raw JSON text; parse returns a fresh instance.
 */
package br.com.calretec.network;

public class AdvertisingCache extends StoredJson {

    public AdvertisingCache parse(String json) {
        return holding(new AdvertisingCache(), json);
    }
}
