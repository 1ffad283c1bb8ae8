package br.com.calretec.heartbeat.calleridwatchlist;

/**
 * Tells whether a CallActionActivity is on screen; the activity sets it while it lives.
 */
public class CallActionActivityObserver {
    private static final CallActionActivityObserver instance = new CallActionActivityObserver();

    private volatile boolean showing;

    public static CallActionActivityObserver getInstance() {
        return instance;
    }

    public boolean isShowing() {
        return showing;
    }

    void setShowing(boolean showing) {
        this.showing = showing;
    }
}
