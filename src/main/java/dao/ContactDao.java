/*
 * Room turns these four methods into SQL in ContactDaoImpl; getAllItems returns LiveData, so
 * observers get the whole table again after every insert, update or delete.
 */
package dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import entities.CallerMediaItem;

/**
 * The contacts' call screens in contactsTech_table.
 */
@Dao
public interface ContactDao {
    @Query("SELECT * FROM contactsTech_table")
    LiveData<List<CallerMediaItem>> getAllItems();

    @Insert
    void insert(CallerMediaItem item);

    @Update
    void update(CallerMediaItem item);

    @Delete
    void delete(CallerMediaItem item);
}
