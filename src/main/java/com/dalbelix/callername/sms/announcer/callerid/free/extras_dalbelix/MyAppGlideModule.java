/*
 * Sets Glide's default request options so bitmaps decode preferring ARGB_8888 unless a request
 * overrides it. @GlideModule lets Glide's annotation processor register this module for the whole
 * app.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix;

import android.content.Context;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import com.bumptech.glide.GlideBuilder;

import com.bumptech.glide.load.DecodeFormat;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDefaultRequestOptions(new com.bumptech.glide.request.RequestOptions()
                .format(DecodeFormat.PREFER_ARGB_8888));
    }
}
