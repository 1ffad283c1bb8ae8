package br.com.calretec.calllog;

import br.com.calretec.data.CallHistoryStore;
import br.com.calretec.data.PrefsStore;
import br.com.calretec.device.AppInfo;
import br.com.calretec.device.DeviceInfo;
import br.com.calretec.heartbeat.utils.OFDException;
import br.com.calretec.task.BaseTask;
import br.com.calretec.util.PhoneNumberMatcher;
import br.com.calretec.work.WorkExecutor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Checks the current or last call against the watchlist and fires listener actions. Each action is
 * throttled through CallStats.
 */
public class CallCheckTask extends BaseTask {
    /**
     * Static, so only one run() is active across all instances. Every exit path must set it back
     * to false. The async path does this in the callbacks.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    private final OFDException logger;
    private final PrefsStore prefsStore;
    private final DeviceInfo deviceInfo;
    private final AppInfo appInfo;
    private final SignedRequestSender requestSender;
    private final CheckListener actionPerformer;
    private final CallHistoryStore storage;
    private CallSettings config;
    private final WatchlistMatcher resolver;

    private CallHistoryEntry activeCall;

    private CallStats stats;
    private long lastTimestamp;

    private final String keyTc;
    private final String keyBc;
    private final String keyUc;
    private final String keyFc;
    private final String keySa;

    private final Set<String> seen;
    private final Map<String, String> actionNames;

    public CallCheckTask(WorkExecutor executor, PhoneNumberMatcher strings, OFDException logger, CallHistoryStore storage, DeviceInfo deviceInfo, AppInfo appInfo, PrefsStore prefsStore, SignedRequestSender signedRequestSender, WatchlistMatcher resolver, CheckListener actionPerformer) {
        super(executor);
        this.logger = logger;
        this.storage = storage;
        this.deviceInfo = deviceInfo;
        this.appInfo = appInfo;
        this.prefsStore = prefsStore;
        this.requestSender = signedRequestSender;
        this.resolver = resolver;
        this.actionPerformer = actionPerformer;

        keyTc = strings.lookup(206);
        keyBc = strings.lookup(202);
        keyUc = strings.lookup(205);
        keyFc = strings.lookup(201);
        keySa = strings.lookup(207);

        seen = new HashSet<>();
        // Map.of throws if any lookup returns null or two lookups return the same string, so the
        // keys must be distinct.
        actionNames = Map.of(keyBc, "bc", keyUc, "uc", keyFc, "fc", keySa, "sa",keyTc,"tc");
    }

    @Override
    public void run() {

        try {
            if (running.getAndSet(true)) {
                return;
            }

            config = prefsStore.getSession().getCallSettings();

            activeCall = storage.getHeartbeatCacheData();
            stats = storage.getAppState();

            // When disabled or not eligible, the stats are cleared so the next call starts from a
            // fresh state.
            if (!config.isEnabled() || !isEligible()) {

                storage.clearAppState();
                running.set(false);
                return;

            }

            if (activeCall == null) {

                // Idle stats expire after multiplier × interval. For example, 3 × 60000 = 180000
                // ms after the last callback time.
                long thresholdTime = config.getExpiryMultiplier() * config.getExpiryInterval();

                if (stats.getCallbackTime() != 0 && stats.getCallbackTime() + thresholdTime < System.currentTimeMillis()) {
                    storage.clearAppState();
                    stats = storage.getAppState();
                }

                // A zero callback time marks fresh stats. It is set to now so later expiry checks
                // have a start time.
                if (stats.getCallbackTime() == 0) {
                    stats.setCallbackTime(System.currentTimeMillis());
                }

                lastTimestamp = stats.getCallbackTime();

                // With no active call, only the fallback flags apply, under an empty caller id.
                dispatchSavedFlags("");
                running.set(false);
                return;
            }

            lastTimestamp = activeCall.getBeginTime();

            String callId = activeCall.getCallerId();

            if (callId == null || callId.isEmpty()) {
                dispatchSavedFlags("");
                running.set(false);
                return;
            }

            final CallVerdict verdict = resolver.findMatch(callId);

            if (verdict == null) {
                dispatchSavedFlags(callId);
                running.set(false);
                return;
            }

            if (verdict.needsVerification()) {

                // Skips the network request when the same caller and call start were already
                // answered, and dispatches the saved answer: keyTc when enabled, else keySa.
                ClientVersionCache cached = storage.getClientVersionCache();

                if ((callId.equals(cached.getCallerId())) && (cached.getTimestamp() == lastTimestamp)) {
                    dispatchFlags(verdict, cached.isEnabled() ? keyTc : keySa, callId);
                    running.set(false);
                    return;
                }

                // Saved with the answer, so a repeat run for the same call does not send the
                // request again. A failure saves nothing, and the next run checks again.
                cached.setTimestamp(lastTimestamp);
                cached.setCallerId(callId);

                // running is reset only inside these callbacks on this path.
                requestSender.sendRequest(callId, new SignedRequestSender.ResponseCallback() {
                    @Override
                    public void onSuccess(BooleanResponse response) {
                        cached.setEnabled(response.isEnabled());
                        storage.saveClientVersionCache(cached);
                        dispatchResponse(verdict, response, callId);
                        running.set(false);
                    }

                    @Override
                    public void onFailure() {
                        running.set(false);
                    }
                });

            } else {
                dispatchUnknown(verdict, callId);
                running.set(false);
            }

        } catch (Exception exception) {
            logger.reportError(exception, "265");
            running.set(false);
        }

    }

    /**
     * The first state seen is fixed in callType: 1 for an outgoing or active call, 2 for in-call.
     * After that, only the same state keeps the task eligible. Stats are reset when this returns
     * false, which brings callType back to 0.
     */
    private boolean isEligible() {

        var isCalling = (activeCall != null) || (deviceInfo.getCallOrAudioStatus() != null);
        var inCall = deviceInfo.isInCall();

        if (stats.getCallType() == 0) {

            if (isCalling) {
                stats.setCallType(1);
            } else if (inCall) {
                stats.setCallType(2);
            }

            return stats.getCallType() != 0;

        } else if ((stats.getCallType() == 1 && isCalling) || (stats.getCallType() == 2 && inCall)) {

            return true;
        }

        return false;
    }

    /* ##############################
     * #          DISPATCH          #
     * ##############################*/

    private void dispatchSavedFlags(String callId) {

        int flags = config.getFallbackFlags();

        // Bit 0x1 sends the event only while the app is in the foreground. Bit 0x2 goes through
        // reportCallEvent, which checks the foreground itself.
        if (appInfo.isAppInForeground() && ((flags & 0x1) == 0x1)) reportEvent(keyUc, callId);
        if ((flags & 0x2) == 0x2) reportCallEvent(keyUc, callId);
    }

    private void dispatchResponse(CallVerdict verdict, BooleanResponse response, String callId) {

        String tag;

        // Enabled is dispatched as keyTc. Otherwise it becomes keySa, and bit 0x2 in the verdict
        // also sends the status.
        if (response.isEnabled()) {

            tag = keyTc;

        } else {

            if ((verdict.getFlags() & 0x2) == 0x2) sendStatus(callId);
            tag = keySa;
        }

        dispatchFlags(verdict, tag, callId);
    }


    private void dispatchUnknown(CallVerdict verdict, String callId) {

        String tag;

        // Bit 0x2 selects keyBc and also sends the status. Without it, the tag is keyFc.
        if ((verdict.getFlags() & 0x2) == 0x2) {
            tag = keyBc;
        } else {
            tag = keyFc;
        }

        if ((verdict.getFlags() & 0x2) == 0x2) sendStatus(callId);
        dispatchFlags(verdict, tag, callId);
    }

    private void dispatchFlags(CallVerdict verdict, String tag, String callId) {

        // No report is sent unless verdict bit 0x4 is set. Report bits 0x1 and 0x2 then choose the
        // event and the call event.
        if ((verdict.getFlags() & 0x4) == 0x4) {
            if ((verdict.getReportFlags() & 0x1) == 0x1) reportEvent(tag, callId);
            if ((verdict.getReportFlags() & 0x2) == 0x2) reportCallEvent(tag, callId);
        }

    }

    private void reportCallEvent(String tag, String callId) {

        String prefix = actionNames.get(tag);

        // Each action updates only its own time pair plus the shared callId, so one action does
        // not throttle another.
        if (appInfo.isAppInForeground() && isVerified(prefix) && isSendRequired(stats.getScreenChangeTime(), stats.getScreenTime(), callId)) {
            actionPerformer.onSent(prefix);
            stats.setScreenTime(System.currentTimeMillis());
            stats.setScreenChangeTime(lastTimestamp);
            stats.setCallId(callId);
            storage.saveAppState(stats);
        }
    }

    private void reportEvent(String tag, String callId) {

        if (isSendRequired(stats.getNetworkChangeTime(), stats.getNetworkTime(), callId)) {
            actionPerformer.onReported(tag,callId);
            stats.setNetworkTime(System.currentTimeMillis());
            stats.setNetworkChangeTime(lastTimestamp);
            stats.setCallId(callId);
            storage.saveAppState(stats);
        }
    }

    private void sendStatus(String callId) {
        if (isSendRequired(stats.getBlockChangeTime(), stats.getBlockTime(), callId)) {
            actionPerformer.onSkipped();
            stats.setBlockTime(System.currentTimeMillis());
            stats.setBlockChangeTime(lastTimestamp);
            stats.setCallId(callId);
            storage.saveAppState(stats);
        }
    }

    /* ##############################
     * #           EXTRAS           #
     * ##############################*/

    private boolean isVerified(String tag) {

        String signKey = storage.getContentKey();

        // Only successful checks are cached, per tag and key. Failures are verified again on the
        // next call, and a new key forces a new check.
        if (!seen.contains(tag + signKey)) {

            boolean verified = prefsStore.verify(tag, signKey);

            if (verified) {
                seen.add(tag + signKey);
            }

            return verified;
        }

        return true;
    }

    /**
     * An action repeats when the call start changed, the caller changed, or the interval passed.
     * For example, with a 30000 ms interval and a stored time of 1000, it sends again once now >
     * 31000.
     */
    private boolean isSendRequired(long changeTime, long storedTimestamp, String callId) {

        long msgInterval = config.getAnswerMachineIntervalMs();
        boolean timeSurpassed = (System.currentTimeMillis() > (storedTimestamp + msgInterval));

        return (lastTimestamp != changeTime) || (!stats.getCallId().equals(callId)) || timeSurpassed;

    }

    public interface CheckListener {
        void onSkipped();

        void onSent(String notificationTag);

        void onReported(String reason, String callerId);
    }

}
