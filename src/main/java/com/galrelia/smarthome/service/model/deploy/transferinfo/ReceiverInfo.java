/*
 * Holds the user a home is transferred to: the user's id, email, phone number and role. Every
 * field is a string that stays null until set.
 */
package com.galrelia.smarthome.service.model.deploy.transferinfo;

/**
 * The user a home is handed over to: id, email, phone number and role.
 */
public class ReceiverInfo {
    /**
     * This is the receiving user's id, kept apart from email and phone.
     */
    private String userReceivedId;
    private String email;
    private String phoneNo;
    /**
     * The role is free text, and the class checks no allowed values.
     */
    private String role;

    public String getUserReceivedId() {
        return userReceivedId;
    }

    public void setUserReceivedId(String userReceivedId) {
        this.userReceivedId = userReceivedId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
