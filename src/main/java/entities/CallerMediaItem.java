/*
 * Room entity holding one phone number's call-screen GIF: the folder and file name that locate it,
 * the contact's display name and an on/off flag. The Java field names differ from the stored
 * column names, so queries against the table must use the column names, such as contactNumber and
 * gifPath. The two extra getters return url and gifName under folder and file wording.
 */
package entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One contact's call screen: a row of contactsTech_table. The GIF lives in the folder {@code url}
 * (or under the built-in drawables' resource address) as {@code gifName}.
 */
@Entity(tableName = "contactsTech_table")
public class CallerMediaItem {
    /**
     * Room assigns the key on insert while it is 0. The five-argument constructor leaves it at 0,
     * so new items need no id.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "contacts_Id")
    private int contactId;

    @ColumnInfo(name = "contactNumber")
    private String number;

    @ColumnInfo(name = "gifPath")
    private String url;

    @ColumnInfo(name = "gifName")
    private String gifName;

    @ColumnInfo(name = "userName")
    private String name;

    /**
     * Room stores the flag as an integer column, 1 for true and 0 for false.
     */
    @ColumnInfo(name = "isActive")
    private boolean active;

    public CallerMediaItem() {
    }

    public CallerMediaItem(String number, String name, String url, String gifName, boolean active) {
        this.number = number;
        this.name = name;
        this.url = url;
        this.gifName = gifName;
        this.active = active;
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getGifName() {
        return gifName;
    }

    public void setGifName(String gifName) {
        this.gifName = gifName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** The folder of the GIF: the same value as {@link #getUrl()}. */
    public String getFolderPath() {
        return url;
    }

    /** The GIF's file name: the same value as {@link #getGifName()}. */
    public String getFileName() {
        return gifName;
    }
}
