/*
 * Proxy settings, filled one field at a time through setters. Gson writes the private fields under
 * their own names and leaves out any that are still null.
 */
package br.com.calretec.profile;

import java.util.List;

/**
 * The system proxy settings, kept as JSON through Gson.
 */
public class ProfileData {
    private String host;
    private String port;
    private List<String> exclusions;
    private String pacUrl;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setExclusions(List<String> exclusions) {
        this.exclusions = exclusions;
    }

    public void setPacUrl(String pacUrl) {
        this.pacUrl = pacUrl;
    }
}
