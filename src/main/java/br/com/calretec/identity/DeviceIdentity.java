package br.com.calretec.identity;

import java.util.List;
import java.util.Map;

public interface DeviceIdentity {
    long getTimestamp();

    List<Map<String, String>> getEntries();

    String getDigest1();

    String getDigest2();

    /**
     * The preferences key is prefix then suffix, both from the device digests.
     */
    default String getKeyPrefix() {
        return getDigest1();
    }

    default String getKeySuffix() {
        return getDigest2();
    }
}
