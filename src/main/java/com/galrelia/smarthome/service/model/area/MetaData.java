/*
 * Serializable holder for five strings attached to an area through AreaEntity.metadata, with plain
 * getters and setters and no checks on any value. It has no Gson annotations, so a Gson mapping
 * uses the field names as JSON keys, and a Gson that requires @Expose leaves every field unset.
 */
package com.galrelia.smarthome.service.model.area;

import java.io.Serializable;

public class MetaData implements Serializable {

    /**
     * Separate from AreaEntity.cityId; neither setter updates the other field.
     */
    private String cityId;

    private String password;

    private String siteWhereTopic;

    private String siteWhereCommand;

    private String username;

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSiteWhereTopic() {
        return siteWhereTopic;
    }

    public void setSiteWhereTopic(String siteWhereTopic) {
        this.siteWhereTopic = siteWhereTopic;
    }

    public String getSiteWhereCommand() {
        return siteWhereCommand;
    }

    public void setSiteWhereCommand(String siteWhereCommand) {
        this.siteWhereCommand = siteWhereCommand;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

}
