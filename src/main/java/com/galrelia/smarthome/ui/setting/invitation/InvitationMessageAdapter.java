/*
 * Shows received invitations as a scrolling list: each row names the sender from the owner record,
 * shows their email and the offered role, and reports taps through OnItemClickListener. The list
 * is passed in once through the constructor and read directly on each bind, so later changes to it
 * show only after the caller notifies the adapter. Tapping a row reports onItemClicked and the
 * remove icon reports onRejectInvitation, both with an index into that list.
 */
package com.galrelia.smarthome.ui.setting.invitation;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.invitation.InvitationData;
import com.galrelia.smarthome.service.model.invitation.InviteeData;
import com.galrelia.smarthome.service.model.user.UserInviteData;

import java.util.List;

public class InvitationMessageAdapter extends RecyclerView.Adapter<InvitationMessageAdapter.InvitationViewHolder> {

    private Context mContext;
    /**
     * Held by reference, not copied; a null list yields zero rows through getItemCount.
     */
    private List<InviteeData> mInviteeList;
    private OnItemClickListener mOnItemClickListener;

    public InvitationMessageAdapter(Context mContext, List<InviteeData> mInviteeList, OnItemClickListener mOnItemClickListener) {
        this.mContext = mContext;
        this.mInviteeList = mInviteeList;
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public InvitationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_invitation_message, parent, false);
        return new InvitationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(InvitationViewHolder holder, int position) {
        // The invitation supplies only the role; name and email come from the owner record
        // returned by getOwner.
        InviteeData inviteeData = mInviteeList.get(position);
        InvitationData invitation = inviteeData.getInvitation();
        UserInviteData user = inviteeData.getOwner();

        // Null name parts become empty so the test below treats null and empty alike. Example:
        // first "Ana", last null gives "Ana " with a trailing space; both missing falls back to
        // the username.
        String firstName = user.getFirstName() == null ? "" : user.getFirstName();
        String lastName = user.getLastName() == null ? "" : user.getLastName();
        String nameReal = "";
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            nameReal = user.getUsername();
        } else {
            nameReal = firstName + " " + lastName;
        }

        holder.peopleName.setText(nameReal);
        // A missing email shows as "--" inside the invite_people_email format string.
        String email = user.getEmail() == null ? "--" : user.getEmail();
        holder.peopleEmail.setText(mContext.getString(R.string.invite_people_email, email));
        // A new listener is set on each bind and captures this bind's position, which is the index
        // passed to onRejectInvitation.
        holder.iconRemove.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onRejectInvitation(position);
            }
        });
        // The role match ignores case, and any role other than "admin" reads as member. With no
        // invitation, the permission text is cleared.
        if (invitation != null) {
            holder.peoplePermission.setText(mContext.getString(R.string.invite_people_permission, invitation.getRole().equalsIgnoreCase("admin")
                    ? mContext.getString(R.string.admin)
                    : mContext.getString(R.string.member)));
        } else {
            holder.peoplePermission.setText("");
        }
        holder.itemView.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClicked(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return (mInviteeList != null ? mInviteeList.size() : 0);
    }

    /**
     * Looks up the row's views once per holder; click handling is attached in onBindViewHolder,
     * not here.
     */
    public class InvitationViewHolder extends RecyclerView.ViewHolder {

        private TextView peopleName;
        private TextView peopleEmail;
        private TextView peoplePermission;
        private ImageView iconRemove;

        public InvitationViewHolder(View itemView) {
            super(itemView);
            peopleName = itemView.findViewById(R.id.invite_people_name);
            peopleEmail = itemView.findViewById(R.id.invite_people_email);
            peoplePermission = itemView.findViewById(R.id.invite_people_permission);
            iconRemove = itemView.findViewById(R.id.img_remove_invite);

        }
    }

    /**
     * Implemented by the hosting screen; both callbacks receive an index into the list given to
     * the constructor.
     */
    public interface OnItemClickListener {
        void onItemClicked(int position);

        void onRejectInvitation(int position);
    }
}
