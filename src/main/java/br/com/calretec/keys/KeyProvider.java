package br.com.calretec.keys;

import br.com.calretec.data.HeartbeatStorage;

/**
 * The keys the server handed out at start, kept encrypted in HeartbeatStorage under their names.
 */
public class KeyProvider {
    private final HeartbeatStorage storage;

    public KeyProvider(HeartbeatStorage storage) {
        this.storage = storage;
    }

    public String getKey(String name) {
        return storage.getEncryptedValue(name);
    }
}
