/*
 * Holds one module of an automation rule: an id, a label and description, a type string and its
 * settings. Each field is null until set, and the getters return the stored objects themselves.
 */
package com.galrelia.smarthome.service.model.automation;

import java.io.Serializable;

/**
 * A module of a rule (trigger, condition or action): its type and its configuration.
 */
public class BaseRule implements Serializable {
    private String id;
    private String label;
    private String description;
    private String type;
    /**
     * Configuration is Serializable as well, so a BaseRule serializes together with its settings.
     */
    private Configuration configuration;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }
}
