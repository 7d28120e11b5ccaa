/*
 * An immutable name-and-number pair, written and read back by the announcer list database and
 * shown by its list adapter.
 */
package database;

/**
 * A contact chosen for announcing: its name and phone number.
 */
public class ContactEntry {
    private final String name;
    private final String number;

    public ContactEntry(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
