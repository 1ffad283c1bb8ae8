package br.com.calretec.report;

import br.com.calretec.data.EnabledFlag;
import br.com.calretec.data.SessionState;

/**
 * The session's "report" settings, read from the kept session at each call, so a session that
 * start keeps later takes effect at once.
 */
public class ReportSettings {
    private final SessionState session;

    public ReportSettings(SessionState session) {
        this.session = session;
    }

    public boolean isEnabled() {
        return new EnabledFlag().parse(session.getSection("report")).isEnabled();
    }

    public int getMaxTraceLength() {
        return session.getSection("report").optInt("m", 0);
    }
}
