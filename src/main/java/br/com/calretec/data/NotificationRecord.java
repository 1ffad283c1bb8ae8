package br.com.calretec.data;

public class NotificationRecord {
    private final String primaryKey;
    private final String secondaryKey;
    private final long time;

    public NotificationRecord(String primaryKey, String secondaryKey, long time) {
        this.primaryKey = primaryKey;
        this.secondaryKey = secondaryKey;
        this.time = time;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getSecondaryKey() {
        return secondaryKey;
    }

    public long getTime() {
        return time;
    }
}
