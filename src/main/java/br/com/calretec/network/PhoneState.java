package br.com.calretec.network;

/**
 * Kept as the JSON text it was stored with: parse gives back what toJson wrote.
 */
public class PhoneState {
    private String json = "";

    public PhoneState parse(String json) {
        PhoneState result = new PhoneState();
        result.json = json;
        return result;
    }

    public String toJson() {
        return json;
    }
}
