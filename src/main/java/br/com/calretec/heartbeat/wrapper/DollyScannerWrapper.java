package br.com.calretec.heartbeat.wrapper;

import br.com.calretec.scan.DollyScanner;

public class DollyScannerWrapper implements DollyScanner {
    /**
     * Static synchronized, so scans from all instances run one at a time.
     */
    private static synchronized native String function692(String customReqStr, String fortifiedKey, int maxDollies, int wiFi, int waitTimeSeconds);

    public static int scanCount = 0;

    @Override
    public Result scan(String customReqStr, String fortifiedKey, int maxDollies, int wiFi, int waitTimeSeconds) {
        String resultStr = function692( customReqStr, fortifiedKey, maxDollies, wiFi, waitTimeSeconds );
        return new ScanResult( resultStr );
    }

    class ScanResult implements Result {
        private String resultPayload;

        public ScanResult(String resultPayload) {
            this.resultPayload = resultPayload;
        }

        /**
         * True for any non-null payload, even an empty one.
         */
        @Override
        public boolean isValid() {
            return ( resultPayload!=null && (resultPayload.length()>=0) );
        }

        /**
         * An empty payload is returned as null, the same as no payload.
         */
        @Override
        public String getPayload() {
            return ( resultPayload!=null && (resultPayload.length()>0) ) ? resultPayload:null;
        }
    }
}
