/*
 * Mutable data holder that pairs a GIF (name, icon, URL) with a contact's name, number and integer
 * id, plus four independent boolean flags. Each getter returns its field unchanged and each setter
 * overwrites it, with no validation or derived values.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.models;

public class DalbelixGifModel {

    private boolean isActive;
    /**
     * All five strings start as null and stay null until their setters run; no setter rejects null
     * or empty text, so callers must be ready for null from the getters.
     */
    private String gif_Name, gif_icon, gif_url, user_name, user_number;
    /**
     * Defaults to 0 when never set, so an id of 0 cannot be told apart from an unset one.
     */
    private int contact_Id;
    /**
     * Each flag is stored separately, and setting one never changes another.
     */
    private boolean isCheckboxChecked;
    private boolean activityShouldFinish;
    private boolean selected;

    public int getContact_Id() {
        return contact_Id;
    }

    public String getGif_Name() {
        return gif_Name;
    }

    public String getGif_icon() {
        return gif_icon;
    }

    public String getGif_url() {
        return gif_url;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getUser_number() {
        return user_number;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isActivityShouldFinish() {
        return activityShouldFinish;
    }

    public boolean isCheckboxChecked() {
        return isCheckboxChecked;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public void setActivityShouldFinish(boolean activityShouldFinish) {
        this.activityShouldFinish = activityShouldFinish;
    }

    public void setCheckboxChecked(boolean checkboxChecked) {
        isCheckboxChecked = checkboxChecked;
    }

    public void setContact_Id(int contact_Id) {
        this.contact_Id = contact_Id;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setGif_Name(String gif_Name) {
        this.gif_Name = gif_Name;
    }

    public void setGif_icon(String gif_icon) {
        this.gif_icon = gif_icon;
    }

    public void setGif_url(String gif_url) {
        this.gif_url = gif_url;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setUser_number(String user_number) {
        this.user_number = user_number;
    }
}
