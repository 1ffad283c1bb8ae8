/*
 * Reads the boolean under "e" from a JSON object and returns itself; a null object or a missing or
 * non-boolean value leaves the flag false.
 */
package br.com.calretec.data;

import org.json.JSONObject;

public class EnabledFlag {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public EnabledFlag parse(JSONObject object) {
        try {
            enabled = object.getBoolean("e");
        } catch (Exception ignored) {
            enabled = false;
        }

        return this;
    }
}
