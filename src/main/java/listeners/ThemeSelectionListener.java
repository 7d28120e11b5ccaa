/*
 * Callback interface for theme rows: the position indexes the passed list, and isChecked is the
 * box's new state.
 */
package listeners;

import com.dalbelix.callername.sms.announcer.callerid.free.models.DalbelixGifModel;

import java.util.ArrayList;

/**
 * Told when a contact-theme row's box is ticked or cleared; the list is the adapter's own list.
 */
public interface ThemeSelectionListener {
    void onSelectionChanged(int position, boolean isChecked, ArrayList<DalbelixGifModel> themes);
}
