/*
 * An immutable value for one slider page; its three values are fixed at construction and only read
 * afterwards.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.models;

import androidx.annotation.DrawableRes;

/**
 * One page of a guide slider: its picture, title and description.
 */
public class ModelSlider {
    /**
     * A drawable resource id, as the constructor's annotation requires.
     */
    private final int image;
    private final String title;
    private final String desc;

    public ModelSlider(@DrawableRes int image, String title, String desc) {
        this.image = image;
        this.title = title;
        this.desc = desc;
    }

    public int getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }
}
