package br.com.calretec.calllog;

import android.util.Base64;

import br.com.calretec.cipher.PayloadDecryptor;
import br.com.calretec.data.CallHistoryStore;
import br.com.calretec.data.PrefsStore;
import br.com.calretec.heartbeat.crypto.MidCrypt;
import br.com.calretec.heartbeat.utils.OFDException;
import br.com.calretec.identity.DeviceIdentity;
import br.com.calretec.keys.KeyProvider;
import br.com.calretec.net.RequestClient;
import br.com.calretec.util.Base64Codec;
import br.com.calretec.util.CallBuffer;
import br.com.calretec.util.PhoneNumberMatcher;
import br.com.calretec.util.SignatureVerifier;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

public class SignedRequestSender {
    private final Base64Codec base64;
    private final MidCrypt cipher;
    private final SignatureVerifier verifier;
    private final PayloadDecryptor decryptor;
    private final RequestClient httpClient;
    private final OFDException exceptionHandler;
    private final PhoneNumberMatcher strings;
    private final CallBuffer hasher;
    private final DeviceIdentity identity;
    private final CallHistoryStore storage;
    private final KeyProvider keyProvider;
    private final PrefsStore prefsStore;

    private final VerificationRequest requestBuilder;
    private final Map<String, String> headers;

    /**
     * The nonce belongs to the latest request and is used to decrypt its response.
     */
    private String nonce;
    private CallSettings callSettings;

    public SignedRequestSender(Base64Codec base64, MidCrypt cipher, SignatureVerifier verifier, PayloadDecryptor decryptor, RequestClient httpClient, OFDException exceptionHandler, PhoneNumberMatcher strings, CallBuffer hasher, DeviceIdentity identity, CallHistoryStore storage, KeyProvider keyProvider, PrefsStore prefsStore, VerificationRequest requestBuilder, Map<String, String> headers) {
        this.base64 = base64;
        this.cipher = cipher;
        this.verifier = verifier;
        this.decryptor = decryptor;
        this.httpClient = httpClient;
        this.exceptionHandler = exceptionHandler;
        this.strings = strings;
        this.hasher = hasher;
        this.identity = identity;
        this.storage = storage;
        this.keyProvider = keyProvider;
        this.prefsStore = prefsStore;
        this.requestBuilder = requestBuilder;
        this.headers = headers;
    }

    private String encrypt(String content) {
        String key = callSettings.getCryptoKey();
        return base64.encode(cipher.encrypt(content, key));
    }

    private String decryptResponse(byte[] data) throws PayloadDecryptor.DecryptionException {
        String body = new String(data);
        // The body is base64 text: a 16-byte IV followed by the ciphertext. A decoded body shorter
        // than 16 bytes makes copyOfRange throw.
        byte[] combined = base64.decode(body, Base64.DEFAULT);
        byte[] iv = Arrays.copyOfRange(combined, 0, 16);
        byte[] enc = Arrays.copyOfRange(combined, 16, combined.length);
        return decryptor.decrypt(enc, nonce, iv);
    }

    private void generateNonce() {
        // A fresh 16-byte random nonce is made per request and sent base64-encoded.
        byte[] byteNonce = new byte[16];
        new SecureRandom().nextBytes(byteNonce);
        nonce = base64.encode(byteNonce);
    }

    /**
     * Checks the X-Signature header against a digest of the base64-decoded response body.
     */
    private boolean verifySignature(String signature, byte[] data) {
        String body = new String(data);
        byte[] bodyBytes = base64.decode(body, Base64.DEFAULT);
        byte[] bodyDigest = hasher.digest(bodyBytes);
        byte[] signatureBytes = base64.decode(signature, Base64.DEFAULT);

        return verifier.verify(signatureBytes, callSettings.getCryptoKey(), bodyDigest);
    }

    private void fillRequest(final String callerId) {
        requestBuilder.setDigest1(identity.getDigest1());
        requestBuilder.setDigest2(identity.getDigest2());
        // Expiry is now + TTL. For example, a TTL of 30000 means the request expires 30 s after it
        // was built.
        long validationTimestamp = System.currentTimeMillis() + storage.getRequestTtl();
        requestBuilder.setExpiry(validationTimestamp);
        requestBuilder.setCallerId(callerId);
        requestBuilder.setNonce(nonce);

        requestBuilder.setRooted(storage.isRooted());
    }

    public void sendRequest(final String callerId, final ResponseCallback callback) {
        try {
            // Must run before fillRequest, which copies the nonce into the request.
            generateNonce();
            fillRequest(callerId);

            // Must be loaded before encrypt() and the headers below, which read callSettings.
            callSettings = prefsStore.getSession().getCallSettings();

            // The headers map is shared and changed on every call, so these values replace the
            // ones from the last request.
            headers.put(strings.lookup(203), keyProvider.getKey(strings.lookup(204)));
            headers.put(strings.lookup(134), "1");
            headers.put(strings.lookup(133), callSettings.getClientToken());

            String requestBodyJson = requestBuilder.toJson();
            String encRequest = encrypt(requestBodyJson);

            httpClient.post(callSettings.getEndpoint(), headers, encRequest.getBytes(), new RequestClient.Callback() {
                @Override
                public void onSuccess(RequestClient.Response response) {
                    try {

                        final int code = response.getStatusCode();
                        final String signature = response.getHeaders().get("X-Signature").get(0);
                        final byte[] data = response.getBody();

                        // A non-200 status or a bad signature ends the call as a failure.
                        if ((code != 200) || (!verifySignature(signature, data))) {
                            callback.onFailure();
                            return;
                        }

                        String json = decryptResponse(data);

                        BooleanResponse responseObject = new BooleanResponse().parse(json);
                        callback.onSuccess(responseObject);

                    } catch (Exception exception) {
                        // Errors while handling the response are reported as code 266 and end
                        // the call as a failure.
                        exceptionHandler.reportError(exception, "266");
                        callback.onFailure();
                    }
                }

                @Override
                public void onFailure(RequestClient.Response response) {
                    exceptionHandler.reportError("279");
                    callback.onFailure();
                }
            });

        } catch (Exception exception) {
            // Errors while building or sending are reported as code 268 and end the call as a
            // failure.
            exceptionHandler.reportError(exception, "268");
            callback.onFailure();
        }
    }

    public interface ResponseCallback {
        void onSuccess(BooleanResponse response);

        void onFailure();
    }
}
