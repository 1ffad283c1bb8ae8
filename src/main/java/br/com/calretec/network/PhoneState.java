/*
 * Phone state kept as raw JSON text; parse returns a fresh instance.
 */
package br.com.calretec.network;

public class PhoneState extends StoredJson {

    public PhoneState parse(String json) {
        return holding(new PhoneState(), json);
    }
}
