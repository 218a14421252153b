package com.galrelia.smarthome.service.model;

/**
 * A list entry known by its id.
 */
public class BaseModel {
    private long id;

    public BaseModel(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
