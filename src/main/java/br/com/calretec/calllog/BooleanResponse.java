package br.com.calretec.calllog;

import org.json.JSONObject;

public class BooleanResponse {

    private boolean enabled;

    /**
     * Any failure, including null, bad JSON or a missing "1", gives enabled = false.
     */
    public BooleanResponse parse(String data){
        try {

            JSONObject object = new JSONObject(data);
            enabled = object.getBoolean("1");

        } catch (Exception ex) {
            enabled = false;
        }
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
