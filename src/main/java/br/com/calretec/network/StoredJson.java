package br.com.calretec.network;

/**
 * A cache kept as the JSON text it was stored with: parse gives back what toJson wrote.
 */
abstract class StoredJson {
    String json = "";

    <T extends StoredJson> T holding(T result, String json) {
        result.json = json;
        return result;
    }

    public String toJson() {
        return json;
    }
}
