package br.com.calretec.report;

import br.com.calretec.data.PrefsStore;
import br.com.calretec.net.RequestClient;
import br.com.calretec.util.CacheSerializer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts each report to the server's crash-report endpoint for the client the session belongs to.
 * The outcome is not reported again, so a failing upload cannot loop.
 */
public class DefaultCrashReporter implements CrashReporter {
    private final PrefsStore store;

    public DefaultCrashReporter(PrefsStore store) {
        this.store = store;
    }

    @Override
    public void send(CrashReport report) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Client-Id", store.getClientId());
        byte[] body = CacheSerializer.toJson(report).getBytes(StandardCharsets.UTF_8);
        new RequestClient().post(store.getServerUrl() + "/crash", headers, body, new RequestClient.Callback() {
            @Override
            public void onSuccess(RequestClient.Response response) {
            }

            @Override
            public void onFailure(RequestClient.Response response) {
            }
        });
    }
}
