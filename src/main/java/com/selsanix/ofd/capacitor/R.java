package com.selsanix.ofd.capacitor;

public final class R {
    private R() {}
}
