package com.galrelia.smarthome.service.model.mode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One named command of a device type, as listed in CommandData.commands: the command's name and
 * the token it is sent under.
 */
public class CommandType {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("token")
    @Expose
    private String token;

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }
}
