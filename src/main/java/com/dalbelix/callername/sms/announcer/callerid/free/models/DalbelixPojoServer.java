/*
 * Mutable holder for a server entry's id, GIF path and icon path that can also carry a list of
 * further entries of the same type, so entries may nest.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.models;

import java.util.ArrayList;

public class DalbelixPojoServer {
    private String gif_path, icon_path, id;
    /**
     * Null until set; the setter stores the given list reference and the getter returns that same
     * list.
     */
    private ArrayList<DalbelixPojoServer> gifServerList;

    public ArrayList<DalbelixPojoServer> getGifServerList() {
        return gifServerList;
    }

    public String getGif_path() {
        return gif_path;
    }

    public String getIcon_path() {
        return icon_path;
    }

    public String getId() {
        return id;
    }

    public void setGifServerList(ArrayList<DalbelixPojoServer> gifServerList) {
        this.gifServerList = gifServerList;
    }

    public void setGif_path(String gif_path) {
        this.gif_path = gif_path;
    }

    public void setIcon_path(String icon_path) {
        this.icon_path = icon_path;
    }

    public void setId(String id) {
        this.id = id;
    }
}
