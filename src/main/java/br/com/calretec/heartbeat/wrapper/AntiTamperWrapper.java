package br.com.calretec.heartbeat.wrapper;

public class AntiTamperWrapper {

    private static native boolean function977(String packageName, int uid);

    /**
     * The native boolean result is not passed back to the caller.
     */
    public void checkTampering(String packageName,int uid){
        function977(packageName,uid);
    };
}
