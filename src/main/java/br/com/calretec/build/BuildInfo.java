package br.com.calretec.build;

import android.os.Build;

public class BuildInfo {

    public String getBuildId() {
        return Build.ID;
    }

    public String getBuildName() {
        return Build.DISPLAY;
    }
}
