package com.galrelia.smarthome.service.model.mode;

import java.io.Serializable;

/**
 * The scene or device that a favourite points at.
 */
public class ReferenceData implements Serializable {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
