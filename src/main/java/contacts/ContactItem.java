/*
 * A mutable row model for the contact picker; fields start null or false, are filled through the
 * setters, and ContactAdapter flips selected as the box is ticked.
 */
package contacts;

/**
 * One row of the contact picker: a name, a number and whether its box is ticked.
 */
public class ContactItem {
    private String name;
    private String number;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
