package com.galrelia.smarthome.service.model.user;

/**
 * The role of a user in a home (resource token): the request and the answer, with the home's encoded MQTT account.
 */
public class RoleModel {
    private String resToken;
    private String userId;
    private String role;
    private String account;

    public String getResToken() {
        return resToken;
    }

    public void setResToken(String resToken) {
        this.resToken = resToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
