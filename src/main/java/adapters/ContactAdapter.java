/*
 * Backs a list view of contacts with checkable rows, each showing a contact's name on its box and
 * the number beside it. Row state lives in the ContactItem objects, not in the views, so getView
 * refills every recycled row from items.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalbelix.callername.sms.announcer.callerid.free.R;

import java.util.ArrayList;
import java.util.List;

import contacts.ContactItem;

/**
 * The contact picker's rows: a box per contact, its name and number. The rows of the adapter made
 * last are kept in the static items, which the picker reads when Next is pressed; ticking a box
 * marks its item selected.
 */
public class ContactAdapter extends BaseAdapter {
    /**
     * Static and replaced by each new adapter, so it always holds the list of the adapter built
     * last; the list passed in is kept as is, not copied.
     */
    public static List<ContactItem> items;
    private final Context context;

    public ContactAdapter(Context context, ArrayList<ContactItem> contacts) {
        this.context = context;
        items = contacts;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ContactItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and change if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.contact_picker_row, parent, false);
        ContactItem item = items.get(position);
        CheckBox check = row.findViewById(R.id.contactCheck);
        // A recycled row still carries the listener of the contact it showed before; clearing it
        // first stops setChecked below from writing this contact's state into that old item.
        check.setOnCheckedChangeListener(null);
        check.setText(item.getName());
        check.setChecked(item.isSelected());
        check.setOnCheckedChangeListener((button, isChecked) -> item.setSelected(isChecked));
        ((TextView) row.findViewById(R.id.contactNumber)).setText(item.getNumber());
        return row;
    }
}
