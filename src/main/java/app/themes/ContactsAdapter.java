/*
 * Shows contacts in a RecyclerView, each row with a round initial badge, the full name and a
 * checkbox. The checked state lives in each DalbelixGifModel rather than in the views, so binding
 * reads the flag and a tap flips it. Each tap then reports the row position, the new state and the
 * whole list to the ContactSelectionListener. Callers that replace or refill the list call
 * setContacts or refresh to rebind every row.
 */
package app.themes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.models.DalbelixGifModel;

import java.util.ArrayList;

import listeners.ContactSelectionListener;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {

    /**
     * Holds the caller's list by reference, not a copy, so refresh works only when the caller
     * fills this same list in place.
     */
    ArrayList<DalbelixGifModel> contacts;
    ArrayList<DalbelixGifModel> selectedContacts;
    Context context;
    /**
     * When true, the constructor leaves each contact's existing flag as it is.
     */
    boolean selectAll;
    ContactSelectionListener listener;

    public ContactsAdapter(Context context, ArrayList<DalbelixGifModel> contacts, boolean selectAll){
        this.context=context;
        this.contacts=contacts;
        selectedContacts=new ArrayList<>();
        this.selectAll=selectAll;
        // With selectAll false, every contact starts unchecked; each box then follows its flag.
        if (!selectAll){
            for (DalbelixGifModel contact : contacts) {
                contact.setCheckboxChecked(false);
            }
        }
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }


    public void setContacts(ArrayList<DalbelixGifModel> contacts) {
        this.contacts=contacts;
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row after the shared list was filled in place.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, final int position) {

        holder.circleText.setBackgroundResource(R.drawable.techblue_circle);
        // The badge shows the first character of the name, so every user name must be non-empty or
        // substring throws.
        holder.circleText.setText(contacts.get(position).getUser_name().substring(0,1));
        holder.nameText.setText(contacts.get(position).getUser_name());
        // The box is set from the stored flag on every bind, because recycled holders keep the
        // previous row's checked state.
        if (contacts.get(position).isCheckboxChecked()){
            holder.checkBox.setChecked(true);
        }
        else {
            holder.checkBox.setChecked(false);
        }
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean isChecked;

                // The model flag, not the CheckBox, decides the new state; for example, a stored
                // true becomes false and the listener gets isChecked false.
                if (contacts.get(position).isCheckboxChecked()){
                    contacts.get(position).setCheckboxChecked(false);
                    isChecked=false;
                }
                else {
                    contacts.get(position).setCheckboxChecked(true);
                    isChecked=true;
                }
                // There is no null check here, so setListener has to run before the first tap.
                listener.onContactSelected(position,isChecked,contacts);
            }
        });
    }


    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.technoltscontacts_list_row, parent, false);

        return new ContactViewHolder(v);
    }


    // View Holder Class
    public class ContactViewHolder extends RecyclerView.ViewHolder {

        TextView circleText;
        TextView nameText;
        CheckBox checkBox;

        ContactViewHolder(View itemView) {
            super(itemView);
            circleText = (TextView) itemView.findViewById(R.id.userCircle);
            nameText = (TextView) itemView.findViewById(R.id.userName);
            checkBox = (CheckBox) itemView.findViewById(R.id.contactCheckbox);
        }
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setListener(ContactSelectionListener listener) {
        this.listener = listener;
    }
}
