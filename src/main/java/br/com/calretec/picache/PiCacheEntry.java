package br.com.calretec.picache;

/**
 * One entry of the package-info cache (JSON through Gson).
 */
public class PiCacheEntry {
}
