package br.com.calretec.heartbeat.calleridwatchlist;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the action's HTML, passed as Base64 in the HTML_CONTENT extra.
 */
public class CallActionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallActionActivityObserver.getInstance().setShowing(true);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadData(getIntent().getStringExtra("HTML_CONTENT"), "text/html", "base64");
    }

    @Override
    protected void onDestroy() {
        CallActionActivityObserver.getInstance().setShowing(false);
        super.onDestroy();
    }
}
