/*
 * Gson holder for the package-info cache, mapping string keys to entries; the map is null until it
 * is set.
 */
package br.com.calretec.picache;

import java.util.HashMap;

public class PiCache {
    private HashMap<String, PiCacheEntry> entries;

    public HashMap<String, PiCacheEntry> getEntries() {
        return entries;
    }

    public void setEntries(HashMap<String, PiCacheEntry> entries) {
        this.entries = entries;
    }
}
