package br.com.calretec.heartbeat.wrapper;

/**
 * Wrapper around the native debug detection checks.
 */
public class DebugDetectionWrapper {

    private static native boolean function665();

    private static native boolean function667();

    /**
     * Each call runs the native check again; results are never cached.
     */
    public boolean isDebuggerAttached() {
        return function667();
    }

    public boolean isDebugFlagSet() {
        return function665();
    }

}
