package br.com.calretec.heartbeat.userinfo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson writes the entries under the key "1". The constructor keeps the given list as is.
 */
public class UserInfoPayload implements Serializable {
    @SerializedName("1")
    ArrayList entries;
    public UserInfoPayload(ArrayList entries){
        this.entries = entries;
    }
}
