package br.com.calretec.heartbeat;

/**
 * The outcome of Heartbeat.start, with the server's HTTP status (RequestClient.NO_RESPONSE when
 * the server could not be reached).
 */
public interface StartCallback {
    void onSuccess(int statusCode);

    void onFailure(int statusCode);
}
