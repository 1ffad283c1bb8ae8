package br.com.calretec.heartbeat.wrapper;

import android.content.Context;

import br.com.calretec.data.DigestStore;
import br.com.calretec.identity.DeviceIdentity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IdentificatorImpl implements DeviceIdentity {

    static {
        try {
            System.loadLibrary("digest");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("OFDHB:033");
        }
    }

    public IdentificatorImpl(Context ctx, DigestStore digestDataStore) {
        appContext = ctx;
        digestStore = digestDataStore;
    }

    /**
     * Static, so the context from the most recent constructor call is the one getContext()
     * returns.
     */
    private static Context appContext;
    private DigestStore digestStore;

    public static Context getContext() {
        return appContext;
    }

    /**
     * Kind 1 reads digest 1. Any other value reads digest 2.
     */
    private synchronized String readDigest(int kind) {
        try {
            if (kind == 1) {
                return getNativeDigest1();
            }
            return getNativeDigest2();
        } catch (UnsatisfiedLinkError e) {
            System.err.println("OFDHB:033");
        }
        return "";
    }

    private static native String getNativeDigest1();

    private static native String getNativeDigest2();

    private static native String function394(int kind);

    public static String getDigest(int kind) {
        try {
            return function394(kind);
        } catch (UnsatisfiedLinkError e) {
            System.err.println("OFDHB:033");
        }
        return "";
    }

    @Override
    public long getTimestamp() {
        return digestStore.getTimestamp();
    }

    @Override
    public List<Map<String, String>> getEntries() {
        // If the store fails, it is reset and an empty list is returned, so callers never get an
        // exception.
        try {
            return digestStore.getEntries();
        } catch (Exception e) {
            refreshCache();
        }

        return new ArrayList<Map<String, String>>();
    }

    private void refreshCache() {
        try {
            digestStore.reset();
        } catch (Exception ignored) {

        }
    }

    private String cacheDigest1() {
        String digest = readDigest(1);
        digestStore.setDigest1(digest);
        return digest;
    }

    private String cacheDigest2() {
        String digest = readDigest(2);
        digestStore.setDigest2(digest);
        return digest;
    }

    @Override
    public String	getDigest2() {
        // Only null triggers a native read. A cached "" (from a failed load) is returned without
        // reading again.
        String digest = digestStore.getDigest2();

        if (digest == null) {
            return cacheDigest2();
        }

        return digest;
    }

    @Override
    public String	getDigest1() {
        String digest = digestStore.getDigest1();

        if (digest == null) {
            return cacheDigest1();
        }

        return digest;
    }
}
