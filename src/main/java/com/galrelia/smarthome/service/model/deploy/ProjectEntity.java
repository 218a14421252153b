/*
 * Holds a building project as the server describes it: id, name and address. Each field is null
 * until set.
 */
package com.galrelia.smarthome.service.model.deploy;

/**
 * A building project that homes are deployed in.
 */
public class ProjectEntity {
    /**
     * The id is a string, so compare projects with equals, not ==.
     */
    private String id;
    private String projectName;
    private String address;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
