package br.com.calretec.config;

import org.json.JSONObject;

/**
 * Timing settings of a voice structure; none of them is read yet.
 */
public class TimingConfig {

    public TimingConfig parse(JSONObject data) {
        return this;
    }
}
