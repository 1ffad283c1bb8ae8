/*
 * Declares scan, which takes a request, a key and limits, and its Result type.
 */
package br.com.calretec.scan;

public interface DollyScanner {
    Result scan(String customReqStr, String fortifiedKey, int maxDollies, int wiFi, int waitTimeSeconds);

    interface Result {
        boolean isValid();

        String getPayload();
    }
}
