/*
 * Callback interface: the position indexes the list passed with it, and isChecked gives the box's
 * new state.
 */
package listeners;

import com.dalbelix.callername.sms.announcer.callerid.free.models.DalbelixGifModel;

import java.util.ArrayList;

/**
 * Told when a contact row's box is ticked or cleared; the list is the adapter's own list.
 */
public interface ContactSelectionListener {
    void onContactSelected(int position, boolean isChecked, ArrayList<DalbelixGifModel> contacts);
}
