package br.com.calretec.heartbeat.nestedvirtualization;

/**
 * A nested virtualization check result, kept as its raw text.
 */
public class NestedVirtualizationResult {
    private final String raw;

    public NestedVirtualizationResult() {
        this("");
    }

    public NestedVirtualizationResult(String raw) {
        this.raw = raw;
    }

    @Override
    public String toString() {
        return raw;
    }
}
