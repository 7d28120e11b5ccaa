/*
 * A plain holder with four public fields and no behaviour; callers fill and read them directly.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.models;

/**
 * What is known of a picked file: its display name, size in bytes (-1 when the provider does not
 * tell), path on disk (when the provider gives one) and MIME type.
 */
public class FileMetaData_Dalbelix {
    public String displayName;
    public long size;
    public String path;
    public String mimeType;
}
