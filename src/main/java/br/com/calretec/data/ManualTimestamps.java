package br.com.calretec.data;

public class ManualTimestamps {
    private long lastUpdate;
    private long lastScanApps;
    private long lastClientEvent;
    private long lastEvent;

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getLastScanApps() {
        return lastScanApps;
    }

    public void setLastScanApps(long lastScanApps) {
        this.lastScanApps = lastScanApps;
    }

    public long getLastClientEvent() {
        return lastClientEvent;
    }

    public void setLastClientEvent(long lastClientEvent) {
        this.lastClientEvent = lastClientEvent;
    }

    public long getLastEvent() {
        return lastEvent;
    }

    public void setLastEvent(long lastEvent) {
        this.lastEvent = lastEvent;
    }
}
