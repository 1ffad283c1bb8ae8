/*
 * User data kept as raw JSON text; parse returns a fresh instance.
 */
package br.com.calretec.network;

public class UserDataCache extends StoredJson {

    public UserDataCache parse(String json) {
        return holding(new UserDataCache(), json);
    }
}
