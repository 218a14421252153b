package com.galrelia.smarthome.service.model.deploy.transferinfo;

/**
 * The staff member who hands a home over: email and phone number.
 */
public class TransfererInfo {
    private String email;
    private String phoneNo;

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
}
