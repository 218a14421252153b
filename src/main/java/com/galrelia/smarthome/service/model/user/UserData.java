/*
 * Holds an account's identity, contact details, role, status flags and nested push tokens as Gson
 * reads them from JSON. Only id carries an annotation, so under Gson's default naming the other
 * fields use their own names as keys, and renaming a field changes the key it maps to.
 */
package com.galrelia.smarthome.service.model.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The account of the signed-in user; the invitation screens read an invitee looked up by id
 * (UserDataInfo, whose id is "sub") as one too.
 */
public class UserData implements Serializable {
    /**
     * Gson fills id from either "id" or "sub" and writes it back only as "id"; if one object
     * carries both keys, the one read last wins.
     */
    @SerializedName(value = "id", alternate = "sub")
    private String id;
    /**
     * userId is separate from id, and nothing here copies one into the other, so a payload keyed
     * by "sub" gives id a value while userId stays null unless the payload also has a userId key.
     */
    private String userId;
    private String username;
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String address;
    private String profileImageUrl;
    private String role;
    /**
     * Both flags default to false when their keys are absent, which reads as not activated and no
     * language update needed.
     */
    private boolean activated;
    private boolean needUpdateLanguage;
    /**
     * Java serialization of a UserData whose firebaseTokens is set succeeds only if FirebaseData
     * is itself Serializable.
     */
    private FirebaseData firebaseTokens;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public boolean getNeedUpdateLanguage() {
        return needUpdateLanguage;
    }

    public void setNeedUpdateLanguage(boolean needUpdateLanguage) {
        this.needUpdateLanguage = needUpdateLanguage;
    }

    public FirebaseData getFirebaseTokens() {
        return firebaseTokens;
    }

    public void setFirebaseTokens(FirebaseData firebaseTokens) {
        this.firebaseTokens = firebaseTokens;
    }
}
