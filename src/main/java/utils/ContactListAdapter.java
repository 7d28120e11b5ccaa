/*
 * Adapts the announcer list's ContactEntry list into ListView rows, one inflated row layout per
 * entry showing its name and number.
 */
package utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalbelix.callername.sms.announcer.callerid.free.R;

import java.util.List;

import database.ContactEntry;

/**
 * The announcer list's rows: the name and number of each stored contact.
 */
public class ContactListAdapter extends BaseAdapter {
    private final Context context;
    private final List<ContactEntry> contacts;

    public ContactListAdapter(Context context, List<ContactEntry> contacts) {
        this.context = context;
        // The list is kept by reference, not copied, so changes its owner makes show up after
        // notifyDataSetChanged.
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public ContactEntry getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old texts until they are overwritten, so both fields are set on
        // every call. Inflating with attachToRoot false leaves adding the row to the ListView.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.announcer_list_row, parent, false);
        ContactEntry contact = contacts.get(position);
        ((TextView) row.findViewById(R.id.contactName)).setText(contact.getName());
        ((TextView) row.findViewById(R.id.contactNumber)).setText(contact.getNumber());
        return row;
    }
}
