package br.com.calretec.calllog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a caller verification request.
 */
public class VerificationRequest {
    private String digest1;
    private String digest2;
    private long expiry;
    private String callerId;
    private String nonce;
    private boolean rooted;

    public void setDigest1(String digest1) {
        this.digest1 = digest1;
    }

    public void setDigest2(String digest2) {
        this.digest2 = digest2;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setRooted(boolean rooted) {
        this.rooted = rooted;
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("d1", digest1);
        json.put("d2", digest2);
        json.put("x", expiry);
        json.put("c", callerId);
        json.put("n", nonce);
        json.put("r", rooted);
        return json.toString();
    }
}
