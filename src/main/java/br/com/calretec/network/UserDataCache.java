package br.com.calretec.network;

/**
 * Kept as the JSON text it was stored with: parse gives back what toJson wrote.
 */
public class UserDataCache {
    private String json = "";

    public UserDataCache parse(String json) {
        UserDataCache result = new UserDataCache();
        result.json = json;
        return result;
    }

    public String toJson() {
        return json;
    }
}
