/*
 * Holds one favourite record as mutable properties: ids, owner, a type string, timestamps as text
 * and a nested ReferenceData. ReferenceData is Serializable as well, so a whole record, reference
 * included, can go through Java serialization.
 */
package com.galrelia.smarthome.service.model.mode;

import java.io.Serializable;

/**
 * A favourite of the user: a scene or a device (type), kept on the dashboard.
 */
public class FavoriteData implements Serializable {
    /**
     * Timestamps are kept as raw Strings; nothing here parses or compares them.
     */
    private String createdAt;
    private boolean demo;
    private String customer;
    private String id;
    /**
     * reference and referenceData are set separately, and nothing here keeps reference equal to
     * referenceData's id, so a reader has to choose which one to read.
     */
    private String reference;
    private String type;
    private String updatedAt;
    private ReferenceData referenceData;

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isDemo() {
        return demo;
    }

    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public ReferenceData getReferenceData() {
        return referenceData;
    }

    public void setReferenceData(ReferenceData referenceData) {
        this.referenceData = referenceData;
    }
}
