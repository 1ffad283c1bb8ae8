/*
 * Collects device and app details and turns them into one query string. The string starts with
 * "3", then adds "|key=value" for each non-empty field in a fixed order, then the extra parameters
 * joined under key "5". The setters only store or format values; buildQuery reads them all.
 * putParam sends five known keys to named fields and keeps every other key in extraParams.
 */
package br.com.calretec.data;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RequestParams {
    private String packageName;
    private String osVersion;
    private String timezone;
    private String appVersion;
    private String networkType;
    private String debuggableFlag;
    private String language;
    private String screenSize;
    private String manufacturer;
    private String deviceModel;
    private String latitude;
    private String longitude;
    private String carrierName;
    private String extendedFlag;
    /**
     * Holds keys from putParam that match none of its five named cases; a repeated key keeps the
     * last value.
     */
    private Map<String, String> extraParams;

    public RequestParams() {
        this.extraParams = new HashMap<String, String>();
    }

    /**
     * Null or empty values add nothing, so unset fields leave no key in the query.
     */
    private StringBuilder appendParam(StringBuilder builder, String key, String value) {
        if (value != null && !value.isEmpty()) {
            builder.append("|");
            builder.append(key);
            builder.append("=");
            builder.append(value);
        }
        return builder;
    }

    /**
     * Iteration follows HashMap order, not insertion order. Example: {"a"="1", "b"="2"} gives
     * "a:1;b:2;" and deleteCharAt drops the final ";". An empty map returns "" early, so
     * appendParam then omits key "5" altogether.
     */
    private String joinExtraParams() {
        if (this.extraParams.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String key : this.extraParams.keySet()) {
            builder.append(key);
            builder.append(":");
            builder.append(this.extraParams.get(key));
            builder.append(";");
        }
        return builder.deleteCharAt(builder.length() - 1).toString();
    }

    /**
     * Text that is not a number, or null, becomes "", so the coordinate is left out of the query.
     * Example: "-23.5" becomes "-23.50000".
     */
    private String formatCoordinate(String raw) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        double value;
        try {
            value = Double.parseDouble(raw);
        } catch (NumberFormatException | NullPointerException e) {
            return "";
        }
        return String.format(Locale.US, "%.5f", value);
    }

    public String buildQuery() {
        // Example with only packageName "com.x" and osVersion "12" set: "3|28=com.x|1=12|3=30".
        // The pair "3=30" is always present because its value is a constant.
        StringBuilder base = new StringBuilder("3");
        base = this.appendParam(base, "28", this.packageName);
        base = this.appendParam(base, "1", this.osVersion);
        // Longitude comes before latitude; both hold the five-decimal text from formatCoordinate,
        // or "" when the input was not a number.
        base = this.appendParam(base, "108", this.longitude);
        base = this.appendParam(base, "107", this.latitude);
        base = this.appendParam(base, "3", "30");
        base = this.appendParam(base, "9", this.networkType);
        base = this.appendParam(base, "6", this.deviceModel);
        base = this.appendParam(base, "7", this.manufacturer);
        base = this.appendParam(base, "8", this.screenSize);
        base = this.appendParam(base, "32", this.language);
        base = this.appendParam(base, "35", this.timezone);
        base = this.appendParam(base, "2", this.appVersion);
        base = this.appendParam(base, "56", this.debuggableFlag);
        base = this.appendParam(base, "63", this.extendedFlag);
        base = this.appendParam(base, "5", this.joinExtraParams());
        return base.toString();
    }

    public void setNetworkType(String value) {
        this.networkType = value;
    }

    public void setExtendedFlag(boolean flag) {
        // False stores "", so key "63" is left out of the query.
        this.extendedFlag = flag ? "262144" : "";
    }

    public void setOsVersion(String value) {
        this.osVersion = value;
    }

    public void setDebuggable(boolean debuggable) {
        // False stores "", so key "56" is left out of the query.
        this.debuggableFlag = debuggable ? "1" : "";
    }

    public void setPackageName(String value) {
        this.packageName = value;
    }

    public void putParam(String key, String value) {
        boolean handled = false;

        // "CLIENT_NAME" goes to networkType, and the USER_PARAM keys go to language, screen size,
        // manufacturer and device model. A later call with the same key overwrites the earlier
        // value.
        switch (key) {
            case "USER_PARAM4":
                setLanguage(value);
                handled = true;
                break;
            case "USER_PARAM3":
                setScreenSize(value);
                handled = true;
                break;
            case "CLIENT_NAME":
                setNetworkType(value);
                handled = true;
                break;
            case "USER_PARAM2":
                setManufacturer(value);
                handled = true;
                break;
            case "USER_PARAM1":
                setDeviceModel(value);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            this.extraParams.put(key, value);
        }
    }

    public void setCarrierName(String value) {
        this.carrierName = value;
    }

    public void setLatitude(String value) {
        // Stores the formatted text, so a bad input clears any earlier latitude.
        this.latitude = this.formatCoordinate(value);
    }

    public void setTimezone(String value) {
        this.timezone = value;
    }

    public void setAppVersion(String value) {
        this.appVersion = value;
    }

    public void setDeviceModel(String value) {
        this.deviceModel = value;
    }

    public void setManufacturer(String value) {
        this.manufacturer = value;
    }

    public void setLongitude(String value) {
        // As with latitude, a bad input stores "" and the key is omitted.
        this.longitude = this.formatCoordinate(value);
    }

    public void setLanguage(String value) {
        this.language = value;
    }

    public void setScreenSize(String value) {
        this.screenSize = value;
    }
}
