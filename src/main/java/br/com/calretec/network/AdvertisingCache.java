package br.com.calretec.network;

/**
 * Kept as the JSON text it was stored with: parse gives back what toJson wrote.
 */
public class AdvertisingCache {
    private String json = "";

    public AdvertisingCache parse(String json) {
        AdvertisingCache result = new AdvertisingCache();
        result.json = json;
        return result;
    }

    public String toJson() {
        return json;
    }
}
