package br.com.calretec.heartbeat.wrapper;

public class RootGiskWrapper {

    private static native boolean function634();

    private static native boolean function635();

    private static native boolean function636();

    private static native boolean function638();

    private static native boolean function639();

    private static native boolean function640();

    private static native boolean function641();

    public boolean hasSuBinary() {
        return function634();
    }

    public boolean hasRootManagementApp() {
        return function635();
    }

    public boolean hasDangerousProps() {
        return function640();
    }


    public boolean hasRwSystem() {
        return function641();
    }

    public boolean hasTestKeys() {
        return function636();
    }

    public boolean hasSuperUserApk() {
        return function638();
    }

    public boolean hasRootCloaking() {
        return function639();
    }
}
