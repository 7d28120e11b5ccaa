/*
 * Exposes Room's observable list of every call-screen row. The query is built once in the
 * constructor, and the same LiveData goes to every observer.
 */
package viewmodel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dalbelix.callername.sms.announcer.callerid.free.custRoomDatabase_dalbelix.DalbelixContactsRoomDatabase;

import java.util.List;

import entities.CallerMediaItem;

/**
 * The contacts' call screens for ForeGroundStarter and DalbelixCustCallingScreen: the rows of
 * contactsTech_table.
 */
public class CallerDataViewModel extends ViewModel {
    private final LiveData<List<CallerMediaItem>> mediaItems;

    /**
     * The Context parameter rules out the default ViewModel factories, which need a no-argument or
     * Application constructor, so a custom factory must build this.
     */
    public CallerDataViewModel(Context context) {
        mediaItems = DalbelixContactsRoomDatabase.getInstance(context).contactDao().getAllItems();
    }

    public LiveData<List<CallerMediaItem>> getMediaItems() {
        return mediaItems;
    }
}
