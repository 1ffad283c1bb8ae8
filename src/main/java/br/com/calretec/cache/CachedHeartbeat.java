package br.com.calretec.cache;

import br.com.calretec.calllog.CallHistoryEntry;

/**
 * The cached heartbeat entry is the stored active call.
 */
public class CachedHeartbeat extends CallHistoryEntry {
}
