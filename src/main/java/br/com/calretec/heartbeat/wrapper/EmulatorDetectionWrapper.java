package br.com.calretec.heartbeat.wrapper;

import java.util.ArrayList;
import java.util.List;

public class EmulatorDetectionWrapper {

    private static native void function978(List<String> traits);

    /**
     * Lists the suspect traits detected by the native check.
     * @return A list of traits detected by the native lib.
     */
    public List<String> listEmulatorTraits() {
        List<String> traits = new ArrayList<>();
        function978(traits);
        return traits;
    }
}
