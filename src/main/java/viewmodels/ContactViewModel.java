/*
 * Observers get Room's live list, which emits again once a write lands. Insert, update and delete
 * only queue their work and return at once, so a caller cannot tell when or whether a write
 * finished.
 */
package viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.dalbelix.callername.sms.announcer.callerid.free.custRoomDatabase_dalbelix.DalbelixContactsRoomDatabase;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dao.ContactDao;
import entities.CallerMediaItem;

/**
 * The contacts' call screens in Room. Reads come as one LiveData; writes run in order on one
 * worker thread, since Room refuses them on the main thread.
 */
public class ContactViewModel extends AndroidViewModel {
    /**
     * Being static, every instance shares the one thread, and all writes queue in submission
     * order. It is never shut down and outlives any single ViewModel.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();

    private final ContactDao contactDao;
    private final LiveData<List<CallerMediaItem>> allItems;

    public ContactViewModel(@NonNull Application application) {
        super(application);
        contactDao = DalbelixContactsRoomDatabase.getInstance(application).contactDao();
        allItems = contactDao.getAllItems();
    }

    public LiveData<List<CallerMediaItem>> getAllItems() {
        return allItems;
    }

    public void insert(final CallerMediaItem item) {
        // The item is captured, not copied, so changing it before the worker runs changes what is
        // written.
        WRITER.execute(() -> contactDao.insert(item));
    }

    public void update(final CallerMediaItem item) {
        WRITER.execute(() -> contactDao.update(item));
    }

    public void delete(final CallerMediaItem item) {
        WRITER.execute(() -> contactDao.delete(item));
    }
}
