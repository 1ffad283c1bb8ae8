package br.com.calretec.biometric;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Biometric key timestamps, kept as a JSON array of numbers.
 */
public class BiometricKeyTimes {
    private final List<Long> times = new ArrayList<>();

    public static BiometricKeyTimes fromJson(String json) {
        BiometricKeyTimes result = new BiometricKeyTimes();
        result.times.addAll(Arrays.asList(new Gson().fromJson(json, Long[].class)));
        return result;
    }

    public String toJson() {
        return new Gson().toJson(times);
    }
}
