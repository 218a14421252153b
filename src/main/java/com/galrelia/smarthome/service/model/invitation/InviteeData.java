/*
 * Gson model that groups one invitation with the area it concerns and the two users on each side
 * of it. Owner and invitee share the type UserInviteData, so only the JSON keys owner and invitee
 * tell them apart. InviteeDataResponse carries a list of these.
 */
package com.galrelia.smarthome.service.model.invitation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.user.UserInviteData;

import java.io.Serializable;

public class InviteeData implements Serializable {
    /**
     * Read from the key owner; because invitee has the same type, a swap between these two fields
     * still compiles.
     */
    @SerializedName("owner")
    @Expose
    private UserInviteData owner;
    @SerializedName("invitee")
    @Expose
    private UserInviteData invitee;
    @SerializedName("invitation")
    @Expose
    private InvitationData invitation;
    /**
     * Any key that the server leaves out stays null here, so callers must check it before use.
     */
    @SerializedName("area")
    @Expose
    private AreaEntity area;

    public UserInviteData getOwner() {
        return owner;
    }

    public void setOwner(UserInviteData owner) {
        this.owner = owner;
    }

    public UserInviteData getInvitee() {
        return invitee;
    }

    public void setInvitee(UserInviteData invitee) {
        this.invitee = invitee;
    }

    public InvitationData getInvitation() {
        return invitation;
    }

    public void setInvitation(InvitationData invitation) {
        this.invitation = invitation;
    }

    public AreaEntity getArea() {
        return area;
    }

    public void setArea(AreaEntity area) {
        this.area = area;
    }
}
