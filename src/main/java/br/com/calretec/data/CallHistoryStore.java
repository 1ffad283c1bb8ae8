package br.com.calretec.data;

import br.com.calretec.calllog.CallHistoryEntry;
import br.com.calretec.calllog.CallStats;
import br.com.calretec.calllog.ClientVersionCache;

/**
 * What the call check keeps between runs: the active call, its throttling stats, the last
 * verification sent, and the values written at start.
 */
public interface CallHistoryStore {
    CallHistoryEntry getHeartbeatCacheData();

    void saveHeartbeatCache(CallHistoryEntry entry);

    CallStats getAppState();

    void saveAppState(CallStats state);

    void clearAppState();

    ClientVersionCache getClientVersionCache();

    void saveClientVersionCache(ClientVersionCache cache);

    String getContentKey();

    long getRequestTtl();

    boolean isRooted();
}
