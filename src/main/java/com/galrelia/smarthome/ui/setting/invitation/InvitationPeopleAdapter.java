/*
 * Lists invitees: each row shows a display name, email, phone and role taken from the invitee
 * record of an InviteeData. The list starts null and is supplied later through setInviteList,
 * which redraws every row; until then getItemCount reports zero. Click handlers are attached once
 * per holder in its constructor and resolve the row with getAdapterPosition at tap time. The row
 * container reports onItemClicked and the remove icon reports onRemoveMember.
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

public class InvitationPeopleAdapter extends RecyclerView.Adapter<InvitationPeopleAdapter.InvitationViewHoler> {

    private Context mContext;
    private List<InviteeData> mInviteeList;
    private OnItemClickListener mOnItemClickListener;

    public InvitationPeopleAdapter(Context mContext, OnItemClickListener mOnItemClickListener) {
        this.mContext = mContext;
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Replaces the list reference and redraws all rows; passing null empties the view. The list is
     * not copied, so later edits to it need another call or a notify.
     */
    public void setInviteList(List<InviteeData> mListUserInvite) {
        this.mInviteeList = mListUserInvite;
        notifyDataSetChanged();
    }


    @Override
    public InvitationViewHoler onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_invitation_people, parent, false);
        return new InvitationViewHoler(itemView);
    }

    @Override
    public void onBindViewHolder(InvitationViewHoler holder, int position) {
        InviteeData inviteeData = mInviteeList.get(position);
        InvitationData invitation = inviteeData.getInvitation();
        // Here the invitee, not the owner, supplies every shown detail.
        UserInviteData inviteUser = inviteeData.getInvitee();
        String firstName = inviteUser.getFirstName() == null ? "" : inviteUser.getFirstName();
        String lastName = inviteUser.getLastName() == null ? "" : inviteUser.getLastName();

        String nameReal = "";
        // Display name falls back from full name to email to phone. Example: both names empty,
        // email null, phone "555" shows "555". The email test is a null check only, so an empty
        // email string is shown rather than the phone.
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            if (inviteUser.getEmail() == null) {
                nameReal = inviteUser.getPhone();
            } else {
                nameReal = inviteUser.getEmail();
            }
        } else {
            nameReal = firstName + " " + lastName;
        }
        // A null phone becomes empty before it is formatted into invite_people_phone.
        String phone = inviteUser.getPhone() == null ? "" : inviteUser.getPhone();
        holder.peopleName.setText(nameReal);
        // A null email shows as an empty value inside the invite_people_email format.
        String email = inviteUser.getEmail() == null ? "" : inviteUser.getEmail();
        holder.peopleUserName.setText(mContext.getString(R.string.invite_people_email, email));
        holder.phoneNumber.setText(mContext.getString(R.string.invite_people_phone, phone));

        // The role match ignores case, and anything but "admin" reads as member. With no
        // invitation, the permission text is cleared.
        if (invitation != null) {
            // The formatted role is inserted into the invite_people_permission format string.
            holder.peoplePermission.setText(mContext.getString(R.string.invite_people_permission, invitation.getRole().equalsIgnoreCase("admin")
                    ? mContext.getString(R.string.admin)
                    : mContext.getString(R.string.member)));
        } else {
            holder.peoplePermission.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return (mInviteeList != null ? mInviteeList.size() : 0);
    }

    /**
     * Caches the row's views and wires both click listeners once, so binding only sets text.
     */
    public class InvitationViewHoler extends RecyclerView.ViewHolder {

        private TextView peopleName;
        private TextView peopleUserName;
        private TextView peoplePermission;
        private TextView peopleAlias;
        private ImageView iconRemove;
        private final TextView phoneNumber;


        public InvitationViewHoler(View itemView) {
            super(itemView);
            peopleName = itemView.findViewById(R.id.invite_people_name);
            peopleUserName = itemView.findViewById(R.id.invite_people_email);
            peoplePermission = itemView.findViewById(R.id.invite_people_permission);

            iconRemove = itemView.findViewById(R.id.img_remove_invite);
            phoneNumber = itemView.findViewById(R.id.invite_people_phone);

            View viewContainer = itemView.findViewById(R.id.invitation_people_itm_container);
            // getAdapterPosition is read when the tap happens, so the reported index follows the
            // row's current place in the list rather than the one it had when bound.
            viewContainer.setOnClickListener(view -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClicked(getAdapterPosition());
                }
            });
            iconRemove.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onRemoveMember(getAdapterPosition());
                }
            });
        }
    }

    /**
     * Both callbacks receive the adapter position at tap time, an index into the list last given
     * to setInviteList.
     */
    public interface OnItemClickListener {
        void onItemClicked(int position);

        void onRemoveMember(int position);
    }
}
