package com.galrelia.smarthome.service.model.area;

import java.io.Serializable;

/**
 * A province or city that a home can be placed in, with its position for the weather.
 */
public class ProvinceCity implements Serializable {
    private String id;
    private String name;
    private String latitude;
    private String longitude;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
